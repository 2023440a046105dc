/*
 * Stand-in for the outside API type org.bukkit.entity.AreaEffectCloud, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.Nullable;

/** A lingering potion cloud. */
public interface AreaEffectCloud extends Entity {

    /** Who made it, or null. */
    @Nullable ProjectileSource getSource();

    void setSource(@Nullable ProjectileSource source);

    /** The potion it is made of, or null. */
    @Nullable PotionType getBasePotionType();

    void setBasePotionType(@Nullable PotionType type);

    /** Effects added beside the base potion. */
    List<PotionEffect> getCustomEffects();
}
