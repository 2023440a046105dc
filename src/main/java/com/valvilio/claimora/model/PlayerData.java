/*
 * Keeps one player's mutable claim-block counters, claim-fly usage and last-seen time. snapshot
 * copies all seven values at one moment into an immutable record for saving. The fields are plain
 * and unsynchronized.
 */
package com.valvilio.claimora.model;

import java.util.UUID;

/**
 * Per-player persistent data: earned claim blocks ({@link #earned()}), a bonus granted by
 * operators ({@link #adminBonus()}), the last-seen timestamp ({@link #lastSeen()}), claim-fly
 * usage and the total of bought blocks.
 */
public final class PlayerData {

    private final UUID uuid;
    private long earned;
    private long adminBonus;
    private long lastSeen;
    private long flyUsed;   // claim fly consumed in the current window
    private long flyPeriod; // start of the window flyUsed is counted against
    private long bought;    // total blocks purchased

    public long bought() { return this.bought; }
    /**
     * Adds to the running total with no bounds check; a negative amount lowers it.
     */
    public void addBought(long amount) { this.bought += amount; }

    public PlayerData(UUID uuid, long earned, long adminBonus, long lastSeen) {
        // The shorter constructors chain down to the full one. Any fly usage, window start or
        // bought total they do not take starts at zero.
        this(uuid, earned, adminBonus, lastSeen, 0L, 0L);
    }

    public PlayerData(UUID uuid, long earned, long adminBonus, long lastSeen, long flyUsed, long flyPeriod) {
        this(uuid, earned, adminBonus, lastSeen, flyUsed, flyPeriod, 0L);
    }

    public PlayerData(UUID uuid, long earned, long adminBonus, long lastSeen, long flyUsed, long flyPeriod, long bought) {
        this.uuid = uuid;
        this.earned = earned;
        this.adminBonus = adminBonus;
        this.lastSeen = lastSeen;
        this.flyUsed = flyUsed;
        this.flyPeriod = flyPeriod;
        this.bought = bought;
    }

    public long flyUsed()   { return flyUsed; }
    public long flyPeriod() { return flyPeriod; }
    /**
     * Both values are set in one call, so usage always stays paired with the window it was counted
     * against.
     */
    public void setFly(long used, long period) { this.flyUsed = used; this.flyPeriod = period; }

    public UUID uuid() { return uuid; }

    public long earned() { return earned; }
    public void setEarned(long earned) { this.earned = earned; }

    public long adminBonus() { return adminBonus; }
    public void setAdminBonus(long adminBonus) { this.adminBonus = adminBonus; }

    public long lastSeen() { return lastSeen; }
    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }

    /** An immutable point-in-time copy safe to hand across threads for saving. */
    public Snapshot snapshot() {
        // Copies every field, including bought and the claim-fly pair, in the record's constructor
        // order.
        return new Snapshot(uuid, earned, adminBonus, lastSeen, flyUsed, flyPeriod, bought);
    }

    public record Snapshot(UUID uuid, long earned, long adminBonus, long lastSeen, long flyUsed, long flyPeriod, long bought) {}
}
