/*
 * Stand-in for the outside API type org.bukkit.entity.ArmorStand, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** An armour stand. */
public interface ArmorStand extends LivingEntity {
}
