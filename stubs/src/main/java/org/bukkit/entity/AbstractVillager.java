/*
 * Stand-in for the outside API type org.bukkit.entity.AbstractVillager, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** A villager or wandering trader. */
public interface AbstractVillager extends LivingEntity {
}
