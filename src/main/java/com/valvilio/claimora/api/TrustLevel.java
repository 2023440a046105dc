/*
 * Orders claim access as four levels whose explicit ranks drive every comparison, and turns stored
 * ranks and typed names back into levels. Comparisons use rank rather than declaration order, so
 * reordering the constants leaves atLeast unchanged.
 */
package com.valvilio.claimora.api;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The ladder of access levels a claim can grant, lowest to highest. Use
 * {@link #atLeast} when a feature needs a minimum level.
 */
public enum TrustLevel {
    GUEST(1, "guest"),
    CONTAINERS(2, "containers"),
    BUILD(3, "build"),
    MANAGER(4, "manager");

    private final int rank;
    private final String key;

    TrustLevel(int rank, String key) {
        this.rank = rank;
        this.key = key;
    }

    /** Explicit rank of this level. */
    public int rank() { return rank; }

    /** Lower-case key of this level. */
    public String key() { return key; }

    /** True when this level grants at least {@code other}. */
    public boolean atLeast(TrustLevel other) { return rank >= other.rank; }

    /** The level for a stored rank; unknown ranks fall back to BUILD. */
    public static TrustLevel ofRank(int rank) {
        // A rank such as 0 or 7 matches no constant and returns BUILD rather than failing.
        for (TrustLevel l : values()) if (l.rank == rank) return l;
        return BUILD;
    }

    /** Resolve a level from its key, or a few friendly aliases, or null. */
    public static @Nullable TrustLevel byKey(String key) {
        // Lower-cases with the root locale, then strips whitespace, so " Chests " becomes "chests"
        // and resolves to CONTAINERS through the alias switch; a null key throws
        // NullPointerException here.
        String k = key.toLowerCase(Locale.ROOT).strip();
        for (TrustLevel l : values()) if (l.key.equals(k)) return l;
        return switch (k) {
            case "access", "visitor" -> GUEST;
            case "container", "chest", "chests" -> CONTAINERS;
            case "builder" -> BUILD;
            case "manage", "managers", "permission" -> MANAGER;
            default -> null;
        };
    }
}
