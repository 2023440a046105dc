/*
 * Holds one claim's record: fixed id, world, rectangle, owner, creation time and parent id, plus a
 * mutable name, home, trust levels, bans, child list and option bitset. The mutable fields are
 * volatile or concurrent collections, so a write made on one thread is visible to readers on
 * others. Resizing and transfer do not touch the fixed fields; withRect and withOwner build a
 * fresh Claim carrying the mutable state across. Permission checks go through has, which passes
 * the owner at every level. Option checks read a block bit, or an override bit shifted 16 places,
 * and ClaimOption.effective combines the two across a claim and its subclaim.
 */
package com.valvilio.claimora.model;

import com.valvilio.claimora.api.ClaimInfo;
import com.valvilio.claimora.api.TrustLevel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Internal claim record. Identity, world, bounds, owner, creation time and parent are fixed;
 * name, home, trust, bans, children and options are mutable. Equality is by {@link #id}.
 */
public final class Claim implements ClaimInfo {

    /** {@link #parentId()} value of a top-level (non-subclaim) claim. */
    public static final long NO_PARENT = -1L;

    private final long id;
    private final UUID worldId;
    private final Rect rect;
    private final @Nullable UUID owner;          // null = admin claim
    private final long createdAt;
    private final long parentId;                 // NO_PARENT = top-level; else subclaim of that claim id

    // ---- mutable state ----
    private volatile String name;
    private volatile @Nullable Home home;                             // null = no home set
    /**
     * Each player holds exactly one level, so setTrust replaces rather than stacks. has answers
     * for the owner before reading this map, so an entry for the owner never changes its result.
     */
    private final Map<UUID, TrustLevel> trust = new ConcurrentHashMap<>();
    private final Map<UUID, Long> bans = new ConcurrentHashMap<>();   // value = time the ban started
    /**
     * Copy-on-write, so childAt and withOwner iterate a snapshot and are not disturbed by a child
     * added or removed during the loop.
     */
    private final List<Claim> children = new CopyOnWriteArrayList<>();
    /**
     * Example for PVP (bit 4): the block flag is 4 and the override flag is 4 << 16 = 262144, so a
     * value of 262144 alone means override without blocking.
     */
    private volatile int options;                                     // bitset: block bits, plus override bits shifted left by 16

    public Claim(long id, UUID worldId, Rect rect, @Nullable UUID owner, long createdAt, long parentId, String name) {
        this.id = id;
        this.worldId = worldId;
        this.rect = rect;
        this.owner = owner;
        this.createdAt = createdAt;
        this.parentId = parentId;
        this.name = name;
    }

    /** A resized copy with this claim's trust, bans, children and options. Any {@link #home} is
     *  kept if it still lies inside the new rectangle, otherwise dropped. */
    public Claim withRect(Rect newRect) {
        // The id is kept, so equals and hashCode treat the resized copy as the same claim as this
        // one.
        Claim c = new Claim(id, worldId, newRect, owner, createdAt, parentId, name);
        // Reads the volatile field once, so the null check and the contains test see the same
        // Home.
        Home h = home;
        // Double coordinates are floored to block coordinates, so x = -0.5 tests block -1, not
        // block 0 as a plain cast would give.
        c.home = (h != null && newRect.contains((int) Math.floor(h.x()), (int) Math.floor(h.z()))) ? h : null;
        c.trust.putAll(trust);
        c.bans.putAll(bans);
        // The child objects are shared, not copied; the resized claim lists the same subclaims
        // with their own unchanged rectangles.
        c.children.addAll(children);
        c.options = options;
        return c;
    }

    /** A copy transferred to a new owner (id/bounds preserved), renamed {@code newName}, with the new
     *  owner removed from the trust and ban lists. When {@code newOwner} is {@code null} (an admin
     *  claim) nobody is removed. Subclaims are re-owned to the same owner. */
    public Claim withOwner(@Nullable UUID newOwner, String newName) {
        Claim c = new Claim(id, worldId, rect, newOwner, createdAt, parentId, newName);
        c.trust.putAll(trust);
        if (newOwner != null) c.trust.remove(newOwner); // an owner needn't trust themself
        c.bans.putAll(bans);
        if (newOwner != null) c.bans.remove(newOwner); // nor can they be banned from their own land
        c.home = home;
        c.options = options;
        // Each child is rebuilt recursively, keeping its own name and parent id, so the new owner
        // reaches subclaims at every depth.
        for (Claim child : children) c.children.add(child.withOwner(newOwner, child.name));
        return c;
    }

    // --------------------------------------------------------------- identity & geometry

    @Override public long id()           { return id; }
    @Override public UUID worldId()      { return worldId; }
    public Rect rect()                   { return rect; }
    @Override public int minX()          { return rect.minX(); }
    @Override public int minZ()          { return rect.minZ(); }
    @Override public int maxX()          { return rect.maxX(); }
    @Override public int maxZ()          { return rect.maxZ(); }
    @Override public long area()         { return rect.area(); }
    @Override public boolean contains(int x, int z)   { return rect.contains(x, z); }

    @Override public @Nullable UUID owner()  { return owner; }
    public boolean isAdminClaim()        { return owner == null; }
    public long createdAt()              { return createdAt; }
    @Override public long parentId()     { return parentId; }
    /**
     * Any value other than -1 marks a subclaim; the parent id is not checked against existing
     * claims here.
     */
    @Override public boolean isSubclaim() { return parentId != NO_PARENT; }

    @Override public String name()       { return name; }
    public void setName(String name)     { this.name = name; }

    /** Raw option bitset (block bits + override bits). */
    public int options()                 { return options; }
    /**
     * Stores any int without validation, including bits that match no ClaimOption.
     */
    public void setOptions(int options)  { this.options = options; }
    /** Whether this claim itself blocks {@code option}. */
    public boolean blocks(ClaimOption option)   { return (options & option.bit()) != 0; }
    /** Whether this claim overrides its parent's setting for {@code option}. */
    public boolean overrides(ClaimOption option) { return (options & (option.bit() << 16)) != 0; }

    // --------------------------------------------------------------- home (teleport point)

    /** A claim home: a position with the facing ({@code yaw}/{@code pitch}) to use there. */
    public record Home(double x, double y, double z, float yaw, float pitch) {}

    /** This claim's home, or {@code null} if none is set. */
    public @Nullable Home home()                    { return home; }
    public void setHome(@Nullable Home home)        { this.home = home; }

    // --------------------------------------------------------------- trust

    public boolean isOwner(UUID player) {
        // Calling equals on the argument means an admin claim with a null owner matches nobody,
        // and a null player throws.
        return player.equals(owner);
    }

    public boolean canBuild(UUID player) {
        return has(player, TrustLevel.BUILD);
    }

    /** True if {@code player} is the owner or their trust level is at least {@code needed}. */
    public boolean has(UUID player, TrustLevel needed) {
        // Example: with BUILD needed, the owner returns true here even with no trust entry, while
        // a non-owner with no entry gets null below and false.
        if (player.equals(owner)) return true;
        TrustLevel level = trust.get(player);
        return level != null && level.atLeast(needed);
    }

    /** Whether {@code player} has any trust grant. */
    public boolean isTrusted(UUID player) {
        return trust.containsKey(player);
    }

    /** The player's trust level, or {@code null}. */
    @Override public @Nullable TrustLevel trustLevel(UUID player) { return trust.get(player); }

    /**
     * A read-only view backed by the live map, so later trust changes show through it.
     */
    @Override public Set<UUID> trusted() { return Collections.unmodifiableSet(trust.keySet()); }

    public Map<UUID, TrustLevel> trust()   { return Collections.unmodifiableMap(trust); }

    public boolean addTrusted(UUID player) { return setTrust(player, TrustLevel.BUILD); }

    /** Sets {@code player}'s trust to {@code level} (adding or updating). Returns whether it changed. */
    public boolean setTrust(UUID player, TrustLevel level) {
        // Enum constants compare by identity: putting the same level again returns false, while a
        // new or different level returns true.
        return trust.put(player, level) != level;
    }

    public boolean removeTrusted(UUID player) {
        return trust.remove(player) != null;
    }

    // --------------------------------------------------------------- bans

    /** Whether {@code player} is banned from this claim. */
    public boolean isBanned(UUID player) {
        return !bans.isEmpty() && bans.containsKey(player);
    }

    /** True if this claim has any bans. */
    public boolean hasBans() {
        return !bans.isEmpty();
    }

    public Map<UUID, Long> bans() { return Collections.unmodifiableMap(bans); }

    /** Bans {@code player} at time {@code at}. Returns false if they were already banned. */
    public boolean addBan(UUID player, long at) {
        // putIfAbsent keeps the original start time when the player is already banned, so a
        // repeated ban does not restart it.
        return bans.putIfAbsent(player, at) == null;
    }

    public boolean removeBan(UUID player) {
        return bans.remove(player) != null;
    }

    // --------------------------------------------------------------- subclaims

    /** The live, thread-safe list of this claim's child subclaims. */
    public List<Claim> children() {
        return children;
    }

    /** The child claim whose bounds contain {@code (x, z)}, or null. */
    public @Nullable Claim childAt(int x, int z) {
        // Returns the first child in list order whose rectangle contains the point; if children
        // overlap, the earlier one wins.
        for (Claim c : children) {
            if (c.rect.contains(x, z)) return c;
        }
        return null;
    }

    // --------------------------------------------------------------- equality (by id)

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so a copy from withRect or withOwner equals its source even
        // with different bounds or owner.
        return o instanceof Claim c && c.id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
