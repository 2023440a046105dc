/*
 * Stand-in for the outside API type org.bukkit.entity.Animals, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** A passive animal such as a cow. */
public interface Animals extends LivingEntity {
}
