/*
 * Stand-in for the outside API type org.bukkit.plugin.ServicePriority, written from the plugin's calls;
 * not the real library.
 */
package org.bukkit.plugin;

/** The priority of a service registration, lowest first. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
