/*
 * Stand-in for the outside API type org.bukkit.entity.Projectile, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.Nullable;

/** A thrown or shot entity. */
public interface Projectile extends Entity {

    /** Who shot it, or null. */
    @Nullable ProjectileSource getShooter();

    void setShooter(@Nullable ProjectileSource shooter);
}
