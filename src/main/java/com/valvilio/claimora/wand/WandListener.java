/*
 * Turns server events into calls on the wand service. A main-hand click with the wand becomes
 * WandService.click, and the event is cancelled so the wand never breaks, uses or shapes a block.
 * The wand leaving the main hand (another hotbar slot chosen, the wand dropped, or swapped into
 * the off hand) becomes WandService.releasedNow, so the borders go at once instead of at the next
 * 5-tick scan. Everything runs on the main thread, where the server fires these events.
 */
package com.valvilio.claimora.wand;

import com.valvilio.claimora.config.Messages;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.PlayerInventory;

/**
 * Wires the wand into the server's click and hand-change events.
 *
 * <p>The listener itself sends no text: what a click means, and what the player is told, is up to
 * {@link WandService}.
 */
public final class WandListener implements Listener {

    private final WandItem wand;
    private final WandService service;

    /** The messages are not needed here; every reply comes from the wand service. */
    public WandListener(WandItem wand, WandService service, Messages messages) {
        this.wand = wand;
        this.service = service;
    }

    // ---- clicks ------------------------------------------------------------------

    /**
     * Runs first and also sees events that arrive cancelled, because the server fires clicks on
     * air already cancelled. Denying the block and the item lets the protection listeners after
     * this one skip the click, so clicking inside another player's claim with the wand gives only
     * the wand's own answer.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        // The off-hand copy of a click, and stepping on plates (PHYSICAL), are not wand clicks.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Action action = event.getAction();
        boolean right = action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR;
        boolean left = action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR;
        if (!right && !left) return;
        Player player = event.getPlayer();
        if (!wand.isWand(player.getInventory().getItemInMainHand())) return;
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        event.setCancelled(true);
        // The clicked block is null for a click on air.
        service.click(player, right, event.getClickedBlock());
    }

    // ---- the wand leaving the main hand ------------------------------------------

    /** Another hotbar slot chosen while the old one held the wand. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        PlayerInventory inventory = player.getInventory();
        // Moving from one wand to a second one keeps the wand in hand.
        if (wand.isWand(inventory.getItem(event.getPreviousSlot()))
                && !wand.isWand(inventory.getItem(event.getNewSlot()))) {
            service.releasedNow(player);
        }
    }

    /** The wand thrown out; a cancelled drop keeps it, so that one is ignored. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (wand.isWand(event.getItemDrop().getItemStack())) {
            service.releasedNow(event.getPlayer());
        }
    }

    /** The wand swapped from the main hand into the off hand. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        // getOffHandItem is what the off hand will hold after the swap, getMainHandItem what the
        // main hand will hold.
        if (wand.isWand(event.getOffHandItem()) && !wand.isWand(event.getMainHandItem())) {
            service.releasedNow(event.getPlayer());
        }
    }
}
