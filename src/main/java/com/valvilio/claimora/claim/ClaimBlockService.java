/*
 * Keeps each player's claim-block balance as a PlayerData record, where total is starting blocks
 * plus earned, admin bonus and bought, and available is total minus the blocks their claims use.
 * preload warms a record off-thread, and onJoin adopts it (or loads it while blocking) into the
 * online cache. onQuit and sweep save and evict records, and accrue adds earned blocks on a timer.
 * Every write goes through save, which skips players in readOnly; that set fills whenever a load
 * fails and empties on join, on a modify's successful load, on quit or in sweep, so a zeroed guess
 * is never persisted.
 */
package com.valvilio.claimora.claim;

import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.PlayerData;
import com.valvilio.claimora.storage.Storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Tracks each player's claim-block balance.
 *
 * <p>Online players' balances live in an in-memory cache, so renderers read them with no I/O.
 * Persistence saves a {@link PlayerData#snapshot()} so the storage layer never touches a record that is
 * still being changed. {@link #preload} warms a balance before its player finishes joining.
 *
 * <h3>Accrual</h3>
 * A player only earns blocks while their block position changes between accrual runs — standing
 * still doesn't count (see {@link #accrue()}).
 */
public final class ClaimBlockService {
    /** How often accrual runs (5 min). */
    public static final long ACCRUAL_PERIOD_TICKS = 6000L;

    /**
     * Preloaded rows older than this are discarded by sweep(), so rows whose login never happened
     * don't stay in the map.
     */
    private static final long PRELOAD_TTL_MS = 60_000L;

    /** How long a blocking storage load may take. */
    private static final long LOAD_TIMEOUT_MS = 5_000L;

    /**
     * A balance warmed by {@link #preload} before its player finishes joining. The timestamp lets
     * sweep() reap rows whose login never happened. {@code loaded} is false when the warm-up load
     * failed and the record is a zeroed guess — the player still joins, but their record stays
     * read-only until a modify() loads their real values, because saving the guess would
     * overwrite their real balance.
     */
    private record Preloaded(PlayerData data, boolean loaded, long at) {}

    private final Plugin plugin;
    private final ClaimManager claims;
    private final Storage storage;
    /**
     * Every calculation calls settings.get(), so each read sees whatever Settings the supplier
     * currently returns.
     */
    private final Supplier<Settings> settings;

    /** Cached balances of online players. */
    private final Map<UUID, PlayerData> online = new ConcurrentHashMap<>();

    /** Players whose balance is a zeroed guess and must not be saved (see Preloaded#loaded). */
    private final Set<UUID> readOnly = ConcurrentHashMap.newKeySet();

    /** Balances loaded by {@link #preload} before their player finishes joining. */
    private final Map<UUID, Preloaded> preloaded = new ConcurrentHashMap<>();

    // Accrual state (main-thread only).
    private final Map<UUID, Long> lastBlockPos = new HashMap<>();
    /**
     * Holds the part of a block each player has earned but not yet been granted. It always stays
     * in [0, 1), so shares smaller than one block add up across runs.
     */
    private final Map<UUID, Double> fractional = new HashMap<>();

    public ClaimBlockService(Plugin plugin, ClaimManager claims, Storage storage, Supplier<Settings> settings) {
        this.plugin = plugin;
        this.claims = claims;
        this.storage = storage;
        this.settings = settings;
    }

    /** Resolve the record for a player, loading it from storage when it isn't cached. */
    public PlayerData data(UUID uuid) {
        // A cache hit returns the live record, so callers change the same object that later saves
        // write out.
        PlayerData d = online.get(uuid);
        if (d == null) {
            // Not cached: load it, and cache it only if the player is online.
            d = loadNow(uuid);
            // Offline players' records are returned but not cached, so the map holds only online
            // players; a failed load still puts them in readOnly through loadNow.
            if (Bukkit.getPlayer(uuid) != null) {
                online.put(uuid, d);
            }
        }
        return d;
    }

    public long total(UUID uuid) {
        return total(data(uuid));
    }

    public long total(PlayerData d) {
        // Example: startingBlocks 100, earned 40, adminBonus -20 and bought 30 give 150.
        // adminBonus can be negative because setTotal derives it by subtraction.
        return settings.get().startingBlocks() + d.earned() + d.adminBonus() + d.bought();
    }

    public long used(UUID uuid) {
        return claims.usedBlocks(uuid);
    }

    public long available(UUID uuid) {
        // Nothing clamps this, so it goes negative when claims use more blocks than the total.
        return total(uuid) - used(uuid);
    }

    /**
     * Non-blocking read for renderers (scoreboard). Players without a cached balance read empty
     * rather than blocking on storage.
     */
    public OptionalLong cachedAvailable(UUID uuid) {
        PlayerData d = online.get(uuid);
        // Reads only the online map, so a player not yet joined or already swept reads empty
        // instead of triggering loadNow the way data() would.
        return d == null ? OptionalLong.empty() : OptionalLong.of(available(d));
    }

    public OptionalLong cachedTotal(UUID uuid) {
        PlayerData d = online.get(uuid);
        return d == null ? OptionalLong.empty() : OptionalLong.of(total(d));
    }

    public long available(PlayerData d) {
        return total(d) - used(d.uuid());
    }

    /** {@link #modify(UUID, Consumer, Consumer, Consumer)} with no failure handling. */
    public void modify(UUID uuid, Consumer<PlayerData> change, Consumer<PlayerData> done) {
        // Apart from the SEVERE log written by the four-argument form, a failed load is dropped
        // here.
        modify(uuid, change, done, error -> {});
    }

    /**
     * Mutate a player's balance and persist it. A cached balance is modified and saved straight away;
     * otherwise, or when the cached one is a read-only guess, the record is loaded asynchronously and
     * the mutation, its save and {@code done} run back on the main thread.
     *
     * <p>A failed load aborts the mutation rather than applying it to a zeroed guess; {@code failed}
     * is told about the error.
     */
    public void modify(UUID uuid, Consumer<PlayerData> change, Consumer<PlayerData> done, Consumer<Throwable> failed) {
        // The cached path runs on the caller's thread, and done has run before modify returns.
        PlayerData cached = online.get(uuid);
        if (cached != null && !readOnly.contains(uuid)) {
            applyAndSave(cached, change, done);
            return;
        }
        // whenComplete may fire on a storage thread, so the whole result is passed to runTask and
        // all cache and record work happens on the main thread.
        storage.loadPlayer(uuid).whenComplete((result, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) {
                plugin.getLogger().log(Level.SEVERE, "Could not load claim blocks for " + uuid, error);
                failed.accept(error);
                return;
            }
            // The target may have come online while we loaded — mutate their cached record if so,
            // unless it is a read-only guess.
            PlayerData nowOnline = readOnly.contains(uuid) ? null : online.get(uuid);
            // Rechecking after the load means a player who joined meanwhile gets the change on
            // their cached record, not on a separate loaded copy. A missing row means a new
            // player, who starts from a fresh zeroed record.
            PlayerData target = nowOnline != null ? nowOnline
                    : result.orElseGet(() -> new PlayerData(uuid, 0, 0, System.currentTimeMillis()));
            // The loaded record replaces an online player's guess in the cache.
            online.computeIfPresent(uuid, (id, old) -> target);
            applyAndSave(target, change, done);
        }));
    }

    private void applyAndSave(PlayerData d, Consumer<PlayerData> change, Consumer<PlayerData> done) {
        change.accept(d);
        // The new values are authoritative, so the balance is no longer a guess.
        readOnly.remove(d.uuid());
        save(d);
        done.accept(d);
    }

    /**
     * Mutate a player's balance and persist it, with nothing to do afterwards. A failed load leaves
     * the record as it was.
     */
    public void update(UUID uuid, Consumer<PlayerData> change) {
        PlayerData cached = online.get(uuid);
        // This path leaves readOnly as it is, so for a player whose load failed the change stays
        // in memory and save skips it; modify loads the real record instead.
        if (cached != null) {
            change.accept(cached);
            save(cached);
            return;
        }
        modify(uuid, change, d -> {});
    }

    /** The cached balance for a player, or null. */
    public PlayerData cached(UUID uuid) {
        return online.get(uuid);
    }

    /** Add to the admin bonus. */
    public void give(PlayerData d, long amount) {
        // Changes the record only; run it inside modify or update for the new value to be
        // persisted. A negative amount lowers the bonus.
        d.setAdminBonus(d.adminBonus() + amount);
    }

    /** Set grand total by adjusting the admin bonus to fill the gap. */
    public void setTotal(PlayerData d, long totalBlocks) {
        // Example: startingBlocks 100, earned 40, bought 30 and a target of 500 give adminBonus
        // 330, so total() returns exactly 500. A target below the other terms makes the bonus
        // negative.
        d.setAdminBonus(totalBlocks - settings.get().startingBlocks() - d.earned() - d.bought());
    }

    /** Set the AVAILABLE (unallocated) balance by adjusting the grand total by the claimed amount. */
    public void setAvailable(PlayerData d, long availableBlocks) {
        // Example: with 60 blocks in claims, asking for 200 available sets the total to 260.
        setTotal(d, availableBlocks + used(d.uuid()));
    }

    /**
     * Warm up a balance from an async thread before its player joins, so onJoin can usually adopt it
     * instead of loading. Blocks the calling thread up to the load timeout.
     */
    public void preload(UUID uuid) {
        try {
            // A timeout, an interruption or a failed future all end up in the catch below.
            Optional<PlayerData> row = storage.loadPlayer(uuid).get(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            PlayerData d = row.orElseGet(() -> new PlayerData(uuid, 0, 0, System.currentTimeMillis()));
            // loaded is true even for a missing row, since that means a new player rather than a
            // failed read.
            preloaded.put(uuid, new Preloaded(d, true, System.currentTimeMillis()));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not load claim blocks for " + uuid + "; their balance is read-only this session.", e);
            // A zeroed guess stands in so the player still joins; it is marked read-only on join.
            preloaded.put(uuid, new Preloaded(new PlayerData(uuid, 0, 0, System.currentTimeMillis()), false,
                    System.currentTimeMillis()));
        }
    }

    // ---------------- lifecycle ----------------

    /** On join: load (or adopt the preloaded) balance, then cache + save. */
    public void onJoin(Player player) {
        UUID id = player.getUniqueId();
        // A flag left by an earlier failed lookup goes; a failed load below sets it again.
        readOnly.remove(id);
        // remove rather than get, so a preloaded row is adopted at most once and a later rejoin
        // loads fresh values.
        Preloaded pre = preloaded.remove(id);
        PlayerData d;
        if (pre != null) {
            d = pre.data();
            if (!pre.loaded()) {
                // This is marked before the save below, so the guessed balance is not written.
                readOnly.add(id);
            }
        } else {
            // loadNow can hold up the join for up to the five-second load timeout.
            d = loadNow(id);
        }
        d.setLastSeen(System.currentTimeMillis());
        online.put(id, d);
        // Seeding the position makes the first accrue after join only record a baseline.
        lastBlockPos.put(id, pack(player.getLocation()));
        save(d); // persist the refreshed last_seen
    }

    public void onQuit(Player player) {
        UUID id = player.getUniqueId();
        // Removing first means data() and modify no longer find this record after the quit.
        PlayerData d = online.remove(id);
        if (d != null) {
            d.setLastSeen(System.currentTimeMillis());
            save(d);
        }
        lastBlockPos.remove(id);
        fractional.remove(id);
        // readOnly is cleared only after the skipped save, so a guessed balance is never written,
        // not even at quit.
        readOnly.remove(id);
        // Drops any preloaded row still held for this player, so a later join cannot adopt it.
        preloaded.remove(id);
    }

    public void saveAll() {
        // Read-only players are skipped inside save.
        for (PlayerData d : online.values()) {
            save(d);
        }
    }

    /**
     * Periodic cache maintenance: save and drop cache entries for players who are no longer online,
     * and prune accrual state for offline players.
     */
    public void sweep(Set<UUID> onlineNow) {
        // removeIf on the key set evicts from the map itself. The save runs before the entry goes,
        // while online.get can still find it.
        online.keySet().removeIf(id -> {
            if (onlineNow.contains(id)) {
                return false;
            }
            save(online.get(id)); // ensure persisted before evicting
            return true;
        });
        // These plain HashMaps are changed here, so sweep has to run on the main thread just like
        // accrue.
        lastBlockPos.keySet().retainAll(onlineNow);
        fractional.keySet().retainAll(onlineNow);
        readOnly.retainAll(onlineNow);

        // Reap preloaded balances whose login never happened, so the map stays bounded.
        long cutoff = System.currentTimeMillis() - PRELOAD_TTL_MS;
        // Rows stamped more than 60 s ago are dropped; a login arriving after that falls back to
        // loadNow in onJoin.
        preloaded.values().removeIf(p -> p.at() < cutoff);
    }

    // ---------------- passive accrual ----------------

    /**
     * Grant movement-based accrual at {@code blocksPerActiveHour}, pro-rated per accrual period. A
     * player earns only if their block position (fingerprinted by {@link #pack}) changed since the
     * last run; the first sighting after login only records the position. Fractions carry over
     * between runs, and earned blocks are capped at {@code maxEarnedBlocks}.
     */
    public void accrue() {
        Settings s = settings.get();
        // A zero or negative rate turns accrual off, and returning before the loop also leaves
        // lastBlockPos untouched.
        if (s.blocksPerActiveHour() <= 0) {
            return;
        }
        // Example: 100 blocks per hour over a 300 s period gives 100 * 300 / 3600 ≈ 8.33 blocks
        // per run.
        double share = s.blocksPerActiveHour() * (ACCRUAL_PERIOD_TICKS / 20.0) / 3600.0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            long pos = pack(p.getLocation());
            // put stores the new position and returns the old one in one step, so the next run
            // compares against this sighting even when this one earns nothing.
            Long previous = lastBlockPos.put(id, pos);
            // No earlier position to compare against, or no movement: nothing earned.
            if (previous == null || previous == pos) {
                continue;
            }
            // May block on storage when the player has no cached record.
            PlayerData d = data(id);
            // Players at the cap earn nothing, and their fractional carry stays as it was.
            if (d.earned() >= s.maxEarnedBlocks()) {
                continue;
            }
            double pending = fractional.getOrDefault(id, 0.0) + share;
            // Example: a carry of 0.5 plus a share of 8.33 gives 8 whole blocks and leaves 0.83.
            long whole = (long) pending;
            fractional.put(id, pending - whole);
            if (whole > 0) {
                // Clips the last grant at the cap; earned 995 plus 8 under a cap of 1000 becomes
                // 1000.
                d.setEarned(Math.min(s.maxEarnedBlocks(), d.earned() + whole));
                save(d);
            }
        }
    }

    // ---------------- accessors ----------------

    public int cachedPlayers() {
        return online.size();
    }

    public int preloadedPlayers() {
        return preloaded.size();
    }

    // ---------------- persistence helpers ----------------

    /**
     * Fetch a player's record, blocking the caller on storage up to the load timeout. A missing record
     * means a fresh player. A failed load returns a zeroed record marked read-only, so it is never
     * saved over the player's real balance.
     */
    private PlayerData loadNow(UUID uuid) {
        try {
            // A missing row and a failed read both produce a zeroed record, but only the failure
            // adds the player to readOnly.
            return storage.loadPlayer(uuid).get(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .orElseGet(() -> new PlayerData(uuid, 0, 0, System.currentTimeMillis()));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not load claim blocks for " + uuid, e);
            // This also happens for offline players reached through data(); sweep's retainAll
            // later removes them from the set.
            readOnly.add(uuid);
            return new PlayerData(uuid, 0, 0, System.currentTimeMillis());
        }
    }

    private void save(PlayerData d) {
        if (readOnly.contains(d.uuid())) {
            return; // a guess, not a record — persisting it would zero out the real balance
        }
        storage.savePlayer(d.snapshot());
    }

    /** Fingerprint of a block position and its world, used to detect movement. */
    private static long pack(Location l) {
        // A location with no world contributes 0 for the world part.
        int worldHash = l.getWorld() == null ? 0 : l.getWorld().getUID().hashCode();
        // X is shifted up 38 bits, Z up 12 and the world hash up 20, with Y in the low 12 bits,
        // and all are XORed together. The fields overlap, so the value only serves to notice a
        // change and cannot be turned back into coordinates.
        return ((l.getBlockX() & 0x3ffffffL) << 38) ^ ((l.getBlockZ() & 0x3ffffffL) << 12)
                ^ (l.getBlockY() & 0xfffL) ^ ((long) worldHash << 20);
    }
}
