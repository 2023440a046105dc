/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerSwapHandItemsEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player swaps the items of the main hand and the off hand. */
public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final ItemStack mainHand;
    private final ItemStack offHand;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * @param mainHand the item that goes to the main hand (the old off-hand item)
     * @param offHand  the item that goes to the off hand (the old main-hand item)
     */
    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHand, ItemStack offHand) {
        super(player);
        this.mainHand = mainHand;
        this.offHand = offHand;
    }

    /** The item that goes to the main hand. */
    public ItemStack getMainHandItem() {
        return mainHand;
    }

    /** The item that goes to the off hand. */
    public ItemStack getOffHandItem() {
        return offHand;
    }
}
