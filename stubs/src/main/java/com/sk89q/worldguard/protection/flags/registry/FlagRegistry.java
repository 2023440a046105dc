/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.flags.registry.FlagRegistry, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/** The flags that regions can set, by name (case does not matter). */
public interface FlagRegistry {

    /**
     * Adds a flag.
     *
     * @throws FlagConflictException when a flag of that name exists
     * @throws IllegalStateException when the registry is locked (the region plugin has started)
     */
    void register(Flag<?> flag) throws FlagConflictException;

    /** The flag with this name, or null. */
    @Nullable Flag<?> get(String name);

    /** A registry kept in memory that can be locked once. */
    final class Simple implements FlagRegistry {
        private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();
        private volatile boolean locked;

        @Override
        public synchronized void register(Flag<?> flag) {
            if (locked) {
                throw new IllegalStateException("New flags cannot be registered at this time");
            }
            if (flags.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) {
                throw new FlagConflictException("A flag already exists by the name " + flag.getName());
            }
        }

        @Override
        public @Nullable Flag<?> get(String name) {
            return flags.get(name.toLowerCase(Locale.ROOT));
        }

        /** Refuses new flags from now on, as when the region plugin finishes starting. */
        public void lock() {
            locked = true;
        }
    }
}
