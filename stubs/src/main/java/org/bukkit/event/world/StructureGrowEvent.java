/*
 * Stand-in for the outside API type org.bukkit.event.world.StructureGrowEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A sapling or mushroom grows into a structure; the list holds the blocks it would set. */
public class StructureGrowEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Location location;
    private final List<BlockState> blocks;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** @param blocks the states the growth sets, each at its own location */
    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        this.location = location;
        this.blocks = new ArrayList<>(blocks);
    }

    /** Where the structure grows from. */
    public Location getLocation() {
        return location;
    }

    /** The blocks the growth sets; listeners may remove some. */
    public List<BlockState> getBlocks() {
        return blocks;
    }
}
