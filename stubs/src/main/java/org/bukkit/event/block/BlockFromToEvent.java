/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockFromToEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Water or lava flows (or a dragon egg teleports) from one block to another. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Block to;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockFromToEvent(Block block, Block to) {
        super(block);
        this.to = to;
    }

    /** The block being flowed into. */
    public Block getToBlock() {
        return to;
    }
}
