/*
 * Carries a trust grant or revocation for one player on one claim, together with the TrustLevel
 * concerned; the boolean sets the direction, and the level says which rung of the ladder is being
 * given or taken.
 */
package com.valvilio.claimora.api;

import java.util.UUID;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired when a player is about to be trusted on, or untrusted from, a claim. */
public final class ClaimTrustEvent extends ClaimEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimInfo claim;
    private final UUID player;
    private final boolean trusted;
    private final TrustLevel level;

    /**
     * Callers that pass no level get BUILD, so listeners always see a level unless null is passed
     * explicitly to the four-argument form.
     */
    public ClaimTrustEvent(ClaimInfo claim, UUID player, boolean trusted) {
        this(claim, player, trusted, TrustLevel.BUILD);
    }

    public ClaimTrustEvent(ClaimInfo claim, UUID player, boolean trusted, TrustLevel level) {
        this.claim = claim;
        this.player = player;
        this.trusted = trusted;
        this.level = level;
    }

    /** The specific level being granted (or removed). */
    public TrustLevel getLevel() { return level; }

    public ClaimInfo getClaim() { return claim; }

    public UUID getPlayer() { return player; }

    /** True when trust is being granted, false when being revoked. */
    public boolean isTrusting() { return trusted; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
