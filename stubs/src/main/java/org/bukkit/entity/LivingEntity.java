/*
 * Stand-in for the outside API type org.bukkit.entity.LivingEntity, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A living entity, which may shoot projectiles. */
public interface LivingEntity extends Entity, ProjectileSource {
}
