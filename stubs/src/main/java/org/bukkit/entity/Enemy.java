/*
 * Stand-in for the outside API type org.bukkit.entity.Enemy, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** A hostile creature. */
public interface Enemy extends LivingEntity {
}
