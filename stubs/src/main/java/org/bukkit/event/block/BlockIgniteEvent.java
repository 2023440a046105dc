/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockIgniteEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

/** A block is set on fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final IgniteCause cause;
    private final @Nullable Entity ignitingEntity;
    private final @Nullable Block ignitingBlock;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockIgniteEvent(Block block, IgniteCause cause, @Nullable Entity ignitingEntity,
                            @Nullable Block ignitingBlock) {
        super(block);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
        this.ignitingBlock = ignitingBlock;
    }

    /** How the fire started. */
    public IgniteCause getCause() {
        return cause;
    }

    /** The entity that started the fire, if any. */
    public @Nullable Entity getIgnitingEntity() {
        return ignitingEntity;
    }

    /** The block that started the fire, if any. */
    public @Nullable Block getIgnitingBlock() {
        return ignitingBlock;
    }

    /** The player who started the fire directly, if the igniting entity is one. */
    public @Nullable Player getPlayer() {
        return ignitingEntity instanceof Player p ? p : null;
    }

    /** How a fire started. */
    public enum IgniteCause {
        LAVA,
        FLINT_AND_STEEL,
        SPREAD,
        LIGHTNING,
        FIREBALL,
        ENDER_CRYSTAL,
        EXPLOSION,
        ARROW
    }
}
