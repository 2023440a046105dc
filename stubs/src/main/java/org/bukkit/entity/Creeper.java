/*
 * Stand-in for the outside API type org.bukkit.entity.Creeper, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** A creeper. */
public interface Creeper extends Monster {
}
