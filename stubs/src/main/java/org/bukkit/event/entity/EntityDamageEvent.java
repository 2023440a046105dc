/*
 * Stand-in for the outside API type org.bukkit.event.entity.EntityDamageEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity is about to take damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final DamageCause cause;
    private double damage;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    /** What causes the damage. */
    public DamageCause getCause() {
        return cause;
    }

    /** The damage dealt, in half hearts. */
    public double getDamage() {
        return damage;
    }

    /** Changes the damage dealt. */
    public void setDamage(double damage) {
        this.damage = damage;
    }

    /** What causes damage. */
    public enum DamageCause {
        /** A hit by another entity. */
        ENTITY_ATTACK,
        /** A hit by a projectile. */
        PROJECTILE,
        /** Landing after a fall. */
        FALL,
        /** A block exploding. */
        BLOCK_EXPLOSION,
        /** An entity exploding. */
        ENTITY_EXPLOSION,
        /** Anything else. */
        CUSTOM
    }
}
