/*
 * Stand-in for the outside API type org.bukkit.event.block.BlockFormEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.HandlerList;

/** A block forms by the world's conditions (snow, ice, or a spread). */
public class BlockFormEvent extends BlockGrowEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public BlockFormEvent(Block block, BlockState newState) {
        super(block, newState);
    }
}
