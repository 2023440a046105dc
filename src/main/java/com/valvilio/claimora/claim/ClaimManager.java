/*
 * Keeps the server's claims in memory and is the one place that checks and applies every change to
 * them. It keeps three views in step: a spatial index of main claims for location lookups, a map
 * of every claim and sub-claim by id, and per-owner lists of main claims used for block sums and
 * name uniqueness. Each mutating call follows the same order: validate, fire a cancellable event,
 * take an id from the shared counter, update the views, persist through storage, then notify
 * listeners with the affected world. Sub-claims live in their parent's children list and in the id
 * map, never in the index or the owner lists.
 */
package com.valvilio.claimora.claim;

import com.valvilio.claimora.api.ClaimBanEvent;
import com.valvilio.claimora.api.ClaimCreateEvent;
import com.valvilio.claimora.api.ClaimDeleteEvent;
import com.valvilio.claimora.api.ClaimEvent;
import com.valvilio.claimora.api.ClaimResizeEvent;
import com.valvilio.claimora.api.ClaimTransferEvent;
import com.valvilio.claimora.api.ClaimTrustEvent;
import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.ClaimOption;
import com.valvilio.claimora.model.Rect;
import com.valvilio.claimora.storage.DeletedClaim;
import com.valvilio.claimora.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.jetbrains.annotations.Nullable;

/**
 * Registry + validation of every claim in the server (main and sub-claims).
 *
 * <p>The "reaching" lookups ({@code *ReachingAt}) ignore locations below the per-world minimum
 * Y (see {@link #minimumY}); {@link #claimAt}/{@link #innermostAt} don't check the height.
 */
public final class ClaimManager {
    /** Longest allowed claim name. */
    public static final int NAME_MAX = 32;

    /** Outcome of {@link #validate}. */
    public enum Status {
        /** All checks passed; the claim may be created. */
        OK,
        /** The world is disabled, or the claim lies in another world. */
        WORLD_DISABLED,
        /** A side is shorter than {@code min-width} or the area is below {@code min-area}. */
        TOO_SMALL,
        /** A side is longer than {@code max-width}. */
        TOO_BIG,
        /** Overlaps an existing claim. */
        OVERLAP,
        /** The player owns fewer blocks than the claim costs. */
        NOT_ENOUGH_BLOCKS,
        /** A sub-claim must lie fully inside its parent. */
        OUTSIDE_PARENT,
        /** A sub-claim of the resized claim would end up outside it. */
        CUTS_SUBCLAIM,
        /** An {@link AreaGuard} blocks the area. */
        REGION_PROTECTED,
        /** Blocked by another plugin through a claim event. */
        CANCELLED
    }

    /**
     * Result of the validate, create and resize calls: the status, the block cost of the area,
     * the blocks available and, on a successful create or resize, the claim.
     */
    public record Result(Status status, long cost, long available, @Nullable Claim claim) {
        /**
         * Only OK counts as success; CANCELLED and every failed check give false.
         */
        public boolean ok() {
            return status == Status.OK;
        }

        @Nullable
        public Claim claim() {
            return claim;
        }
    }

    /** Listener for claim changes — fired for every world whose claims changed. */
    public interface Listener {
        /**
         * Receives only the world id, so a listener must query the manager to learn the new state.
         */
        void onClaimsChanged(UUID worldId);
    }

    /** Extra area check on top of the built-in overlap test. */
    public interface AreaGuard {
        /** @return {@code false} to block the area from being claimed */
        boolean allows(World world, Rect rect);
    }

    /**
     * Holds main claims only, since register is the only place that adds to it. Sub-claims are
     * reached through their parent's childAt, so every location lookup starts here.
     */
    private final ClaimIndex index = new ClaimIndex();
    /** All claims by id, main claims and sub-claims together. */
    private final Map<Long, Claim> byId = new ConcurrentHashMap<>();
    /** Main claims grouped by owner. */
    private final Map<UUID, List<Claim>> byOwner = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so fire iterates over a snapshot, and a listener added while a change is
     * being announced is only called from the next change on.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guards run in insertion order inside checkShape, and the first one that refuses decides.
     */
    private final List<AreaGuard> guards = new CopyOnWriteArrayList<>();
    private final Storage storage;
    /**
     * Read through get() on every check, so a settings reload takes effect on the next call
     * without rebuilding the manager.
     */
    private final Supplier<Settings> settings;
    /**
     * Shared id counter for main claims and sub-claims alike. Every path that builds a claim takes
     * nextId++, and loadAll and reserveIds only ever raise it, so new ids never go backwards.
     */
    private long nextId = 1;

    /**
     * Nothing is loaded here; loadAll must run before lookups return anything.
     */
    public ClaimManager(Storage storage, Supplier<Settings> settings) {
        this.storage = storage;
        this.settings = settings;
    }

    /** Replaces the registry with the given main claims and their sub-claims. */
    public void loadAll(Collection<Claim> mainClaims) {
        // All three views are cleared first so that a reload cannot leave behind claims missing
        // from the new collection. nextId is not reset; it can only grow.
        index.clear();
        byId.clear();
        byOwner.clear();
        for (Claim c : mainClaims) {
            // register puts the main claim into the index, the id map and its owner's list. The
            // children then only need the id map, because lookups reach them through the parent.
            register(c);
            nextId = Math.max(nextId, c.id() + 1);
            for (Claim sub : c.children()) {
                byId.put(sub.id(), sub);
                // Example: main claim 7 with sub-claims 8 and 12 leaves nextId at 13 or higher.
                nextId = Math.max(nextId, sub.id() + 1);
            }
        }
    }

    /** Raises the next free claim id above {@code maxUsed}. */
    public void reserveIds(long maxUsed) {
        // Example: with nextId at 5, reserveIds(40) gives 41, while reserveIds(3) leaves it at 5.
        nextId = Math.max(nextId, maxUsed + 1);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * A guard only affects later checks; claims already registered are not checked again.
     */
    public void addGuard(AreaGuard guard) {
        guards.add(guard);
    }

    // ---- minimum Y --------------------------------------------------------------------------

    /** The protected minimum Y for this world, or {@link Integer#MIN_VALUE} when there is none. */
    public int minimumY(@Nullable World world) {
        // Integer.MIN_VALUE is the sentinel for no floor, so a null world yields no floor instead
        // of failing.
        return world == null ? Integer.MIN_VALUE : settings.get().minimumY(world);
    }

    /** Innermost claim or sub-claim at the location, ignoring everything below the minimum Y. */
    @Nullable
    public Claim innermostReachingAt(Location loc) {
        // Example: with a minimum Y of 0, a location at block Y -5 returns null even inside a
        // claim, while Y 0 falls through to innermostAt.
        return belowMinimum(loc) ? null : innermostAt(loc);
    }

    /** Main claim at the location, ignoring everything below the minimum Y. */
    @Nullable
    public Claim claimReachingAt(Location loc) {
        return belowMinimum(loc) ? null : claimAt(loc);
    }

    private boolean belowMinimum(Location loc) {
        int min = minimumY(loc.getWorld());
        return min != Integer.MIN_VALUE && loc.getBlockY() < min;
    }

    /** The main claim covering the block position, or {@code null}. */
    @Nullable
    public Claim claimAt(UUID worldId, int x, int z) {
        // Only main claims come back; use innermostAt to descend into sub-claims.
        return index.claimAt(worldId, x, z);
    }

    @Nullable
    public Claim claimAt(Location loc) {
        World w = loc.getWorld();
        // A location without a world finds nothing instead of throwing. Only X and Z are used, so
        // a claim covers its whole column.
        return w == null ? null : index.claimAt(w.getUID(), loc.getBlockX(), loc.getBlockZ());
    }

    @Nullable
    public Claim claimAt(Block block) {
        // A block always carries its world, so no null check is made here.
        return index.claimAt(block.getWorld().getUID(), block.getX(), block.getZ());
    }

    /** The innermost claim at the location — a sub-claim wins, if there is one. */
    @Nullable
    public Claim innermostAt(Location loc) {
        // Works in two steps: the index finds the main claim, then that claim's own children are
        // searched. A sub-claim is therefore only found where a main claim covers the spot.
        Claim top = claimAt(loc);
        if (top == null) return null;
        Claim sub = top.childAt(loc.getBlockX(), loc.getBlockZ());
        return sub != null ? sub : top;
    }

    @Nullable
    public Claim innermostAt(Block block) {
        Claim top = claimAt(block);
        if (top == null) return null;
        Claim sub = top.childAt(block.getX(), block.getZ());
        return sub != null ? sub : top;
    }

    /** Main claim of a claim (for a sub-claim, the parent). */
    @Nullable
    public Claim mainOf(Claim claim) {
        // Looks the parent up by id, so a sub-claim whose parent is no longer registered yields
        // null.
        return claim.isSubclaim() ? byId.get(claim.parentId()) : claim;
    }

    /** All main claims overlapping an area in a world. */
    public Collection<Claim> intersecting(UUID worldId, Rect area) {
        // Reads the index, so sub-claims never appear here.
        return index.intersecting(worldId, area);
    }

    /**
     * Finds main claims and sub-claims alike.
     */
    @Nullable
    public Claim byId(long id) {
        return byId.get(id);
    }

    /** All main claims owned by a player. */
    public List<Claim> claimsOf(@Nullable UUID owner) {
        if (owner == null) return List.of();
        List<Claim> list = byOwner.get(owner);
        // The view wraps the live copy-on-write list. Callers see later changes, cannot modify the
        // list, and can iterate it while claims change.
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    /** Blocks reserved by a player — the sum of the areas of their main claims. */
    public long usedBlocks(UUID owner) {
        long sum = 0;
        // Only main claims sit in the owner lists, so sub-claims add nothing. Example: main claims
        // of area 100 and 250 give 350.
        for (Claim c : claimsOf(owner)) sum += c.rect().area();
        return sum;
    }

    /** The total number of claims, main claims and sub-claims together. */
    public int claimCount() {
        return byId.size();
    }

    /** Player UUIDs owning at least one claim. */
    public Set<UUID> owners() {
        // A live read-only view. An owner drops out of it once their last main claim is removed or
        // transferred away.
        return Collections.unmodifiableSet(byOwner.keySet());
    }

    /** Number of players owning at least one claim. */
    public int ownerCount() {
        return byOwner.size();
    }

    /**
     * Validates size, overlap and external guards — everything except the block balance.
     *
     * @param self   existing main claim to ignore during overlap checks (for resize); {@code null}
     *               for a new claim
     */
    private Status checkShape(World world, Rect rect, @Nullable Claim self) {
        // Checks run in order and stop at the first failure: world, then size, then overlap, then
        // guards. The status therefore names only the first problem found.
        Settings s = settings.get();
        if (s.isWorldDisabled(world.getName())) return Status.WORLD_DISABLED;
        // Both sides are held to min-width and the area to min-area, separately. With min-width 5
        // and min-area 100, a rect whose sides are both at least 5 still fails if its area is
        // below 100.
        if (rect.width() < s.minWidth() || rect.length() < s.minWidth() || rect.area() < s.minArea())
            return Status.TOO_SMALL;
        if (rect.width() > s.maxWidth() || rect.length() > s.maxWidth()) return Status.TOO_BIG;
        for (Claim other : index.intersecting(world.getUID(), rect)) {
            // Any intersecting claim other than self ends the check. When resizing, the claim's
            // own old area is skipped, so growing over itself is not an overlap.
            if (self == null || other.id() != self.id()) return Status.OVERLAP;
        }
        for (AreaGuard guard : guards) {
            // Guards only see rects that already passed the size and overlap checks.
            if (!guard.allows(world, rect)) return Status.REGION_PROTECTED;
        }
        return Status.OK;
    }

    /**
     * Validates a prospective main claim: size, overlap and the block balance.
     *
     * @param available the blocks the player may still spend on claims
     */
    public Result validate(World world, Rect rect, long available) {
        // self is null because a new claim must not touch any existing claim.
        Status shape = checkShape(world, rect, null);
        // The cost is the full area, computed even on failure so the caller can show what the
        // claim would cost. Example: area 100 with 80 available gives NOT_ENOUGH_BLOCKS with cost
        // 100 and available 80.
        long cost = rect.area();
        if (shape != Status.OK) return new Result(shape, cost, available, null);
        if (cost > available) return new Result(Status.NOT_ENOUGH_BLOCKS, cost, available, null);
        return new Result(Status.OK, cost, available, null);
    }

    /**
     * Validates a prospective sub-claim against its parent — strictly inside, no overlap with
     * its siblings. The block balance is not touched here.
     *
     * @param self the existing sub-claim to ignore during overlap checks (for resize); {@code null}
     *             for a new sub-claim
     */
    public Result validateSubclaim(Claim parent, Rect rect, @Nullable Claim self) {
        // Bounds are compared inclusively, so a sub-claim may share edges with its parent or match
        // it exactly. Cost and available are 0 because sub-claims spend no blocks.
        if (!inside(parent.rect(), rect)) return new Result(Status.OUTSIDE_PARENT, 0, 0, null);
        for (Claim sibling : parent.children()) {
            // Skipping self by id lets a resized sub-claim overlap its own old area.
            if (self != null && sibling.id() == self.id()) continue;
            if (sibling.rect().intersects(rect)) return new Result(Status.OVERLAP, 0, 0, null);
        }
        return new Result(Status.OK, 0, 0, null);
    }

    /**
     * Validates resizing an existing claim. A sub-claim is checked against its parent; a main
     * claim is checked for shape, overlap (its own area is excluded), its sub-claims and the
     * block balance computed from the <em>delta</em> — shrinking is cheaper, growing costs only
     * the difference.
     */
    public Result validateResize(Claim claim, World world, Rect rect, long available) {
        // A claim cannot be moved to another world; that case is reported as WORLD_DISABLED.
        if (!claim.worldId().equals(world.getUID())) return new Result(Status.WORLD_DISABLED, 0, available, null);
        if (claim.isSubclaim()) {
            Claim parent = byId.get(claim.parentId());
            // A sub-claim whose parent is no longer registered cannot be checked against it, so it
            // is rejected as OUTSIDE_PARENT.
            if (parent == null) return new Result(Status.OUTSIDE_PARENT, 0, available, null);
            return validateSubclaim(parent, rect, claim);
        }
        // Example: growing from area 100 to 150 gives delta 50 and needs 50 available. Shrinking
        // to 60 gives delta -40. The delta is returned as the result's cost and can be negative.
        long delta = rect.area() - claim.rect().area();
        Status shape = checkShape(world, rect, claim);
        if (shape != Status.OK) return new Result(shape, delta, available, null);
        // a shrink must not cut off any of the claim's sub-claims
        for (Claim sub : claim.children()) {
            // Uses the same inclusive test as validateSubclaim, so a sub-claim that touches the
            // new edge still fits.
            if (!inside(rect, sub.rect())) return new Result(Status.CUTS_SUBCLAIM, delta, available, null);
        }
        // The delta > 0 guard lets a shrink pass even when the balance is negative. Example: delta
        // -5 against available -10 would otherwise fail.
        if (delta > 0 && delta > available) return new Result(Status.NOT_ENOUGH_BLOCKS, delta, available, null);
        return new Result(Status.OK, delta, available, null);
    }

    private static boolean inside(Rect outer, Rect inner) {
        // Inclusive on all four sides, so an inner rect equal to the outer one counts as inside.
        return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX()
                && inner.minZ() >= outer.minZ() && inner.maxZ() <= outer.maxZ();
    }

    /**
     * Creates a checked main claim and registers it, including storage and the change event.
     * The claim is named {@code "Claim <n>"} right away.
     *
     * @param available blocks the player may still spend on claims
     * @return the result; on {@link Status#OK} with the new {@link Claim}
     */
    public Result create(UUID owner, World world, Rect rect, long available) {
        Result check = validate(world, rect, available);
        if (!check.ok()) return check;
        // The event goes out after validation, so listeners only see creations that would
        // otherwise succeed. It also runs before an id is taken, so a cancelled creation uses up
        // no id.
        if (cancelled(new ClaimCreateEvent(owner, world.getUID(), rect.minX(), rect.minZ(),
                rect.maxX(), rect.maxZ(), null))) {
            return new Result(Status.CANCELLED, check.cost(), available, null);
        }
        // -1 as the parent id marks a main claim, which is what restore tests for. The name is
        // picked before register, so the new claim is not yet in its owner's list while the name
        // is chosen.
        Claim claim = new Claim(nextId++, world.getUID(), rect, owner, System.currentTimeMillis(), Claim.NO_PARENT,
                defaultName(owner));
        // register runs before saveClaim and fire, so listeners reacting to the change already
        // find the claim through every lookup.
        register(claim);
        storage.saveClaim(claim);
        fire(world.getUID());
        return new Result(Status.OK, check.cost(), available, claim);
    }

    // -- admin claims -- Claims without an owner: no block balance. validate() runs with an
    // effectively unlimited balance — the overlap, size and guard checks still apply exactly as
    // for a player's claim.

    /** Creates a checked admin claim (no owner) and registers it. */
    public Result createAdmin(World world, Rect rect) {
        Result check = validate(world, rect, Long.MAX_VALUE / 4);
        if (!check.ok()) return check;
        if (cancelled(new ClaimCreateEvent(null, world.getUID(), rect.minX(), rect.minZ(),
                rect.maxX(), rect.maxZ(), null))) {
            // Admin results report 0 cost and 0 available rather than the balance given to
            // validate.
            return new Result(Status.CANCELLED, 0, 0, null);
        }
        // A null owner makes this an admin claim. register keeps it out of the owner lists, so it
        // never counts toward any player's used blocks.
        Claim claim = new Claim(nextId++, world.getUID(), rect, null, System.currentTimeMillis(), Claim.NO_PARENT,
                adminName());
        register(claim);
        storage.saveClaim(claim);
        fire(world.getUID());
        return new Result(Status.OK, 0, 0, claim);
    }

    /** All admin main claims, ordered by id. */
    public List<Claim> adminClaims() {
        List<Claim> out = new ArrayList<>();
        for (Claim c : byId.values()) {
            // Scans every claim, so the work grows with the server's total claim count.
            if (c.isAdminClaim() && !c.isSubclaim()) out.add(c);
        }
        out.sort(Comparator.comparingLong(Claim::id));
        return out;
    }

    /** Smallest free {@code "Server claim <n>"} name among the admin claims. */
    private String adminName() {
        List<Claim> admin = adminClaims();
        // Starts at the count plus one and climbs. Example: admin claims named "Server claim 1"
        // and "Server claim 3" give n = 3, which is taken, so "Server claim 4" is returned. Case
        // is ignored when comparing.
        int n = admin.size() + 1;
        while (true) {
            String candidate = "Server claim " + n;
            boolean taken = false;
            for (Claim c : admin) {
                if (c.name().equalsIgnoreCase(candidate)) taken = true;
            }
            if (!taken) return candidate;
            n++;
        }
    }

    /**
     * Creates a sub-claim inside {@code parent} and registers it. Sub-claims cost no extra
     * blocks — the parent's area already pays for them. They get the parent's owner and their
     * own name ({@code "Area <n>"}).
     */
    public Result createSubclaim(Claim parent, Rect rect) {
        // Only containment and sibling overlap are checked; world settings and area guards do not
        // apply to sub-claims.
        Result check = validateSubclaim(parent, rect, null);
        if (!check.ok()) return check;
        UUID owner = parent.owner();
        if (cancelled(new ClaimCreateEvent(owner, parent.worldId(), rect.minX(), rect.minZ(),
                rect.maxX(), rect.maxZ(), parent))) {
            return new Result(Status.CANCELLED, 0, 0, null);
        }
        // The name is chosen before the sub-claim joins the children list, so it cannot collide
        // with itself.
        Claim sub = new Claim(nextId++, parent.worldId(), rect, owner, System.currentTimeMillis(),
                parent.id(), nextAreaName(parent));
        // The parent's children list is the only place where location lookups find sub-claims. The
        // id-map entry serves byId, mainOf and banScope.
        parent.children().add(sub);
        byId.put(sub.id(), sub);
        storage.saveClaim(sub);
        fire(parent.worldId());
        return new Result(Status.OK, 0, 0, sub);
    }

    /**
     * Resizes a claim (main claim or sub-claim). The claim keeps its id; the resized copy
     * replaces the old one in the caches and in storage.
     */
    public Result resize(Claim claim, World world, Rect rect, long available) {
        // For a sub-claim the check's cost is 0; for a main claim it is the area delta.
        Result check = validateResize(claim, world, rect, available);
        if (!check.ok()) return check;
        // The event receives the old, still unchanged claim together with the new bounds.
        if (cancelled(new ClaimResizeEvent(claim, rect.minX(), rect.minZ(), rect.maxX(), rect.maxZ()))) {
            return new Result(Status.CANCELLED, check.cost(), available, null);
        }
        // withRect yields a new instance with the same id, and every view holding the old instance
        // is pointed at it below.
        Claim updated = claim.withRect(rect);
        byId.put(updated.id(), updated);
        if (claim.isSubclaim()) {
            Claim parent = byId.get(claim.parentId());
            // A sub-claim is swapped by id inside its parent's children; its rect never reached
            // the index.
            if (parent != null) parent.children().replaceAll(c -> c.id() == updated.id() ? updated : c);
        } else {
            // The old index entry is removed first, so the main claim is not found at both its old
            // and its new area.
            index.remove(claim);
            index.add(updated);
            if (updated.owner() != null) {
                List<Claim> list = byOwner.get(updated.owner());
                // Updating the owner list keeps usedBlocks in step with the new area.
                if (list != null) list.replaceAll(c -> c.id() == updated.id() ? updated : c);
            }
        }
        // the sub-claims now belong to the resized copy
        claim.children().clear();
        storage.saveClaim(updated);
        fire(world.getUID());
        // Returns the new instance; the claim passed in should not be used afterwards.
        return new Result(Status.OK, check.cost(), available, updated);
    }

    /**
     * Removes a claim — together with all of its sub-claims, if it is a main claim. A
     * {@link ClaimDeleteEvent} goes out beforehand; if a listener cancels it, nothing changes and
     * the result is {@code false}.
     *
     * <p>When {@code reason} is {@code ADMIN} or {@code EXPIRED} and {@code admin-recycle-days}
     * is active, the claim's area and state are stored in the recycle bin beforehand — otherwise
     * it is gone for good.
     *
     * @return {@code true} if the claim was removed or was already gone
     */
    public boolean remove(Claim claim, ClaimDeleteEvent.Reason reason) {
        // Removing an unknown or already removed claim counts as success, and no event is fired.
        if (!byId.containsKey(claim.id())) return true;
        if (cancelled(new ClaimDeleteEvent(claim, reason))) return false;
        // The bin snapshot is taken before anything is detached, so it still includes the
        // sub-claims and the trust state.
        if ((reason == ClaimDeleteEvent.Reason.ADMIN || reason == ClaimDeleteEvent.Reason.EXPIRED)
                && settings.get().adminRecycleDays() > 0) {
            long maxId = claim.id();
            // maxId records the highest id in the group. Example: claim 10 with sub-claims 11 and
            // 15 stores 15.
            for (Claim sub : claim.children()) maxId = Math.max(maxId, sub.id());
            storage.binClaim(new DeletedClaim(
                    claim.id(), System.currentTimeMillis(), reason.name(), claim.owner(),
                    claim.name(), claim.worldId(), claim.parentId(), maxId, ClaimSnapshot.toJson(claim)));
        }
        // Only the claim's own id leaves the map here, so a sub-claim's parent lookup just below
        // still succeeds.
        byId.remove(claim.id());
        if (claim.isSubclaim()) {
            Claim parent = byId.get(claim.parentId());
            if (parent != null) parent.children().removeIf(c -> c.id() == claim.id());
        } else {
            index.remove(claim);
            // Sub-claims leave the id map together with their parent, since nothing would reach
            // them once the parent has left the index.
            for (Claim sub : claim.children()) byId.remove(sub.id());
            claim.children().clear();
            if (claim.owner() != null) {
                List<Claim> list = byOwner.get(claim.owner());
                if (list != null) {
                    list.removeIf(c -> c.id() == claim.id());
                    // An empty owner list is dropped, so owners and ownerCount only count players
                    // who still hold a claim.
                    if (list.isEmpty()) byOwner.remove(claim.owner());
                }
            }
        }
        storage.deleteClaim(claim.id());
        // Fires for the claim's own world, for sub-claims as well as main claims.
        fire(claim.worldId());
        return true;
    }

    // ---- recycle bin restore ----------------------------------------------------------------

    /** Result of {@link #restore}. */
    public enum RestoreStatus {
        /** Restored — the live claim ({@link RestoreResult#claim()}) is back in the world. */
        OK,
        /** A claim with this id is already alive again — there is nothing to restore. */
        EXISTS,
        /** The area is now occupied by a live claim ({@link RestoreResult#conflict()}). */
        OVERLAP,
        /** A sub-claim whose parent claim is gone or is itself a sub-claim. */
        NO_PARENT,
        /** The parent claim has shrunk or moved since — the sub-claim no longer fits inside. */
        OUTSIDE_PARENT,
        /** The stored data could not be read back. */
        BROKEN
    }

    /** Result of {@link #restore}: the status plus — where useful — the live claim and the cause. */
    public record RestoreResult(RestoreStatus status, @Nullable Claim claim, @Nullable Claim conflict) {
        @Nullable
        public Claim claim() {
            return claim;
        }

        @Nullable
        public Claim conflict() {
            return conflict;
        }
    }

    /**
     * Brings a recycle-bin claim back — same id (new ids are assigned if one of its ids is taken
     * in the meantime), area, owner, trust, sub-claims and name (made unique among the owner's
     * claims). A restored sub-claim takes its parent's owner. Fails on areas now occupied,
     * missing or moved parents and broken data.
     */
    public RestoreResult restore(DeletedClaim row) {
        ClaimSnapshot snap = null;
        // Any runtime failure while parsing becomes BROKEN instead of propagating.
        try { snap = ClaimSnapshot.fromJson(row.data()); } catch (RuntimeException e) { snap = null; }
        if (snap == null) return new RestoreResult(RestoreStatus.BROKEN, null, null);
        // already alive again?
        Claim existing = byId.get(snap.id());
        // The live claim is returned as the conflict, so the caller can point to it.
        if (existing != null) return new RestoreResult(RestoreStatus.EXISTS, null, existing);
        // any id of the snapshot taken by a live claim? then new ids are assigned
        boolean reassign = false;
        for (long id : snap.ids()) {
            // A single taken id is enough to reassign all of the snapshot's ids, which snap.build
            // then draws from the shared counter.
            if (byId.containsKey(id)) reassign = true;
        }
        Rect rect = snap.rect();
        UUID world = snap.worldId();
        Claim restored;
        if (snap.parent() == Claim.NO_PARENT) {
            // Only the first intersecting claim is reported. Restoring a main claim checks
            // overlap, but not size limits, world settings or guards.
            for (Claim other : intersecting(world, rect)) {
                return new RestoreResult(RestoreStatus.OVERLAP, null, other);
            }
            Claim built = snap.build(snap.id(), Claim.NO_PARENT, snap.name(), () -> nextId++, reassign);
            // Only owned claims get a unique name; admin claims keep the stored name.
            if (built.owner() != null) built.setName(uniqueName(built.owner(), built.name()));
            register(built);
            for (Claim sub : built.children()) {
                byId.put(sub.id(), sub);
            }
            storage.saveClaim(built);
            // The main claim and each of its sub-claims are written separately.
            for (Claim sub : built.children()) storage.saveClaim(sub);
            restored = built;
        } else {
            Claim parent = byId.get(snap.parent());
            // A parent that is itself a sub-claim is rejected too, so sub-claims never nest.
            if (parent == null || parent.isSubclaim()) {
                return new RestoreResult(RestoreStatus.NO_PARENT, null, null);
            }
            // Uses the same inclusive containment test as for new sub-claims.
            if (!inside(parent.rect(), rect)) {
                return new RestoreResult(RestoreStatus.OUTSIDE_PARENT, null, parent);
            }
            for (Claim sibling : parent.children()) {
                if (sibling.rect().intersects(rect)) {
                    return new RestoreResult(RestoreStatus.OVERLAP, null, sibling);
                }
            }
            // A sub-claim keeps its stored ids; the EXISTS check above already showed that its own
            // id is free.
            Claim built = snap.build(snap.id(), parent.id(), snap.name(), () -> nextId++, false);
            // a sub-claim always carries its parent's owner
            if (parent.owner() != null && !parent.owner().equals(built.owner())) {
                // Under an admin parent, whose owner is null, the sub-claim keeps its stored
                // owner.
                built = built.withOwner(parent.owner(), built.name());
            }
            parent.children().add(built);
            byId.put(built.id(), built);
            storage.saveClaim(built);
            restored = built;
        }
        // The bin row is removed only after the claim is back in memory and in storage. Every
        // failure path above returns earlier and leaves the row in the bin.
        storage.removeDeleted(row.id());
        fire(world);
        return new RestoreResult(RestoreStatus.OK, restored, null);
    }

    /** Smallest free {@code "Claim <n>"} name among the owner's existing claims. */
    private String defaultName(UUID owner) {
        List<Claim> mine = claimsOf(owner);
        // Example: an owner with "Claim 1" and "Claim 2" starts at 3. If another claim was renamed
        // to "claim 3", the lower-case comparison treats that as taken and "Claim 4" comes back.
        int n = mine.size() + 1;
        while (true) {
            String candidate = "Claim " + n;
            boolean taken = false;
            for (Claim c : mine) {
                if (c.name().toLowerCase(Locale.ROOT)
                        .equals(candidate.toLowerCase(Locale.ROOT))) {
                    taken = true;
                    break;
                }
            }
            if (!taken) return candidate;
            n++;
        }
    }

    /**
     * A free claim name for the owner: {@code wanted}, extended by " 2", " 3", … (shortened to
     * fit {@link #NAME_MAX}) while that name is already taken among the owner's claims.
     */
    private String uniqueName(UUID owner, String wanted) {
        String name = wanted;
        int n = 2;
        while (true) {
            boolean taken = false;
            for (Claim c : claimsOf(owner)) {
                if (c.name().equalsIgnoreCase(name)) { taken = true; break; }
            }
            if (!taken) return name;
            String suffix = " " + n;
            // Each try appends to the original wanted, not to the previous attempt, and shortens
            // wanted so the result stays within NAME_MAX. Example: a taken 32-character name
            // becomes its first 30 characters plus " 2".
            name = (wanted.length() + suffix.length() > NAME_MAX
                    ? wanted.substring(0, NAME_MAX - suffix.length()) : wanted) + suffix;
            n++;
        }
    }

    // ----- claim import ---------------------------------------------------------------------

    /**
     * Inserts a claim read from an existing database with its trust entries and sub-claims
     * directly into storage and cache. Unlike {@link #create}, no {@code ClaimCreateEvent} is
     * fired. Sub-claims outside the claim or overlapping an earlier one are skipped and counted
     * in {@code skippedSubclaims[0]}.
     *
     * @return the inserted claim, or {@code null} if the area overlaps a claim that already exists
     */
    @Nullable
    public Claim importClaim(UUID worldId, Rect rect, @Nullable UUID owner,
                             Map<UUID, TrustLevel> trust, List<Map.Entry<Rect, Map<UUID, TrustLevel>>> subclaims,
                             int[] skippedSubclaims) {
        // Only main claims are tested, through the index; size, world settings and guards are not
        // checked. No id is used up when the area is taken.
        if (!intersecting(worldId, rect).isEmpty()) return null;
        // The name is picked before register, so the imported claim does not compete with its own
        // name.
        String name = owner == null ? adminName() : defaultName(owner);
        Claim claim = new Claim(nextId++, worldId, rect, owner, System.currentTimeMillis(), Claim.NO_PARENT, name);
        // the owner is never trusted explicitly
        trust.forEach((id, level) -> { if (!id.equals(owner)) claim.setTrust(id, level); });
        for (Map.Entry<Rect, Map<UUID, TrustLevel>> sub : subclaims) {
            Rect r = sub.getKey();
            boolean ok = inside(rect, r);
            for (Claim other : claim.children()) {
                // Each accepted sub-claim is compared with those accepted before it, so when two
                // overlap, the one earlier in the list is kept.
                if (other.rect().intersects(r)) ok = false; // subclaims must not overlap either
            }
            if (!ok) {
                // The counter lives in a caller-owned array so that the skip count can leave the
                // method alongside the returned claim.
                skippedSubclaims[0]++;
                continue;
            }
            // Sub-claim names follow from the children added so far, giving "Area 1", "Area 2" and
            // so on in list order.
            Claim child = new Claim(nextId++, worldId, r, owner, System.currentTimeMillis(), claim.id(), nextAreaName(claim));
            // With a null owner, id.equals(null) is always false, so every entry is kept.
            sub.getValue().forEach((id, level) -> { if (!id.equals(owner)) child.setTrust(id, level); });
            claim.children().add(child);
        }
        // register only covers the main claim, so the children are added to the id map by hand
        // afterwards.
        register(claim);
        for (Claim child : claim.children()) byId.put(child.id(), child);
        storage.saveClaim(claim);
        for (Claim child : claim.children()) storage.saveClaim(child);
        fire(worldId);
        return claim;
    }

    /**
     * Grants trust to a player at build level on a claim or sub-claim and persists it — the
     * event may cancel. Overwrites an existing entry (see {@link Claim#setTrust}); re-granting
     * the same level is a no-op.
     *
     * @return {@code null} on success
     */
    @Nullable
    public TrustResult trust(Claim claim, UUID player) {
        return trust(claim, player, TrustLevel.BUILD);
    }

    /** @see #trust(Claim, UUID) */
    @Nullable
    public TrustResult trust(Claim claim, UUID player, TrustLevel level) {
        // An equal level returns early with no event and no write. Any other level, whether higher
        // or lower, goes through the event.
        if (claim.trustLevel(player) == level) return TrustResult.UNCHANGED;
        if (cancelled(new ClaimTrustEvent(claim, player, true, level))) return TrustResult.CANCELLED;
        claim.setTrust(player, level);
        // A null return means success; the enum values only explain why nothing changed.
        storage.addTrust(claim.id(), player, level);
        return null;
    }

    /**
     * Removes a player's trust from a claim or sub-claim and persists that — the event may cancel.
     *
     * @return {@code null} on success
     */
    @Nullable
    public TrustResult untrust(Claim claim, UUID player) {
        // The old level is captured first so the event reports what is being taken away.
        TrustLevel old = claim.trustLevel(player);
        if (old == null) return TrustResult.UNCHANGED;
        if (cancelled(new ClaimTrustEvent(claim, player, false, old))) return TrustResult.CANCELLED;
        claim.removeTrusted(player);
        storage.removeTrust(claim.id(), player);
        return null;
    }

    /** Outcome of {@link #trust}/{@link #untrust} when the event was cancelled or nothing changed. */
    public enum TrustResult {
        /** State already as requested — no event, no storage work. */
        UNCHANGED,
        /** Cancelled by another plugin through a trust event. */
        CANCELLED
    }

    /** Outcome of {@link #ban} / {@link #unban}. */
    public enum BanResult {
        /**
         * Returned by both ban and unban when the change was applied.
         */
        OK,
        /** The player is already banned on this claim group. */
        ALREADY,
        /**
         * Returned by unban when the player has no ban on the group, or when the group's main
         * claim cannot be found.
         */
        NOT_BANNED,
        /** The owner cannot be banned from their own claim. */
        OWNER,
        /** Per-claim ban limit reached. */
        LIMIT,
        /** Blocked by a {@code ClaimBanEvent}. */
        CANCELLED
    }

    // ---- player bans ------------------------------------------------------------------------

    /**
     * The claim a ban fact is stored on — the main claim for a sub-claim (bans are valid over
     * the whole main claim area), the claim itself otherwise.
     */
    @Nullable
    public Claim banScope(@Nullable Claim claim) {
        if (claim == null) return null;
        return claim.isSubclaim() ? byId.get(claim.parentId()) : claim;
    }

    /** Whether the player is banned from the given claim ({@linkplain #banScope as part of its group}). */
    public boolean isBanned(@Nullable Claim claim, UUID player) {
        Claim main = banScope(claim);
        return main != null && main.isBanned(player);
    }

    /**
     * Bans a player from a claim group — {@code maxPerClaim} caps the bans per claim.
     * Cancellable, persisted — and it strips the player's trust on the main claim and all of its
     * sub-claims.
     */
    public BanResult ban(Claim claim, UUID player, int maxPerClaim) {
        Claim main = banScope(claim);
        // banScope returns null only for a null claim or for a sub-claim whose parent is gone;
        // both cases are reported as CANCELLED.
        if (main == null) return BanResult.CANCELLED;
        if (main.isOwner(player)) return BanResult.OWNER;
        if (main.isBanned(player)) return BanResult.ALREADY;
        // Checks run in this order: owner, already banned, limit, event. Example: with maxPerClaim
        // 10 and ten bans stored, the eleventh ban gives LIMIT; a limit of 0 refuses every ban.
        if (main.bans().size() >= maxPerClaim) return BanResult.LIMIT;
        if (cancelled(new ClaimBanEvent(main, player, true))) return BanResult.CANCELLED;
        long now = System.currentTimeMillis();
        // The same timestamp goes to memory and to storage, so both agree.
        main.addBan(player, now);
        storage.addBan(main.id(), player, now);
        // a ban implies losing all trust — on the claim and its sub-claims, storage follows
        if (main.removeTrusted(player)) storage.removeTrust(main.id(), player);
        for (Claim sub : main.children()) {
            if (sub.removeTrusted(player)) storage.removeTrust(sub.id(), player);
        }
        return BanResult.OK;
    }

    /** Removes a player's ban from a claim group, persists it. Cancellable. */
    public BanResult unban(Claim claim, UUID player) {
        Claim main = banScope(claim);
        if (main == null || !main.isBanned(player)) return BanResult.NOT_BANNED;
        if (cancelled(new ClaimBanEvent(main, player, false))) return BanResult.CANCELLED;
        main.removeBan(player);
        storage.removeBan(main.id(), player);
        return BanResult.OK;
    }

    /** The total number of claim bans on the server. */
    public int banCount() {
        int n = 0;
        // Counts bans on every claim in the id map, although ban and unban only ever write to main
        // claims through banScope.
        for (Claim c : byId.values()) n += c.bans().size();
        return n;
    }

    /** Outcome of {@link #transfer}. {@code OK} = transferred. */
    public enum TransferResult { OK, SAME_OWNER, NOT_ENOUGH_BLOCKS, CANCELLED }

    /**
     * Hands over ownership to another player, or removes it ({@code newOwner == null} makes the claim
     * an admin claim). A new owner needs at least the claim's area in free blocks, otherwise
     * {@link TransferResult#NOT_ENOUGH_BLOCKS} is returned. Only main claims can be handed over
     * (a sub-claim gives {@link TransferResult#CANCELLED}); the sub-claims follow the main claim.
     * Existing trust and ban entries of the new owner on the claim, and trust on its sub-claims,
     * are removed from storage.
     */
    public TransferResult transfer(Claim claim, @Nullable UUID newOwner, long newOwnerAvailable) {
        // Checks run in this order: sub-claim, same owner, balance, event. Only a change of owner
        // that passes all of them touches any view.
        if (claim.isSubclaim()) return TransferResult.CANCELLED;
        UUID oldOwner = claim.owner();
        if (Objects.equals(newOwner, oldOwner)) return TransferResult.SAME_OWNER;
        // Handing a claim to nobody needs no balance. The check compares the full area, not a
        // delta.
        if (newOwner != null && claim.area() > newOwnerAvailable) return TransferResult.NOT_ENOUGH_BLOCKS;
        if (cancelled(new ClaimTransferEvent(claim, oldOwner, newOwner))) return TransferResult.CANCELLED;

        // trust and bans of the new owner become obsolete and are dissolved
        boolean wasTrusted = newOwner != null && claim.isTrusted(newOwner);
        // Both flags are read from the old instance before withOwner, because they decide which
        // storage rows are deleted afterwards.
        boolean wasBanned = newOwner != null && claim.isBanned(newOwner);
        // uniqueName runs against the target's list, which does not yet contain this claim, so
        // only the target's other claims can force a suffix. An admin handover keeps the name.
        Claim updated = claim.withOwner(newOwner,
                // a new name on the handover, if the name is already taken by one of the
                // target's own claims
                newOwner == null ? claim.name() : uniqueName(newOwner, claim.name()));
        // The index entry is swapped so that location lookups return the new owner's instance.
        index.remove(claim);
        index.add(updated);
        byId.put(updated.id(), updated);
        // Each sub-claim is put again under its id, so the id map holds the objects found in the
        // updated claim's children.
        for (Claim sub : updated.children()) byId.put(sub.id(), sub);
        if (oldOwner != null) {
            List<Claim> oldList = byOwner.get(oldOwner);
            if (oldList != null) {
                oldList.removeIf(c -> c.id() == claim.id());
                // The old owner's list is dropped once it is empty, as in remove.
                if (oldList.isEmpty()) byOwner.remove(oldOwner);
            }
        }
        if (newOwner != null) byOwner.computeIfAbsent(newOwner, k -> new CopyOnWriteArrayList<>()).add(updated);
        // the sub-claims now belong to the updated copy
        claim.children().clear();
        storage.saveClaim(updated);
        // The trust and ban rows are deleted after the claim has been saved under its new owner.
        if (wasTrusted) storage.removeTrust(updated.id(), newOwner);
        if (wasBanned) storage.removeBan(updated.id(), newOwner);
        for (Claim sub : updated.children()) {
            storage.saveClaim(sub);
            // Each sub-claim is saved again and loses any stored trust row for the new owner.
            if (newOwner != null) storage.removeTrust(sub.id(), newOwner); // owner entry replaces trust
        }
        fire(updated.worldId());
        return TransferResult.OK;
    }

    /** Outcome of {@link #rename}. */
    public enum NameResult { OK, INVALID, TAKEN }

    /**
     * Renames a claim. Allowed characters: Unicode letters and digits, space, {@code _}, {@code -}, {@code '}
     * ("Farm #3" isn't possible, "Café-Garten" is), 1 to {@link #NAME_MAX} characters after stripping.
     * A main claim's name must also be unique among its owner's claims.
     */
    public NameResult rename(Claim claim, String rawName) {
        // Stripping runs first, so the length and character tests apply to the trimmed text; "
        // Farm  " becomes "Farm".
        String name = rawName.strip();
        if (!validName(name)) return NameResult.INVALID;
        // main claims of the same owner have unique names (case-insensitive)
        if (!claim.isSubclaim() && claim.owner() != null) {
            for (Claim other : claimsOf(claim.owner())) {
                if (other.id() != claim.id() && other.name().equalsIgnoreCase(name)) return NameResult.TAKEN;
            }
        }
        claim.setName(name);
        storage.saveClaim(claim);
        return NameResult.OK;
    }

    /** Sets or clears a claim option ({@link ClaimOption}) and persists the option mask. */
    public void setOption(Claim claim, ClaimOption option, boolean blocked) {
        int bits = claim.options();
        // A set bit means blocked; the other bits of the mask are left unchanged.
        claim.setOptions(blocked ? bits | option.bit() : bits & ~option.bit());
        storage.saveClaimOptions(claim);
    }

    /**
     * The per-sub-claim option state ({@link #setSubOption}): inherit the main claim's state, or
     * override it as allowed or blocked.
     */
    public enum SubOption { INHERIT, ALLOWED, BLOCKED }

    /**
     * Sets the per-sub-claim state for one {@link ClaimOption} in the mask
     * ({@link Claim#options()}): the option's bit shifted left by 16 marks an override, the bit
     * itself the blocked state. {@code INHERIT} clears the override — the main claim's state
     * applies again; {@code ALLOWED}/{@code BLOCKED} pin the sub-claim.
     */
    public void setSubOption(Claim sub, ClaimOption option, SubOption state) {
        int bit = option.bit();
        // Both the value bit and the override bit are cleared first, so each state is set from a
        // clean slate. Example: for an option bit 0x4 the override bit is 0x40000; BLOCKED sets
        // both, ALLOWED sets only 0x40000, and INHERIT sets neither. The two halves stay apart
        // while option bits lie in the low 16 bits.
        int bits = sub.options() & ~bit & ~(bit << 16);
        if (state != SubOption.INHERIT) bits |= bit << 16;
        if (state == SubOption.BLOCKED) bits |= bit;
        sub.setOptions(bits);
        storage.saveClaimOptions(sub);
    }

    /** Sets or clears a claim's home position ({@link Claim.Home}). */
    public void setHome(Claim claim, @Nullable Claim.Home home) {
        claim.setHome(home);
        // The whole claim row is saved, not only the home.
        storage.saveClaim(claim);
    }

    /** All sub-claims, across worlds, where the player is trusted but not the owner. */
    public List<Claim> subclaimsTrusting(UUID player) {
        List<Claim> out = new ArrayList<>();
        // Scans every claim in the id map across all worlds. The order follows the map and is not
        // sorted.
        for (Claim c : byId.values()) {
            if (c.isSubclaim() && !c.isOwner(player) && c.isTrusted(player)) out.add(c);
        }
        return out;
    }

    /** Claims the player may teleport to — their own main claims, plus trusted main claims if requested. */
    public List<Claim> teleportTargets(UUID player, boolean includeTrusted) {
        // Builds a new mutable list: the owner's own main claims first, then trusted main claims
        // in id-map order.
        List<Claim> out = new ArrayList<>(claimsOf(player));
        if (includeTrusted) {
            for (Claim c : byId.values()) {
                if (!c.isSubclaim() && !c.isOwner(player) && c.isTrusted(player)) out.add(c);
            }
        }
        return out;
    }

    /** Whether the name has 1 to {@link #NAME_MAX} letters, digits, spaces, {@code _}, {@code -} or {@code '}. */
    public static boolean validName(String name) {
        // The length is counted in chars, which matches the limit that uniqueName shortens to.
        if (name.isEmpty() || name.length() > NAME_MAX) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetterOrDigit tests each char, so accented letters such as "é" pass
            // while "#" fails.
            if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_' && c != '-' && c != '\'') return false;
        }
        return true;
    }

    /** Smallest free {@code "Area <n>"} name among the parent's already existing sub-claims. */
    private static String nextAreaName(Claim parent) {
        // Example: children named "Area 1" and "Area 2" start the search at 3. With "Area 1" and
        // "Area 3", n = 3 is taken and "Area 4" is returned.
        int n = parent.children().size() + 1;
        while (true) {
            String candidate = "Area " + n;
            boolean taken = false;
            for (Claim c : parent.children()) {
                if (c.name().equalsIgnoreCase(candidate)) { taken = true; break; }
            }
            if (!taken) return candidate;
            n++;
        }
    }

    /** Fires the event and returns whether a listener cancelled it. */
    private static boolean cancelled(ClaimEvent event) {
        // callEvent runs every registered handler before isCancelled is read, so the state left
        // after all handlers decides.
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private void register(Claim c) {
        // Only main claims are passed here; callers add sub-claims to the id map themselves.
        byId.put(c.id(), c);
        index.add(c);
        if (c.owner() != null) {
            // Owner lists are created on first use as copy-on-write lists, which is what claimsOf
            // wraps and hands out.
            byOwner.computeIfAbsent(c.owner(), k -> new CopyOnWriteArrayList<>()).add(c);
        }
    }

    private void fire(UUID worldId) {
        // Runs on the calling thread after the storage writes, so listeners see the finished
        // state.
        for (Listener l : listeners) l.onClaimsChanged(worldId);
    }
}
