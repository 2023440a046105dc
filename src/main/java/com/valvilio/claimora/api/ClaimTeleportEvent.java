/*
 * Pairs the online player object with the claim they are about to be sent to, so listeners get the
 * full player handle rather than the UUID the ban and trust events carry.
 */
package com.valvilio.claimora.api;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired when a player is about to be teleported to a claim. */
public final class ClaimTeleportEvent extends ClaimEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ClaimInfo claim;

    /**
     * Neither argument is checked; both are kept as passed.
     */
    public ClaimTeleportEvent(Player player, ClaimInfo claim) {
        this.player = player;
        this.claim = claim;
    }

    /** The player being teleported. */
    public Player getPlayer() { return player; }

    /** The claim they are teleporting to. */
    public ClaimInfo getClaim() { return claim; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
