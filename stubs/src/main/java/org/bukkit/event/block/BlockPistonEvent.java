/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockPistonEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston moves; the block is the piston body. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {

    private final BlockFace direction;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    protected BlockPistonEvent(Block piston, BlockFace direction) {
        super(piston);
        this.direction = direction;
    }

    /** The direction the blocks move. */
    public BlockFace getDirection() {
        return direction;
    }
}
