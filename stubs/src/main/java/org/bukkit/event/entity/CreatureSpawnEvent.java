/*
 * Stand-in for the outside API type org.bukkit.event.entity.CreatureSpawnEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

/** A living entity is about to appear, with the reason it does. */
public class CreatureSpawnEvent extends EntitySpawnEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** Why the creature appears. */
    public SpawnReason getSpawnReason() {
        return reason;
    }

    /** Why a creature appears. */
    public enum SpawnReason {
        /** Spawned by the world on its own. */
        NATURAL,
        /** A pillager patrol. */
        PATROL,
        /** Zombie reinforcements. */
        REINFORCEMENTS,
        /** Spawned by a command. */
        COMMAND,
        /** Spawned by a plugin or the server. */
        CUSTOM
    }
}
