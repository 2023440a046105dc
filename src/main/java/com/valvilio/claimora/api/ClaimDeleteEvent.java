/*
 * Carries a claim that is about to be deleted along with why, so listeners on the static handler
 * list can react differently to each kind of deletion.
 */
package com.valvilio.claimora.api;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a claim is about to be deleted. A plugin can tell the kind of
 * deletion apart via {@link #getReason}.
 */
public final class ClaimDeleteEvent extends ClaimEvent {

    /**
     * Listeners comparing reasons should allow for all four values; the constructor accepts any of
     * them, or null.
     */
    public enum Reason { ABANDONED, ADMIN, EXPIRED, PLUGIN }

    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimInfo claim;
    private final Reason reason;

    public ClaimDeleteEvent(ClaimInfo claim, Reason reason) {
        this.claim = claim;
        this.reason = reason;
    }

    public ClaimInfo getClaim() { return claim; }

    public Reason getReason() { return reason; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
