/*
 * Stand-in for the outside API type org.bukkit.potion.PotionEffect, written from the plugin's calls; not the real library.
 */
package org.bukkit.potion;

/** One potion effect: its type, length in ticks and strength. */
public class PotionEffect {

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /** An effect of this type, lasting {@code duration} ticks, at level {@code amplifier + 1}. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    @Override
    public String toString() { return type.getName() + ":" + duration + "t-x" + amplifier; }
}
