/*
 * Carries the rectangle a claim is about to take, kept apart from the claim itself, so a listener
 * can read the current bounds from getClaim and the proposed ones from the four getters before
 * anything changes.
 */
package com.valvilio.claimora.api;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired when a claim is about to be resized. */
public final class ClaimResizeEvent extends ClaimEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimInfo claim;
    private final int newMinX, newMinZ, newMaxX, newMaxZ;

    /**
     * Values are stored as given, with no check that each minimum stays at or below its maximum.
     */
    public ClaimResizeEvent(ClaimInfo claim, int newMinX, int newMinZ, int newMaxX, int newMaxZ) {
        this.claim = claim;
        this.newMinX = newMinX;
        this.newMinZ = newMinZ;
        this.newMaxX = newMaxX;
        this.newMaxZ = newMaxZ;
    }

    public ClaimInfo getClaim() { return claim; }

    public int getNewMinX() { return newMinX; }
    public int getNewMinZ() { return newMinZ; }
    public int getNewMaxX() { return newMaxX; }
    public int getNewMaxZ() { return newMaxZ; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
