/*
 * Stand-in for the outside API type org.bukkit.entity.ThrownPotion, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.potion.PotionEffect;

/** A thrown splash potion. */
public interface ThrownPotion extends Projectile {

    /** The effects it applies. */
    Collection<PotionEffect> getEffects();
}
