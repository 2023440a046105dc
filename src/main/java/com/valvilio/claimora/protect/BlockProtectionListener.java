/*
 * Guards breaking and placing blocks and emptying or filling buckets, asking Interactions which
 * trust level each change needs and ProtectionService whether the player holds it in the innermost
 * claim at the changed block. A placement of several blocks at once (a bed, a door) is judged at
 * every placed part, so half of it cannot reach into a claim. The denial notice comes from
 * ProtectionService; this listener only cancels.
 */
package com.valvilio.claimora.protect;

import com.valvilio.claimora.api.TrustLevel;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;

/**
 * Protection of the blocks of a claim against breaking, placing and buckets.
 */
public final class BlockProtectionListener implements Listener {

    /**
     * Shared judgment service that resolves claims, tests trust and sends denial notices.
     */
    private final ProtectionService protection;

    public BlockProtectionListener(ProtectionService protection) {
        this.protection = protection;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Ripe crops and melons need only CONTAINERS; everything else BUILD.
        Block block = event.getBlock();
        if (!protection.check(event.getPlayer(), block, Interactions.forBreak(block)))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Block placed = event.getBlockPlaced();
        // Planting a crop needs CONTAINERS, any other block BUILD.
        TrustLevel needed = Interactions.forPlace(placed.getType());
        // BlockMultiPlaceEvent extends this event, so beds and doors arrive here too; every part
        // they replace is checked, the first denial cancels the whole placement.
        if (event instanceof BlockMultiPlaceEvent multi) {
            for (BlockState part : multi.getReplacedBlockStates()) {
                if (!protection.check(player, part.getLocation(), needed)) {
                    event.setCancelled(true);
                    return;
                }
            }
            return;
        }
        if (!protection.check(player, placed, needed)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Pouring a liquid changes the block it lands in, which needs BUILD.
        if (!protection.check(event.getPlayer(), event.getBlock(), TrustLevel.BUILD))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        // Scooping up a liquid removes it from the claim, which needs BUILD.
        if (!protection.check(event.getPlayer(), event.getBlock(), TrustLevel.BUILD))
            event.setCancelled(true);
    }
}
