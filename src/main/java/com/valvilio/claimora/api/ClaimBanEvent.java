/*
 * Describes one player's ban being added to or removed from one claim for Bukkit listeners; a
 * single boolean sets the direction, so both actions share this one event type and one handler
 * list.
 */
package com.valvilio.claimora.api;

import java.util.UUID;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired when a player is banned from, or unbanned from, a claim. */
public final class ClaimBanEvent extends ClaimEvent {

    /**
     * Every instance shares this list and both accessors return it, since Bukkit finds listeners
     * through the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimInfo claim;
    private final UUID player;
    private final boolean banning;

    public ClaimBanEvent(ClaimInfo claim, UUID player, boolean banning) {
        this.claim = claim;
        this.player = player;
        this.banning = banning;
    }

    public ClaimInfo getClaim() { return claim; }

    public UUID getPlayer() { return player; }

    /** True when a ban is being added, false when a ban is being removed. */
    public boolean isBanning() { return banning; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
