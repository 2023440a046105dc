/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.flags.StateFlag, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection.flags;

/** A flag whose value is allow or deny. */
public class StateFlag extends Flag<StateFlag.State> {

    /** The value of a state flag. */
    public enum State {
        /** Allowed. */
        ALLOW,
        /** Denied. */
        DENY
    }

    /**
     * A state flag. {@code def} tells whether it allows by default; the stand-in keeps no default, so
     * an unset flag reads as null on a region.
     */
    public StateFlag(String name, boolean def) {
        super(name);
    }
}
