/*
 * Tracks which claim each player stands in and shows an action-bar message when that changes. On
 * every block change or teleport it finds the innermost claim at the destination and compares its
 * id with the one remembered for the player. The map is updated before any message is suppressed,
 * so a teleport warm-up or wand display never leaves it stale. Entries leave the map when a player
 * steps into unclaimed land, or through forget and sweep.
 */
package com.valvilio.claimora.protect;

import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.wand.WandService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Shows a message as a player crosses in or out of a claim.
 *
 * <p>Delivery is an <b>action-bar</b> message (text just above the hotbar), which fades on its
 * own and leaves the chat free.
 *
 * <p>Nothing is shown while the player is in a teleport warm-up or holding the wand.
 */
public final class ClaimEnterListener implements Listener {

    /**
     * Sentinel id for unclaimed land. It is never stored in the map; an absent entry stands for
     * it.
     */
    private static final long WILD = -1L;

    private final ClaimManager claims;
    private final Messages messages;
    private final Supplier<Settings> settings;
    private final WandService wand;
    private final TeleportService teleport;

    /** Last claim each player was known to be in (absent = unclaimed land). */
    private final Map<UUID, Long> lastClaim = new HashMap<>();

    public ClaimEnterListener(ClaimManager claims, Messages messages, Supplier<Settings> settings,
                              WandService wand, TeleportService teleport) {
        this.claims = claims;
        this.messages = messages;
        this.settings = settings;
        this.wand = wand;
        this.teleport = teleport;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // hasChangedBlock skips head turns and moves within one block, so the claim lookup runs
        // once per block crossed.
        if (!event.hasChangedBlock() || !settings.get().enterMessages()) return;
        update(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Teleports are checked without a block-change test, since the destination can be
        // anywhere.
        if (!settings.get().enterMessages()) return;
        update(event.getPlayer(), event.getTo());
    }

    private void update(Player player, Location to) {
        UUID id = player.getUniqueId();
        Claim now = claims.innermostReachingAt(to); // null = unclaimed land
        long nowId = now == null ? WILD : now.id();
        Long before = lastClaim.get(id);
        long beforeId = before == null ? WILD : before;

        // Always track, even while suppressing the message, so re-entering announces correctly.
        if (nowId == WILD) lastClaim.remove(id); else lastClaim.put(id, nowId);

        if (nowId == beforeId) return;
        if (before == null && nowId == WILD) return; // first sighting in unclaimed land — say nothing.
        if (teleport.isWarmingUp(id)) return;        // countdown is on screen
        if (wand.isHolding(player)) return;          // wand info is on screen

        // The previous claim is looked up again by id; if byId returns null, no leave message is
        // shown.
        Claim previous = beforeId == WILD ? null : claims.byId(beforeId);

        if (now == null) { // stepped out into unclaimed land
            if (previous != null) {
                player.sendActionBar(messages.get("leave-claim", Messages.p("name", previous.name())));
            }
            return;
        }

        // Entering any subclaim, whether from its parent or from outside, shows the subclaim's
        // name and never its owner.
        if (now.isSubclaim()) {
            player.sendActionBar(messages.get("enter-subclaim", Messages.p("name", now.name())));
            return;
        }
        // Stepped from the subclaim straight back into its parent — report leaving the subclaim.
        if (previous != null && previous.isSubclaim() && previous.parentId() == now.id()) {
            player.sendActionBar(messages.get("leave-claim", Messages.p("name", previous.name())));
            return;
        }

        if (now.isOwner(id)) {
            player.sendActionBar(messages.get("enter-own-claim", Messages.p("name", now.name())));
        } else {
            player.sendActionBar(messages.get("enter-claim",
                    Messages.p("name", now.name()),
                    Messages.p("owner", wand.ownerName(now))));
        }
    }

    /** Drops tracking for a player. */
    public void forget(UUID player) { lastClaim.remove(player); }

    /** Removes tracked state for players no longer online. */
    public void sweep(Set<UUID> online) {
        // retainAll on the key-set view removes the matching map entries as well.
        lastClaim.keySet().retainAll(online);
    }

    public int trackedCount() { return lastClaim.size(); }
}
