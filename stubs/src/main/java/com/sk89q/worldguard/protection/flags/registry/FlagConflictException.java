/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.flags.registry.FlagConflictException, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection.flags.registry;

/** Thrown when a flag's name is taken already. */
public class FlagConflictException extends RuntimeException {

    /** A conflict, described by the message. */
    public FlagConflictException(String message) {
        super(message);
    }
}
