/*
 * Stand-in for the outside API type org.bukkit.projectiles.ProjectileSource, written from the plugin's calls; not the real library.
 */
package org.bukkit.projectiles;

/** Something that can shoot a projectile. */
public interface ProjectileSource {
}
