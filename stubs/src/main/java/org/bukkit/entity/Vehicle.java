/*
 * Stand-in for the outside API type org.bukkit.entity.Vehicle, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** An entity that can be ridden, such as a minecart or a boat. */
public interface Vehicle extends Entity {
}
