/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockSpreadEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/** A block spreads from a source block to this one (fire, grass, mushrooms). */
public class BlockSpreadEvent extends BlockFormEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Block source;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block, newState);
        this.source = source;
    }

    /** The block that spreads. */
    public Block getSource() {
        return source;
    }
}
