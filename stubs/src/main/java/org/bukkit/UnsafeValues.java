/*
 * Stand-in for the outside API type org.bukkit.UnsafeValues, written from the plugin's calls; not the
 * real library.
 */
package org.bukkit;

/** Server internals the plugin reaches for. */
public interface UnsafeValues {

    /** A fresh entity id, never handed out before on this server. */
    int nextEntityId();
}
