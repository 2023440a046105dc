/*
 * Lists the per-claim protection options, each with its own low bit and a lowercase text key. Also
 * decides whether an option is in force across a claim and an optional subclaim.
 */
package com.valvilio.claimora.model;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A protectable behaviour a claim can block (or, on a subclaim, override). Each maps to a single
 * bit in {@link Claim#options()}.
 *
 * <p>Inheritance: a subclaim inherits its parent's setting for every option unless it sets the
 * override bit, in which case its own block bit is used.
 */
public enum ClaimOption {
    /**
     * Bits must stay below 1 << 16, because Claim shifts each bit left by 16 to form its override
     * flag.
     */
    CROP_TRAMPLING(1 << 0, "crop-trampling"),
    HOSTILE_SPAWNS(1 << 1, "hostile-spawns"),
    PVP           (1 << 2, "pvp"),
    CLAIM_FLY     (1 << 3, "claim-fly");

    private final int bit;
    private final String key;

    ClaimOption(int bit, String key) {
        this.bit = bit;
        this.key = key;
    }

    public int bit() {
        return bit;
    }

    /** The config/command key, e.g. {@code "crop-trampling"}. */
    public String key() {
        return key;
    }

    /**
     * Whether this option is in force for {@code main} at a location whose subclaim is
     * {@code sub} (or {@code null} if none). A subclaim with the override bit set uses its own
     * block bit; otherwise the parent's applies.
     */
    public boolean effective(Claim main, @Nullable Claim sub) {
        // Example: main blocks PVP while sub has only PVP's override bit set; overrides is true
        // and blocks is false, so PvP is allowed inside that subclaim.
        if (sub != null && sub.overrides(this)) return sub.blocks(this);
        return main.blocks(this);
    }

    /** Resolves an option by its key, or null if unknown. */
    public static @Nullable ClaimOption byKey(String key) {
        // The key is lowercased with the root locale and stripped of surrounding whitespace, so "
        // PVP " resolves to PVP.
        String k = key.toLowerCase(Locale.ROOT).strip();
        for (ClaimOption o : values()) {
            if (o.key.equals(k)) return o;
        }
        return null;
    }
}
