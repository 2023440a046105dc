/*
 * Stand-in for the outside API type org.bukkit.event.entity.PotionSplashEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;

/** A thrown potion splashes; each entity hit has an intensity from 0 to 1. */
public class PotionSplashEvent extends ProjectileHitEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Map<LivingEntity, Double> intensities;

    /** @param intensities each entity hit and how strongly (0 to 1) */
    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> intensities) {
        super(potion, null);
        this.intensities = new HashMap<>(intensities);
    }

    @Override
    public ThrownPotion getEntity() {
        return (ThrownPotion) entity;
    }

    /** The potion. */
    public ThrownPotion getPotion() {
        return (ThrownPotion) entity;
    }

    /** The entities hit, as a copy (so intensities may be set while going through it). */
    public Collection<LivingEntity> getAffectedEntities() {
        return new ArrayList<>(intensities.keySet());
    }

    /** How strongly the entity is hit: 0 when it was not or is spared. */
    public double getIntensity(LivingEntity entity) {
        return intensities.getOrDefault(entity, 0.0);
    }

    /** Changes how strongly the entity is hit; 0 or less spares it. */
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0.0) intensities.remove(entity);
        else intensities.put(entity, Math.min(intensity, 1.0));
    }
}
