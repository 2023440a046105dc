/*
 * Stand-in for the outside API type org.bukkit.potion.PotionType, written from the plugin's calls; not the real library.
 */
package org.bukkit.potion;

import java.util.List;

/** A brewed potion and the effects it gives. */
public enum PotionType {
    WATER(),
    SWIFTNESS(new PotionEffect(PotionEffectType.SPEED, 3600, 0)),
    HEALING(new PotionEffect(PotionEffectType.INSTANT_HEALTH, 1, 0)),
    REGENERATION(new PotionEffect(PotionEffectType.REGENERATION, 900, 0)),
    HARMING(new PotionEffect(PotionEffectType.INSTANT_DAMAGE, 1, 0)),
    POISON(new PotionEffect(PotionEffectType.POISON, 900, 0)),
    SLOWNESS(new PotionEffect(PotionEffectType.SLOWNESS, 1800, 0)),
    WEAKNESS(new PotionEffect(PotionEffectType.WEAKNESS, 1800, 0));

    private final List<PotionEffect> effects;

    PotionType(PotionEffect... effects) {
        this.effects = List.of(effects);
    }

    /** The effects this potion gives. */
    public List<PotionEffect> getPotionEffects() { return effects; }
}
