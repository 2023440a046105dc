/*
 * Stand-in for the outside API type org.bukkit.event.inventory.InventoryMoveItemEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

/** A block (hopper, dropper) moves an item from one inventory to another. */
public class InventoryMoveItemEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Inventory source;
    private final Inventory destination;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public InventoryMoveItemEvent(Inventory source, Inventory destination) {
        this.source = source;
        this.destination = destination;
    }

    /** The inventory the item leaves. */
    public Inventory getSource() {
        return source;
    }

    /** The inventory the item goes to. */
    public Inventory getDestination() {
        return destination;
    }
}
