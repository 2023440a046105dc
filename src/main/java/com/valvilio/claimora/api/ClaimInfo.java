/*
 * Exposes a claim's identity, rectangular bounds in one world, ownership and per-player trust with
 * no way to change them, and every claim event here hands this view to its listeners.
 */
package com.valvilio.claimora.api;

import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Read-only view of a claim. */
public interface ClaimInfo {

    /** Claim id. */
    long id();

    UUID worldId();

    /**
     * The bounds give only X and Z, and contains takes no Y, so height plays no part in what this
     * view reports.
     */
    int minX();

    int minZ();

    int maxX();

    int maxZ();

    /** Number of blocks the claim covers. */
    long area();

    /** Owner UUID, or null for an administrative claim. */
    @Nullable
    UUID owner();

    /** Display name. */
    String name();

    /** Players trusted on the claim. */
    Set<UUID> trusted();

    /** True when this claim is a subclaim. */
    boolean isSubclaim();

    /** The specific level granted to {@code player} here, or null when none. */
    @Nullable
    TrustLevel trustLevel(UUID player);

    /** Id of the parent claim. */
    long parentId();

    /** True when the given block coordinates fall inside this claim. */
    boolean contains(int x, int z);
}
