/*
 * Turns server events into calls on the ban service. A block-changing step from outside into a
 * claim the player is banned from is cancelled and shown the wall. A step made while already
 * inside leads to a move out, throttled by the notice cooldown. Ender pearls, chorus fruit and
 * consumable-effect teleports into such a claim are refused. Other teleports, respawns, world
 * changes and joins are allowed and re-checked one tick later, and the player is moved out then if
 * still banned there.
 */
package com.valvilio.claimora.ban;

import com.valvilio.claimora.model.Claim;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Wires the ban enforcement into the server: blocks banned players at the
 * border, and moves them out when they end up inside by other means.
 *
 * <p>Movement is the hot path: it returns on the first cheap check when the
 * player did not change block.
 */
public final class ClaimBanListener implements Listener {

    private final Plugin plugin;
    private final BanService bans;

    public ClaimBanListener(Plugin plugin, BanService bans) {
        this.plugin = plugin;
        this.bans = bans;
    }

    // ---- movement ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Steps inside the same block are ignored before any claim lookup.
        if (!event.hasChangedBlock()) return;
        Player player = event.getPlayer();
        Claim main = bans.bannedAt(player, event.getTo());
        if (main == null) return;
        // Already inside the claim: not the border crossing, get out.
        if (bans.bannedAt(player, event.getFrom()) != null) {
            bans.ejectIfDue(player, main);
            return;
        }
        // The border crossing: the step is refused.
        event.setCancelled(true);
        bans.wall(player, main);
    }

    // ---- re-entry by any means -----------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        Claim main = bans.bannedAt(player, event.getTo());
        if (main == null) return;
        // The cause is compared by its constant's name.
        String cause = event.getCause().name();
        // Dismount teleports pass through unchecked here.
        if (cause.equals("DISMOUNT")) return;
        if (cause.equals("ENDER_PEARL")) {
            event.setCancelled(true);
            // Refund the thrown pearl outside creative mode.
            if (player.getGameMode() != GameMode.CREATIVE) {
                // One pearl is handed back to replace the one thrown.
                player.getInventory().addItem(new ItemStack(Material.ENDER_PEARL));
            }
            bans.wall(player, main);
        } else if (cause.equals("CHORUS_FRUIT") || cause.equals("CONSUMABLE_EFFECT")) {
            event.setCancelled(true);
            bans.wall(player, main);
        } else {
            // Other teleports land; the player is moved out on the next tick.
            checkNextTick(player.getUniqueId());
        }
    }

    /**
     * MONITOR priority without ignoreCancelled: the check is scheduled even when another handler
     * cancelled the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        if (!bans.enabled()) return;
        // The respawn point may lie in a banned claim; check once the player is placed.
        checkNextTick(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // The new location is checked here, and again on the next tick before any move.
        if (bans.bannedAt(event.getPlayer(), event.getPlayer().getLocation()) != null) {
            checkNextTick(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (bans.bannedAt(event.getPlayer(), event.getPlayer().getLocation()) != null) {
            checkNextTick(event.getPlayer().getUniqueId());
        }
    }

    /** Re-checks the player's position one tick later and moves them out if banned there. */
    private void checkNextTick(UUID playerId) {
        // Runs on the main thread one tick later. The player is looked up again by id and bannedAt
        // is re-evaluated, since they may have left or already moved away.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player p = Bukkit.getPlayer(playerId);
            if (p == null) return;
            Claim main = bans.bannedAt(p, p.getLocation());
            if (main != null) bans.eject(p, main);
        });
    }
}
