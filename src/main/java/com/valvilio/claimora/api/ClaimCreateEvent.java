/*
 * Carries the owner, world and rectangle of a claim or subclaim about to be made, before it has an
 * id, so a listener can refuse it by cancelling.
 */
package com.valvilio.claimora.api;

import java.util.UUID;

import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Fired when a claim, a server claim or a subclaim is about to be created. */
public final class ClaimCreateEvent extends ClaimEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final @Nullable UUID owner;
    private final UUID worldId;
    private final int minX, minZ, maxX, maxZ;
    private final @Nullable ClaimInfo parent;

    /** The owner is null for a server claim; the parent is null unless this is a subclaim. */
    public ClaimCreateEvent(@Nullable UUID owner, UUID worldId, int minX, int minZ, int maxX, int maxZ,
            @Nullable ClaimInfo parent) {
        this.owner = owner;
        this.worldId = worldId;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
        this.parent = parent;
    }

    public @Nullable UUID getOwner() { return owner; }
    public UUID getWorldId() { return worldId; }

    public int getMinX() { return minX; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxZ() { return maxZ; }

    /** The claim that a subclaim goes into, or null for a main claim. */
    public @Nullable ClaimInfo getParent() { return parent; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
