/*
 * Reads the claim-ban block into an immutable record and clamps each value into a fixed range.
 */
package com.valvilio.claimora.config;

import org.bukkit.configuration.file.FileConfiguration;

/** {@code claim-ban} block. */
public record BanSettings(
        boolean enabled,
        int maxPerClaim,
        long messageCooldownMs
) {
    public static BanSettings load(FileConfiguration c) {
        String p = "claim-ban.";
        // A cooldown of 3.0 seconds becomes 3000 ms, and values outside 0–60 seconds are clamped
        // first.
        return new BanSettings(
                c.getBoolean(p + "enabled", true),
                Math.clamp(c.getInt(p + "max-per-claim", 50), 1, 500),
                (long) (Math.clamp(c.getDouble(p + "message-cooldown-seconds", 3.0), 0.0, 60.0) * 1000)
        );
    }
}
