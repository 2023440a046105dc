/*
 * Stand-in for the outside API type org.bukkit.event.EventPriority, written from the plugin's calls; not the real library.
 */
package org.bukkit.event;

/** Handler order: LOWEST runs first, MONITOR last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
