/*
 * Stand-in for the outside API type org.bukkit.persistence.PersistentDataType, written from the plugin's calls; not the real library.
 */
package org.bukkit.persistence;

/** How a value is stored: its stored (primitive) class and the class callers see. */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    /** The class of the stored value. */
    Class<P> getPrimitiveType();

    /** The class callers see. */
    Class<C> getComplexType();

    /** A type stored as itself. */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {

        @Override
        public Class<T> getPrimitiveType() { return type; }

        @Override
        public Class<T> getComplexType() { return type; }
    }
}
