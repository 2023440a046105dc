/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockPlaceEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player places a block; fired with the block already set, undone by the server if cancelled. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Player player;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockPlaceEvent(Block placed, Player player) {
        super(placed);
        this.player = player;
    }

    /** The player placing the block. */
    public Player getPlayer() {
        return player;
    }

    /** The block placed (the same as {@link #getBlock()}). */
    public Block getBlockPlaced() {
        return block;
    }
}
