/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockBreakEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player breaks a block; fired before the block is removed. */
public class BlockBreakEvent extends BlockEvent implements Cancellable {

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

    public BlockBreakEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    /** The player breaking the block. */
    public Player getPlayer() {
        return player;
    }
}
