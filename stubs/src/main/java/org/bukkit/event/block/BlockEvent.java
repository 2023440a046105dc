/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about one block. */
public abstract class BlockEvent extends Event {

    protected Block block;

    protected BlockEvent(Block block) {
        this.block = block;
    }

    /** The block the event is about. */
    public final Block getBlock() {
        return block;
    }
}
