/*
 * Reads the claim-blocks.buy block once into an immutable record. Pricing, per-purchase limits, a
 * lifetime cap and quick-select amounts are floored at safe minimums, and price() turns an amount
 * into a currency cost.
 */
package com.valvilio.claimora.config;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/** The {@code claim-blocks.buy} block: pricing, limits and quick-select presets. */
public record BuySettings(
        boolean enabled,
        /** Economy currency per block; 0 makes purchases free. */
        double pricePerBlock,
        long minAmount,
        /** Per single purchase. */
        long maxPerPurchase,
        /** Cumulative blocks a player may ever buy. */
        long maxBought,
        List<Long> presets
) {
    public static BuySettings load(FileConfiguration c) {
        String p = "claim-blocks.buy.";
        List<Long> presets = new ArrayList<>();
        // Entries may be numbers or quoted strings such as "500". Text that isn't a whole number,
        // zero and negatives are dropped silently, so a fully invalid list leaves no presets.
        for (Object o : c.getList(p + "presets", List.of(100, 500, 1000))) {
            try {
                long v = Long.parseLong(String.valueOf(o).strip());
                if (v > 0) presets.add(v);
            } catch (NumberFormatException ignored) {
            }
        }
        // Minimum and per-purchase amounts are floored at 1, while the price and lifetime cap may
        // be 0.
        return new BuySettings(
                c.getBoolean(p + "enabled", true),
                Math.max(0, c.getDouble(p + "price-per-block", 2.0)),
                Math.max(1, c.getLong(p + "min-amount", 10)),
                Math.max(1, c.getLong(p + "max-per-purchase", 5000)),
                Math.max(0, c.getLong(p + "max-bought", 50000)),
                List.copyOf(presets)
        );
    }

    /** Cost of {@code amount} blocks in currency. */
    public double price(long amount) {
        // For example, 250 blocks at 2.0 each cost 500.0, and a price of 0 makes every amount
        // free.
        return amount * pricePerBlock;
    }
}
