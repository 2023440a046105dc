/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockPistonRetractEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

/** A piston retracts, pulling blocks if sticky. */
public class BlockPistonRetractEvent extends BlockPistonEvent {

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

    /**
     * @param blocks    the blocks that move, where they stand now
     * @param direction the direction they move
     */
    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston, direction);
        this.blocks = List.copyOf(blocks);
    }

    /** The blocks that move, where they stand now. */
    public List<Block> getBlocks() {
        return blocks;
    }
}
