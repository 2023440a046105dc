/*
 * Stand-in for the outside API type org.bukkit.NamespacedKey, written from the plugin's calls; not the
 * real library.
 */
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/** A key in a namespace, such as {@code claimora:wand}. */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /** A key in the plugin's namespace (its name in lower case). */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    /** A key in the given namespace. */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** The namespace part. */
    public String getNamespace() {
        return namespace;
    }

    /** The key part. */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
