/*
 * Carries a change of owner for a claim, with old and new owner as UUIDs where null stands for an
 * administrative claim, so a listener can tell player-to-player, admin-to-player and
 * player-to-admin transfers apart.
 */
package com.valvilio.claimora.api;

import java.util.UUID;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Fired when a claim is about to change owner. */
public final class ClaimTransferEvent extends ClaimEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimInfo claim;
    private final UUID oldOwner;
    private final UUID newOwner;

    /**
     * Nothing stops both owners being null or equal; they are stored exactly as passed, and the
     * nullable getters return them as stored.
     */
    public ClaimTransferEvent(ClaimInfo claim, UUID oldOwner, UUID newOwner) {
        this.claim = claim;
        this.oldOwner = oldOwner;
        this.newOwner = newOwner;
    }

    public ClaimInfo getClaim() { return claim; }

    /** Previous owner, or null if the claim was administrative. */
    @Nullable
    public UUID getOldOwner() { return oldOwner; }

    /** New owner, or null if the claim is being made administrative. */
    @Nullable
    public UUID getNewOwner() { return newOwner; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
