/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.flags.Flag, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection.flags;

/**
 * A flag that regions can set, known by its name.
 *
 * @param <T> the type of the flag's value
 */
public abstract class Flag<T> {

    private final String name;

    /** A flag with this name. */
    protected Flag(String name) {
        this.name = name;
    }

    /** The flag's name. */
    public final String getName() {
        return name;
    }
}
