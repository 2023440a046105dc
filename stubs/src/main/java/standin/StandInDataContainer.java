/*
 * Stand-in server part (not the real library): plugin data under namespaced keys, kept as the values
 * themselves (only types stored as themselves exist in the stand-in).
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/** A map from keys to values. */
public final class StandInDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.getComplexType().cast(value));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        // Checks the stored value against the complex type, where Bukkit checks the stored tag
        // against the type's primitive type, so values stored through two types of the same
        // complex class both pass here.
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public synchronized boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override
    public synchronized <P, C> @Nullable C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(v);
    }

    @Override
    public synchronized void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public synchronized Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    @Override
    public synchronized boolean isEmpty() { return values.isEmpty(); }

    /** An independent copy. */
    synchronized StandInDataContainer copy() {
        StandInDataContainer c = new StandInDataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof StandInDataContainer d && d.snapshot().equals(values);
    }

    private synchronized Map<NamespacedKey, Object> snapshot() { return new LinkedHashMap<>(values); }

    @Override
    public synchronized int hashCode() { return values.hashCode(); }

    @Override
    public synchronized String toString() { return values.toString(); }
}
