/*
 * Stand-in for the outside API type org.bukkit.event.Listener, written from the plugin's calls; not the real library.
 */
package org.bukkit.event;

/** Marker for classes holding {@link EventHandler} methods. */
public interface Listener {
}
