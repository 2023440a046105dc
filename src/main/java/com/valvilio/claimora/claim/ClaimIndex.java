/*
 * Keeps, per world, a map from each chunk to an array of the claims whose rectangle reaches into
 * it, so point and area lookups only test claims from the chunks they touch. add and remove walk
 * every chunk a claim's Rect covers and swap in a fresh array for each one. claimAt tests a single
 * bucket, and intersecting merges several buckets without duplicates. A claim must be removed with
 * the same rect it was added under, because removal walks that rect's chunks.
 */
package com.valvilio.claimora.claim;

import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.Rect;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Spatial index for claim lookups, bucketed per (world, chunk). Each chunk keeps the list of claims
 * overlapping it, and a query confirms containment against that short candidate list instead of
 * scanning every claim in the world.
 *
 * <p>Chunk buckets are replaced as whole arrays (copy-on-write), so readers never see a bucket being
 * modified.
 */
public final class ClaimIndex {
    private static final Claim[] EMPTY = new Claim[0];

    /** world → (packed chunk key → claims overlapping that chunk). */
    private final Map<UUID, Map<Long, Claim[]>> worlds = new ConcurrentHashMap<>();

    /**
     * X fills the upper 32 bits and Z the lower 32; masking Z stops a negative Z from
     * sign-extending over X. Example: (1, -1) gives 0x00000001FFFFFFFF.
     */
    static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public void add(Claim claim) {
        Map<Long, Claim[]> cells = worlds.computeIfAbsent(claim.worldId(), k -> new ConcurrentHashMap<>());
        Rect r = claim.rect();
        // >> 4 is an arithmetic shift, so block -1 falls in chunk -1 and block 15 in chunk 0. A
        // rect from x -5 to 20 covers chunks -1 through 1.
        for (int cx = r.minX() >> 4; cx <= r.maxX() >> 4; cx++) {
            for (int cz = r.minZ() >> 4; cz <= r.maxZ() >> 4; cz++) {
                long key = chunkKey(cx, cz);
                Claim[] old = cells.getOrDefault(key, EMPTY);
                // Adding the same claim twice puts it in each bucket twice; intersecting removes
                // the repeat, and remove drops both copies by id.
                Claim[] next = Arrays.copyOf(old, old.length + 1);
                next[old.length] = claim;
                cells.put(key, next);
            }
        }
    }

    public void remove(Claim claim) {
        Map<Long, Claim[]> cells = worlds.get(claim.worldId());
        if (cells == null) {
            return;
        }
        Rect r = claim.rect();
        for (int cx = r.minX() >> 4; cx <= r.maxX() >> 4; cx++) {
            for (int cz = r.minZ() >> 4; cz <= r.maxZ() >> 4; cz++) {
                long key = chunkKey(cx, cz);
                Claim[] old = cells.get(key);
                if (old == null) {
                    continue;
                }
                // Matches by id rather than by reference, so a different Claim object with the
                // same id and rect still removes the old entry.
                Claim[] next = Arrays.stream(old).filter(c -> c.id() != claim.id()).toArray(Claim[]::new);
                if (next.length == 0) {
                    cells.remove(key);
                } else {
                    cells.put(key, next);
                }
            }
        }
        // An empty world map is dropped, so claimAt and intersecting return early for worlds with
        // no claims.
        if (cells.isEmpty()) {
            worlds.remove(claim.worldId());
        }
    }

    /** Claim containing the block at (x, z) in the given world, if any. */
    public @Nullable Claim claimAt(UUID worldId, int x, int z) {
        Map<Long, Claim[]> cells = worlds.get(worldId);
        if (cells == null) {
            return null;
        }
        // Only the point's own chunk can hold a claim that contains it. Where claims overlap, the
        // first in the bucket wins, which is the order they were added.
        Claim[] cell = cells.get(chunkKey(x >> 4, z >> 4));
        if (cell == null) {
            return null;
        }
        for (Claim c : cell) {
            if (c.rect().contains(x, z)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Every claim overlapping {@code area}. Any claim the area intersects is registered in at least
     * one chunk bucket the area covers, so collecting from those buckets and deduping is complete.
     */
    public Collection<Claim> intersecting(UUID worldId, Rect area) {
        Map<Long, Claim[]> cells = worlds.get(worldId);
        if (cells == null) {
            return Set.of();
        }
        // Ordered set: it drops the repeats that appear when one claim spans several of the area's
        // chunks and keeps first-seen order.
        Set<Claim> out = new LinkedHashSet<>();
        for (int cx = area.minX() >> 4; cx <= area.maxX() >> 4; cx++) {
            for (int cz = area.minZ() >> 4; cz <= area.maxZ() >> 4; cz++) {
                Claim[] cell = cells.get(chunkKey(cx, cz));
                if (cell == null) {
                    continue;
                }
                for (Claim c : cell) {
                    if (c.rect().intersects(area)) {
                        out.add(c);
                    }
                }
            }
        }
        return out;
    }

    public void clear() {
        worlds.clear();
    }
}
