/*
 * Stand-in for the outside API type org.bukkit.event.entity.EntityInteractEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A non-player entity physically interacts with a block (steps on farmland or a plate). */
public class EntityInteractEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Block block;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public EntityInteractEvent(Entity entity, Block block) {
        super(entity);
        this.block = block;
    }

    /** The block interacted with. */
    public Block getBlock() {
        return block;
    }
}
