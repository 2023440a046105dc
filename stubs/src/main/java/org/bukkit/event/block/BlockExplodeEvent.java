/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockExplodeEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block explodes (a bed in the nether, a respawn anchor); the list says which blocks break. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final List<Block> blocks;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = new ArrayList<>(blocks);
    }

    /** The blocks that the explosion breaks; listeners may remove some. */
    public List<Block> blockList() {
        return blocks;
    }
}
