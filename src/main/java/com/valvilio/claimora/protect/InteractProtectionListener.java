/*
 * Guards block, entity and lectern interactions started by a player, asking Interactions which
 * trust level each use needs and ProtectionService whether the player holds it in the innermost
 * claim at that spot. Right clicks split the decision between the clicked block and the held item,
 * so either can be denied alone, and only a full denial triggers the notice. Entity events meet in
 * one helper, and subtype events are filtered so that each click is judged once.
 */
package com.valvilio.claimora.protect;

import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.model.Claim;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;

/**
 * Protection of player-initiated interactions: block use, item use, doors and
 * containers, beds and interactable objects (levers, buttons), entity interactions
 * (including armor stands), lectern books and physical behaviors such as trampling.
 */
public final class InteractProtectionListener implements Listener {

    /**
     * Shared judgment service that resolves claims, tests trust and sends denial notices.
     */
    private final ProtectionService protection;

    public InteractProtectionListener(ProtectionService protection) {
        this.protection = protection;
    }

    // --- Block interactions -----------------------------------------------

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Clicks on air carry no block and are ignored.
        if (block == null) return;
        Player player = event.getPlayer();
        // This handler is not marked ignoreCancelled, so it also sees cancelled events and relies
        // on the block-use result instead.
        switch (event.getAction()) {
            case RIGHT_CLICK_BLOCK -> {
                // Block use already denied elsewhere
                if (event.useInteractedBlock() == Event.Result.DENY) return;
                // Public blocks do not require a claim check even in a claim
                if (protection.settings().publicBlocks().contains(block.getType())) return;
                // The innermost claim is used, so trust granted in a subdivision counts here.
                Claim claim = protection.claimAt(block);
                if (claim == null) return;
                boolean blockOk = protection.canUse(player, claim, Interactions.forBlock(block));
                // The held item is judged separately; e.g. a player with only CONTAINERS trust
                // right-clicking a chest while holding a bucket passes the block check but fails
                // the item check, so the chest opens and the bucket is not used.
                boolean itemOk = protection.canUse(player, claim, Interactions.forItem(event.getItem(), block));
                if (blockOk && itemOk) return; // No need for notification
                // Only a full denial notifies the player; otherwise just the denied part is blocked
                if (!blockOk && !itemOk) {
                    // The return value is ignored because the denial is already known; the call
                    // only sends the notice, and the claim is surely non-null here because canUse
                    // failed.
                    protection.check(player, claim); // Notify player (sound/highlight/message)
                    event.setUseInteractedBlock(Event.Result.DENY);
                    event.setUseItemInHand(Event.Result.DENY);
                } else if (!blockOk) {
                    event.setUseInteractedBlock(Event.Result.DENY);
                } else {
                    event.setUseItemInHand(Event.Result.DENY);
                }
            }
            case PHYSICAL -> { // Pressure plate, trampling farmland, turtle egg
                // A null claim makes canUse return true; on denial the event is cancelled and its
                // block use denied, with no notice.
                if (!protection.canUse(player, protection.claimAt(block),
                        Interactions.forPhysical(block))) {
                    event.setUseInteractedBlock(Event.Result.DENY);
                    event.setCancelled(true);
                }
            }
            // Left clicks matter only on a dragon egg itself or on fire at the clicked face; e.g.
            // hitting the top of a block with fire on it targets the fire block above.
            case LEFT_CLICK_BLOCK -> { // Punching the dragon egg or putting out adjacent fire
                Block target = block;
                if (block.getType() != Material.DRAGON_EGG) {
                    target = block.getRelative(event.getBlockFace());
                    Material t = target.getType();
                    if (t != Material.FIRE && t != Material.SOUL_FIRE) return;
                }
                // Needs BUILD trust in the target's innermost claim and notifies on denial.
                if (!protection.check(player, target)) event.setCancelled(true);
            }
            default -> { }
        }
    }

    // --- Entity interactions ---------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // PlayerInteractAtEntityEvent and PlayerArmorStandManipulateEvent extend this event, so
        // Bukkit would also call this handler for them; they are left to their own handlers.
        if (event instanceof PlayerInteractAtEntityEvent) return; // Handled by more precise event
        if (event instanceof PlayerArmorStandManipulateEvent) return;
        if (deniedEntity(event.getPlayer(), event.getRightClicked()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        if (deniedEntity(event.getPlayer(), event.getRightClicked()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        if (deniedEntity(event.getPlayer(), event.getRightClicked()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onLectern(PlayerTakeLecternBookEvent event) {
        // Taking a lectern book needs CONTAINERS trust.
        if (!protection.check(event.getPlayer(), event.getLectern().getBlock(), TrustLevel.CONTAINERS))
            event.setCancelled(true);
    }

    private boolean deniedEntity(Player player, Entity entity) {
        // Players and hostile mobs are never blocked here.
        if (entity instanceof Player || entity instanceof Enemy) return false; // PvP/monster logic
        if (entity instanceof AbstractVillager && protection.settings().allowVillagerTrading()) return false;
        Claim claim = protection.claimAt(entity.getLocation());
        // An entity outside claims yields a null claim, which check allows.
        return !protection.check(player, claim, Interactions.forEntity(entity, false));
    }
}
