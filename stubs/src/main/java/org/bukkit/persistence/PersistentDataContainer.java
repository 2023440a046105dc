/*
 * Stand-in for the outside API type org.bukkit.persistence.PersistentDataContainer, written from the plugin's calls; not the real library.
 */
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.Nullable;

/** Values kept by plugins under namespaced keys. */
public interface PersistentDataContainer {

    /** Stores a value under a key. */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Whether a value of this type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** Whether any value is stored under the key. */
    boolean has(NamespacedKey key);

    /** The value of this type under the key, or null. */
    <P, C> @Nullable C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** Removes the value under the key. */
    void remove(NamespacedKey key);

    /** The keys in use. */
    Set<NamespacedKey> getKeys();

    /** Whether nothing is stored. */
    boolean isEmpty();
}
