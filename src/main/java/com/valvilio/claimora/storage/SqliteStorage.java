/*
 * Persists claims with their trust and ban lists, per-player block counters, an admin audit log
 * and a recycle bin of deleted claims in one SQLite file, through a single shared JDBC connection.
 * open() must run before anything else: it creates the tables and walks the numbered schema
 * migrations in order. Apart from open(), loadClaims() and maxReservedClaimId(), every database
 * access runs as a task on one worker thread, and every task holds the shared lock, so statements
 * never interleave on the connection. Player saves and claim-option saves are merged through two
 * pending maps. Readers check those maps first, and close() writes out whatever is left in them
 * after the worker stops.
 */
package com.valvilio.claimora.storage;

import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.PlayerData;
import com.valvilio.claimora.model.Rect;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQLite persistence. Writes and asynchronous reads are queued onto a single
 * daemon thread so they never block the caller; WAL mode is enabled on open.
 */
public final class SqliteStorage implements Storage {

    private static final int SCHEMA_VERSION = 11;

    /** If the single writer thread stalls, the queue must not grow until the heap is gone. */
    private static final int QUEUE_CAPACITY = 10_000;

    private final File file;
    private final Logger log;
    // Serializes every use of the one shared connection.
    private final Object lock = new Object();

    /** Latest un-flushed player state per uuid — dedups saves while preserving the latest value. */
    private final Map<UUID, PlayerData.Snapshot> pendingPlayers =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Claims whose options changed and still need persisting — deduplicated like players. */
    private final Map<Long, Claim> pendingOptions =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * One core thread and one maximum thread make every task run in submission order, so a read
     * queued after a write sees that write. When the bounded queue is full, CallerRunsPolicy runs
     * the task on the submitting thread instead. That task then waits on the lock and can run
     * ahead of tasks still waiting in the queue. After shutdown a task is refused with a
     * RejectedExecutionException, which the callers catch, rather than silently dropped.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(QUEUE_CAPACITY),
            r -> {
                // The fixed name makes the worker easy to spot in thread dumps and logs.
                Thread t = new Thread(r, "Claimora-Storage");
                // As a daemon thread, the worker cannot keep the JVM alive by itself. close() is
                // what waits for queued work to finish.
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.CallerRunsPolicy() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor pool) {
                    if (pool.isShutdown()) {
                        throw new java.util.concurrent.RejectedExecutionException("Storage is closed");
                    }
                    super.rejectedExecution(r, pool);
                }
            });

    /**
     * Null until open() succeeds. Worker tasks use it, and the synchronous readers use it on the
     * calling thread. close() checks for null, so closing a backend that never opened does not
     * fail.
     */
    private Connection connection;

    /** @param file the database file for this backend */
    public SqliteStorage(File file, Logger log) {
        // Nothing is opened here. open() must be called before any load, save or query, or the
        // connection is still null.
        this.file = file;
        this.log = log;
    }

    @Override
    public void open() throws Exception {
        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite: URL
        // below.
        Class.forName("org.sqlite.JDBC");
        File parent = file.getParentFile();
        // getParentFile() is null for a bare file name, and then there is no directory to create.
        // A failed mkdirs on a missing directory stops open() before any connection is made.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("Could not create " + parent);
        }
        this.connection = DriverManager.getConnection(
                "jdbc:sqlite:" + file.getAbsolutePath());

        try (Statement st = connection.createStatement()) {
            // These settings apply to this connection only, which is why they run on every open.
            // foreign_keys=ON is what makes the ON DELETE CASCADE clauses below take effect.
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=NORMAL");
            st.execute("PRAGMA foreign_keys=ON");

            // Tables are created here in their version-1 shape only. Later columns and tables come
            // from the migration ladder below, so a new database and an old one end up with the
            // same schema by the same path.
            st.execute("CREATE TABLE IF NOT EXISTS schema_version (version INTEGER NOT NULL)");
            st.execute("""
                    CREATE TABLE IF NOT EXISTS players (
                      uuid        TEXT PRIMARY KEY,
                      earned      INTEGER NOT NULL DEFAULT 0,
                      admin_bonus INTEGER NOT NULL DEFAULT 0,
                      last_seen   INTEGER NOT NULL
                    )""");
            // parent_id refers back to claims, so deleting a main claim removes its subclaims too.
            // A main claim stores NULL here, and the loader turns that into -1.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS claims (
                      id         INTEGER PRIMARY KEY,
                      world      TEXT    NOT NULL,
                      min_x      INTEGER NOT NULL,
                      min_z      INTEGER NOT NULL,
                      max_x      INTEGER NOT NULL,
                      max_z      INTEGER NOT NULL,
                      owner      TEXT,
                      parent_id  INTEGER REFERENCES claims(id) ON DELETE CASCADE,
                      created_at INTEGER NOT NULL
                    )""");
            st.execute("CREATE INDEX IF NOT EXISTS idx_claims_owner ON claims(owner)");
            // The composite primary key allows one trust row per claim and player. Every upsert
            // below relies on that conflict target.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS claim_trust (
                      claim_id INTEGER NOT NULL REFERENCES claims(id) ON DELETE CASCADE,
                      player   TEXT    NOT NULL,
                      PRIMARY KEY (claim_id, player)
                    )""");
            st.execute("CREATE INDEX IF NOT EXISTS idx_trust_player ON claim_trust(player)");

            // migrations — always against the highest version already applied
            int version = 0;
            // MAX over an empty table still returns one row, holding NULL, and getInt turns that
            // NULL into 0. A brand-new database therefore reads version 0.
            try (ResultSet rs = st.executeQuery("SELECT MAX(version) FROM schema_version")) {
                if (rs.next()) {
                    version = rs.getInt(1);
                }
            }
            // Version 0 means a new file or a table with no rows. Seeding version 1 gives the
            // later UPDATE statements a row to change. For example, a new file goes from 0 to 1
            // and then through every step from 2 to 11 in this same call.
            if (version == 0) {
                st.execute("INSERT INTO schema_version (version) VALUES (1)");
                version = 1;
            }
            // Each step runs only when the stored version is below it and then raises the local
            // variable. A database at version 6 skips steps 2 to 6 and applies 7 to 11 in order.
            if (version < 2) {
                // v2: claim names and inheritance toggle
                st.execute("ALTER TABLE claims ADD COLUMN name TEXT");
                // Existing claims get inherit 1 from the column default. Every claim loaded later
                // has a value even if it was written before this step.
                st.execute("ALTER TABLE claims ADD COLUMN inherit INTEGER NOT NULL DEFAULT 1");
                st.execute("CREATE INDEX IF NOT EXISTS idx_claims_parent ON claims(parent_id)");
                // The UPDATE has no WHERE clause, so every row in schema_version takes the new
                // number. The table keeps a single effective version.
                st.execute("UPDATE schema_version SET version = 2");
                log.info("Database updated to schema version 2.");
                version = 2;
            }
            // Only home_x is tested later to decide whether a home exists. The other four home
            // columns are read only when home_x is non-null.
            if (version < 3) {
                // v3: claim homes — a home exists when home_x is non-null
                st.execute("ALTER TABLE claims ADD COLUMN home_x REAL");
                st.execute("ALTER TABLE claims ADD COLUMN home_y REAL");
                st.execute("ALTER TABLE claims ADD COLUMN home_z REAL");
                st.execute("ALTER TABLE claims ADD COLUMN home_yaw REAL");
                st.execute("ALTER TABLE claims ADD COLUMN home_pitch REAL");
                st.execute("UPDATE schema_version SET version = 3");
                log.info("Database updated to schema version 3.");
                version = 3;
            }
            if (version < 4) {
                // v4: admin audit log
                st.execute("""
                        CREATE TABLE IF NOT EXISTS admin_log (
                          id       INTEGER PRIMARY KEY,
                          at       INTEGER NOT NULL,
                          admin    TEXT,
                          action   TEXT    NOT NULL,
                          claim_id INTEGER,
                          owner    TEXT,
                          before   TEXT,
                          after    TEXT
                        )""");
                st.execute("CREATE INDEX IF NOT EXISTS idx_log_claim ON admin_log(claim_id)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_log_owner ON admin_log(owner)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_log_at ON admin_log(at)");
                st.execute("UPDATE schema_version SET version = 4");
                log.info("Database updated to schema version 4.");
                version = 4;
            }
            if (version < 5) {
                // v5: recycle bin for deleted claims
                st.execute("""
                        CREATE TABLE IF NOT EXISTS deleted_claims (
                          id         INTEGER PRIMARY KEY,
                          deleted_at INTEGER NOT NULL,
                          reason     TEXT    NOT NULL,
                          owner      TEXT,
                          name       TEXT,
                          world      TEXT    NOT NULL,
                          parent_id  INTEGER,
                          max_id     INTEGER NOT NULL,
                          data       TEXT    NOT NULL
                        )""");
                st.execute("CREATE INDEX IF NOT EXISTS idx_deleted_owner ON deleted_claims(owner)");
                st.execute("CREATE INDEX IF NOT EXISTS idx_deleted_at ON deleted_claims(deleted_at)");
                st.execute("UPDATE schema_version SET version = 5");
                log.info("Database updated to schema version 5.");
                version = 5;
            }
            if (version < 6) {
                // v6: per-claim options
                st.execute("ALTER TABLE claims ADD COLUMN options INTEGER NOT NULL DEFAULT 0");
                st.execute("UPDATE schema_version SET version = 6");
                log.info("Database updated to schema version 6.");
                version = 6;
            }
            if (version < 7) {
                // v7: fly period tracking
                st.execute("ALTER TABLE players ADD COLUMN fly_used INTEGER NOT NULL DEFAULT 0");
                st.execute("ALTER TABLE players ADD COLUMN fly_period INTEGER NOT NULL DEFAULT 0");
                st.execute("UPDATE schema_version SET version = 7");
                log.info("Database updated to schema version 7.");
                version = 7;
            }
            if (version < 8) {
                // v8: trust levels (persisted as TrustLevel.rank())
                st.execute("ALTER TABLE claim_trust ADD COLUMN level INTEGER NOT NULL DEFAULT 3");
                st.execute("UPDATE schema_version SET version = 8");
                log.info("Database updated to schema version 8.");
                version = 8;
            }
            if (version < 9) {
                // v9: bought claim blocks
                st.execute("ALTER TABLE players ADD COLUMN bought INTEGER NOT NULL DEFAULT 0");
                st.execute("UPDATE schema_version SET version = 9");
                log.info("Database updated to schema version 9.");
                version = 9;
            }
            if (version < 10) {
                // v10: per-claim bans
                st.execute("""
                        CREATE TABLE IF NOT EXISTS claim_bans (
                          claim_id  INTEGER NOT NULL REFERENCES claims(id) ON DELETE CASCADE,
                          player    TEXT    NOT NULL,
                          banned_at INTEGER NOT NULL,
                          PRIMARY KEY (claim_id, player)
                        )""");
                st.execute("UPDATE schema_version SET version = 10");
                log.info("Database updated to schema version 10.");
                version = 10;
            }
            if (version < 11) {
                // v11: persist the claim-id high-water mark
                st.execute("CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value INTEGER NOT NULL)");
                // Seeds the high-water mark with the larger of the highest live claim id and the
                // highest max_id in the recycle bin, with missing values counted as 0. With claims
                // up to id 40 and a bin max_id of 52 it stores 52. DO NOTHING leaves an existing
                // row untouched.
                st.execute("""
                        INSERT INTO meta (key, value) VALUES ('max_claim_id', MAX(
                          COALESCE((SELECT MAX(id) FROM claims), 0),
                          COALESCE((SELECT MAX(max_id) FROM deleted_claims), 0)))
                        ON CONFLICT(key) DO NOTHING""");
                st.execute("UPDATE schema_version SET version = 11");
                log.info("Database updated to schema version 11.");
            }
        }
    }

    @Override
    public List<Claim> loadClaims() throws SQLException {
        // Reads synchronously on the calling thread. Every row is read before any subclaim is
        // linked, because a subclaim's row can come before its parent's row.
        Map<Long, Claim> byId = new HashMap<>();
        List<Claim> mains = new ArrayList<>();
        List<Claim> subs = new ArrayList<>();

        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, world, min_x, min_z, max_x, max_z, "
                     + "owner, created_at, parent_id, name, "
                     + "home_x, home_y, home_z, home_yaw, home_pitch, options FROM claims")) {
            while (rs.next()) {
                String owner = rs.getString("owner");
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a main claim
                // from a subclaim. NULL is then stored as -1.
                long parent = rs.getLong("parent_id");
                if (rs.wasNull()) {
                    parent = Claim.NO_PARENT;
                }
                long id = rs.getLong("id");
                // A NULL name, as on rows from before version 2, gets a generated label. Id 7 with
                // no parent becomes "Claim 7", and with a parent it becomes "Subclaim 7".
                String name = rs.getString("name");
                Claim c = new Claim(
                        id,
                        UUID.fromString(rs.getString("world")),
                        new Rect(rs.getInt("min_x"), rs.getInt("min_z"),
                                rs.getInt("max_x"), rs.getInt("max_z")),
                        owner == null ? null : UUID.fromString(owner),
                        rs.getLong("created_at"),
                        parent,
                        name != null ? name : (parent == Claim.NO_PARENT ? "Claim " + id : "Subclaim " + id));
                c.setOptions(rs.getInt("options"));
                // wasNull refers to the most recent getter, so it has to be checked right after
                // home_x. A NULL home_x leaves the claim with no home, whatever the other home
                // columns hold.
                double hx = rs.getDouble("home_x");
                if (!rs.wasNull()) {
                    c.setHome(new Claim.Home(hx, rs.getDouble("home_y"), rs.getDouble("home_z"),
                            rs.getFloat("home_yaw"), rs.getFloat("home_pitch")));
                }
                // Every claim goes into byId, so trust and ban rows can find subclaims as well as
                // main claims. Only mains are returned; subclaims are reached through their
                // parent's children.
                byId.put(id, c);
                (parent == Claim.NO_PARENT ? mains : subs).add(c);
            }
        }
        for (Claim sub : subs) {
            Claim parent = byId.get(sub.parentId());
            // A subclaim whose parent id is not among the loaded rows is logged and left out. It
            // is not attached anywhere and is missing from the result.
            if (parent != null) {
                parent.children().add(sub);
            } else {
                log.warning("Skipping subclaim " + sub.id() + ": its main claim no longer exists.");
            }
        }
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT claim_id, player, level FROM claim_trust")) {
            while (rs.next()) {
                // Trust and ban rows whose claim was not loaded are ignored without a warning.
                Claim c = byId.get(rs.getLong("claim_id"));
                if (c != null) {
                    c.setTrust(
                            UUID.fromString(rs.getString("player")),
                            com.valvilio.claimora.api.TrustLevel.ofRank(rs.getInt("level")));
                }
            }
        }
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT claim_id, player, banned_at FROM claim_bans")) {
            while (rs.next()) {
                Claim c = byId.get(rs.getLong("claim_id"));
                if (c != null) {
                    c.addBan(UUID.fromString(rs.getString("player")), rs.getLong("banned_at"));
                }
            }
        }
        return mains;
    }

    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<PlayerData>> loadPlayer(UUID uuid) {
        // A pending snapshot is the newest state for this player, so it answers at once without
        // waiting for the worker.
        PlayerData.Snapshot pending = pendingPlayers.get(uuid);
        if (pending != null) {
            // A newer state still sits in the queue — the DB row is stale.
            return java.util.concurrent.CompletableFuture.completedFuture(
                    java.util.Optional.of(fromSnapshot(pending)));
        }
        java.util.concurrent.CompletableFuture<java.util.Optional<PlayerData>> future =
                new java.util.concurrent.CompletableFuture<>();
        // The read runs on the worker, behind every write queued before it. The caller gets a
        // future instead of blocking.
        Runnable task = () -> {
            synchronized (lock) {
                // Re-check under the lock: a save may have been queued after the
                // fast-path miss above.
                PlayerData.Snapshot queued = pendingPlayers.get(uuid);
                // writePlayer writes the row and removes the map entry inside the same lock. Under
                // the lock, the player is therefore either still pending here or already in the
                // table.
                if (queued != null) {
                    future.complete(java.util.Optional.of(fromSnapshot(queued)));
                    return;
                }
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT earned, admin_bonus, last_seen, fly_used, fly_period, bought "
                                + "FROM players WHERE uuid = ?")) {
                    ps.setString(1, uuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        // A missing row completes with an empty Optional, not with an error.
                        // Failures from the query complete the future exceptionally.
                        future.complete(rs.next()
                                ? java.util.Optional.of(new PlayerData(
                                        uuid, rs.getLong(1), rs.getLong(2), rs.getLong(3),
                                        rs.getLong(4), rs.getLong(5), rs.getLong(6)))
                                : java.util.Optional.empty());
                    }
                } catch (SQLException | RuntimeException e) {
                    future.completeExceptionally(e);
                }
            }
        };
        try {
            executor.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Fail the future rather than leave a caller waiting forever.
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<UUID>> findInactive(long cutoffMillis) {
        // Runs on the writer thread, after every queued write.
        java.util.concurrent.CompletableFuture<List<UUID>> future =
                new java.util.concurrent.CompletableFuture<>();
        Runnable task = () -> {
            synchronized (lock) {
                List<UUID> out = new ArrayList<>();
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT uuid FROM players WHERE last_seen < ?")) {
                    ps.setLong(1, cutoffMillis);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            out.add(UUID.fromString(rs.getString(1)));
                        }
                    }
                    future.complete(out);
                } catch (SQLException | RuntimeException e) {
                    future.completeExceptionally(e);
                }
            }
        };
        try {
            executor.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Copies the snapshot's fields into a new PlayerData, in the same order as the column read in
     * loadPlayer.
     */
    private static PlayerData fromSnapshot(PlayerData.Snapshot s) {
        return new PlayerData(s.uuid(), s.earned(), s.adminBonus(), s.lastSeen(),
                s.flyUsed(), s.flyPeriod(), s.bought());
    }

    @Override
    public void saveClaim(Claim claim) {
        // Everything the write needs except the options bits is captured here on the calling
        // thread. Later changes to the live claim do not change what this task writes.
        long id = claim.id();
        String world = claim.worldId().toString();
        Rect r = claim.rect();
        String owner = claim.owner() == null ? null : claim.owner().toString();
        long created = claim.createdAt();
        long parent = claim.parentId();
        String name = claim.name();
        Claim.Home home = claim.home();
        // Snapshots taken now: the writer thread runs this later, after a command may
        // have mutated the live maps.
        Map<UUID, com.valvilio.claimora.api.TrustLevel> trusted =
                Map.copyOf(claim.trust());
        Map<UUID, Long> banned = Map.copyOf(claim.bans());

        // The claim row, the high-water mark, the trust rows and the ban rows are written in one
        // transaction. A failure at any statement rolls all of them back.
        submit("save claim " + id, () -> {
            connection.setAutoCommit(false);
            try {
                // The ON CONFLICT branch leaves out id and created_at. A re-save keeps the
                // creation time from the first insert and overwrites every other column.
                try (PreparedStatement ps = connection.prepareStatement(
                        """
                        INSERT INTO claims (id, world, min_x, min_z, max_x, max_z, owner, created_at, parent_id, name,
                          home_x, home_y, home_z, home_yaw, home_pitch, options)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                        ON CONFLICT(id) DO UPDATE SET world=excluded.world, min_x=excluded.min_x,
                          min_z=excluded.min_z, max_x=excluded.max_x, max_z=excluded.max_z,
                          owner=excluded.owner, parent_id=excluded.parent_id, name=excluded.name,
                          home_x=excluded.home_x, home_y=excluded.home_y, home_z=excluded.home_z,
                          home_yaw=excluded.home_yaw, home_pitch=excluded.home_pitch, options=excluded.options""")) {
                    ps.setLong(1, id);
                    ps.setString(2, world);
                    ps.setInt(3, r.minX());
                    ps.setInt(4, r.minZ());
                    ps.setInt(5, r.maxX());
                    ps.setInt(6, r.maxZ());
                    ps.setString(7, owner);
                    ps.setLong(8, created);
                    // A parent id of -1 marks a main claim and is stored as NULL, which is the
                    // value loadClaims reads back as -1.
                    if (parent == Claim.NO_PARENT) {
                        ps.setNull(9, java.sql.Types.INTEGER);
                    } else {
                        ps.setLong(9, parent);
                    }
                    ps.setString(10, name);
                    // No home means all five home columns are NULL. loadClaims tests home_x alone
                    // when deciding whether a home exists.
                    if (home == null) {
                        for (int i = 11; i <= 15; i++) {
                            ps.setNull(i, java.sql.Types.REAL);
                        }
                    } else {
                        ps.setDouble(11, home.x());
                        ps.setDouble(12, home.y());
                        ps.setDouble(13, home.z());
                        ps.setFloat(14, home.yaw());
                        ps.setFloat(15, home.pitch());
                    }
                    // Options are read from the live claim when the worker runs, not captured with
                    // the other fields above.
                    ps.setInt(16, claim.options());
                    ps.executeUpdate();
                }
                // Monotonic high-water mark: never moves down.
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO meta (key, value) VALUES ('max_claim_id', ?) "
                                + "ON CONFLICT(key) DO UPDATE SET value = MAX(value, excluded.value)")) {
                    // Stored 52 with saved id 40 leaves 52, and saved id 60 raises it to 60.
                    // maxReservedClaimId therefore never reports less than the highest id ever
                    // saved.
                    ps.setLong(1, id);
                    ps.executeUpdate();
                }
                // The whole trust list is upserted on every save.
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO claim_trust (claim_id, player, level) VALUES (?, ?, ?) "
                                + "ON CONFLICT(claim_id, player) DO UPDATE SET level = excluded.level")) {
                    // Each trusted player is inserted or has their level updated. The batch runs
                    // even when the map is empty and then changes nothing.
                    for (var t : trusted.entrySet()) {
                        ps.setLong(1, id);
                        ps.setString(2, t.getKey().toString());
                        ps.setInt(3, t.getValue().rank());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                // An empty ban map skips preparing the statement.
                if (!banned.isEmpty()) {
                    // Keeps the original banned_at across re-saves.
                    try (PreparedStatement ps = connection.prepareStatement(
                            "INSERT INTO claim_bans (claim_id, player, banned_at) VALUES (?, ?, ?) "
                                    + "ON CONFLICT(claim_id, player) DO NOTHING")) {
                        for (var b : banned.entrySet()) {
                            ps.setLong(1, id);
                            ps.setString(2, b.getKey().toString());
                            ps.setLong(3, b.getValue());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                // The exception is rethrown after the rollback, so submit() logs it as a failed
                // write.
                connection.rollback();
                throw e;
            } finally {
                // Restores auto-commit whatever the outcome. Later tasks on the shared connection
                // rely on each statement committing by itself.
                connection.setAutoCommit(true);
            }
        });
    }

    @Override
    public void deleteClaim(long claimId) {
        submit("delete claim " + claimId, () -> {
            // With foreign keys on, this one delete also removes the claim's subclaims and its
            // trust and ban rows through the cascades.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM claims WHERE id = ?")) {
                ps.setLong(1, claimId);
                ps.executeUpdate();
            }
        });
    }

    @Override
    public void addTrust(long claimId, UUID player, com.valvilio.claimora.api.TrustLevel level) {
        // The rank is computed on the calling thread, so the task only needs the int.
        int rank = level.rank();
        submit("trust", () -> {
            // An existing trust row for the same claim and player keeps its key and only changes
            // its level.
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO claim_trust (claim_id, player, level) VALUES (?, ?, ?) "
                            + "ON CONFLICT(claim_id, player) DO UPDATE SET level = excluded.level")) {
                ps.setLong(1, claimId);
                ps.setString(2, player.toString());
                ps.setInt(3, rank);
                ps.executeUpdate();
            }
        });
    }

    @Override
    public void removeTrust(long claimId, UUID player) {
        submit("untrust", () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM claim_trust WHERE claim_id = ? AND player = ?")) {
                ps.setLong(1, claimId);
                ps.setString(2, player.toString());
                ps.executeUpdate();
            }
        });
    }

    @Override
    public void addBan(long claimId, UUID player, long bannedAt) {
        submit("ban", () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO claim_bans (claim_id, player, banned_at) VALUES (?, ?, ?) "
                            + "ON CONFLICT(claim_id, player) DO NOTHING")) {
                ps.setLong(1, claimId);
                ps.setString(2, player.toString());
                ps.setLong(3, bannedAt);
                ps.executeUpdate();
            }
        });
    }

    @Override
    public void removeBan(long claimId, UUID player) {
        submit("unban", () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM claim_bans WHERE claim_id = ? AND player = ?")) {
                ps.setLong(1, claimId);
                ps.setString(2, player.toString());
                ps.executeUpdate();
            }
        });
    }

    @Override
    public void savePlayer(PlayerData.Snapshot snapshot) {
        // Unconditional put: the latest call carries the newest values. Only one
        // writer task per uuid is queued.
        if (pendingPlayers.put(snapshot.uuid(), snapshot) == null) {
            // The task looks up the newest snapshot by uuid when it runs, not the one passed in.
            // Three saves before the worker reaches it lead to one write, carrying the third.
            submit("save player", () -> writePlayer(snapshot.uuid()));
        }
    }

    private void writePlayer(UUID uuid) throws SQLException {
        // The write uses whatever snapshot is current when the worker gets here.
        PlayerData.Snapshot p = pendingPlayers.get(uuid);
        if (p == null) {
            return; // already flushed (e.g. by close())
        }
        try (PreparedStatement ps = connection.prepareStatement(
                """
                INSERT INTO players (uuid, earned, admin_bonus, last_seen, fly_used, fly_period, bought)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET earned=excluded.earned,
                  admin_bonus=excluded.admin_bonus, last_seen=excluded.last_seen,
                  fly_used=excluded.fly_used, fly_period=excluded.fly_period, bought=excluded.bought""")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, p.earned());
            ps.setLong(3, p.adminBonus());
            ps.setLong(4, p.lastSeen());
            ps.setLong(5, p.flyUsed());
            ps.setLong(6, p.flyPeriod());
            ps.setLong(7, p.bought());
            ps.executeUpdate();
        } finally {
            // Only free the slot if nothing newer arrived meanwhile (remove(key,
            // value) is atomic). Otherwise that newer snapshot has no writer assigned
            // yet — submit one here.
            if (!pendingPlayers.remove(uuid, p)) {
                submit("save player", () -> writePlayer(uuid));
            }
        }
    }

    @Override
    public void saveClaimOptions(Claim claim) {
        // putIfAbsent: one writer task per claim in the whole queue; the claim object
        // is live, so the write carries the newest bits.
        if (pendingOptions.putIfAbsent(claim.id(), claim) == null) {
            // The task looks the claim up by id, so it writes the options bits as they are when it
            // runs.
            submit("save claim options " + claim.id(), () -> writeOptions(claim.id()));
        }
    }

    private void writeOptions(long claimId) throws SQLException {
        // The live claim object rides in the map, so it always carries its newest bits;
        // an update for a claim deleted meanwhile just touches zero rows.
        Claim claim = pendingOptions.remove(claimId);
        if (claim == null) {
            return; // already flushed (e.g. by close())
        }
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE claims SET options = ? WHERE id = ?")) {
            ps.setInt(1, claim.options());
            ps.setLong(2, claimId);
            ps.executeUpdate();
        }
    }

    @Override
    public int pendingOptionSaves() {
        // Counts claims waiting for an options write. A claim with several changes counts once.
        return pendingOptions.size();
    }

    @Override
    public int queuedWrites() {
        // Tasks waiting in the queue; the task currently running is not counted.
        return executor.getQueue().size();
    }

    @Override
    public int pendingPlayerSaves() {
        // Counts players with an unwritten snapshot, one per uuid however many saves merged into
        // it.
        return pendingPlayers.size();
    }

    @Override
    public void close() {
        // shutdown() refuses new tasks but lets the queued ones finish. submit() checks for it and
        // drops writes that arrive later.
        executor.shutdown();
        try {
            // Waits up to 30 seconds for the queue to empty. If it times out, the pending maps are
            // still written below, but queued claim, trust and log writes may not have run.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                log.severe("Timed out waiting for database writes to finish");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (connection != null) {
            // The worker has stopped or timed out, so pending players and options are written here
            // on the calling thread. The lock keeps this flush from interleaving with a worker
            // task that is still running.
            synchronized (lock) {
                // Iterates over a copy of the keys because writePlayer removes entries from the
                // map while the loop runs.
                for (UUID uuid : List.copyOf(pendingPlayers.keySet())) {
                    try {
                        writePlayer(uuid);
                    } catch (SQLException e) {
                        log.log(Level.SEVERE, "Could not save player " + uuid + " on shutdown", e);
                    }
                }
                // Clears whatever the loop left behind, including entries whose write failed,
                // before the connection closes.
                pendingPlayers.clear();
                // Iterates over a copy because writeOptions removes each entry as it writes it.
                for (Long claimId : List.copyOf(pendingOptions.keySet())) {
                    try {
                        writeOptions(claimId);
                    } catch (SQLException e) {
                        log.log(Level.SEVERE, "Could not save options of claim " + claimId + " on shutdown", e);
                    }
                }
                pendingOptions.clear();
            }
            try {
                connection.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "Error closing the database", e);
            }
        }
    }

    @Override
    public void logAdmin(AdminLogEntry e) {
        submit("admin log", () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO admin_log (at, admin, action, claim_id, owner, before, after) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, e.at());
                ps.setString(2, e.admin() == null ? null : e.admin().toString());
                ps.setString(3, e.action());
                // A negative claim id means the entry has no claim and is stored as NULL.
                // readAdminLog turns NULL back into -1.
                if (e.claimId() < 0L) {
                    ps.setNull(4, java.sql.Types.INTEGER);
                } else {
                    ps.setLong(4, e.claimId());
                }
                ps.setString(5, e.owner() == null ? null : e.owner().toString());
                ps.setString(6, e.before());
                ps.setString(7, e.after());
                ps.executeUpdate();
            }
        });
    }

    @Override
    public void purgeAdminLog(long cutoffMillis) {
        submit("admin log purge", () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM admin_log WHERE at < ?")) {
                ps.setLong(1, cutoffMillis);
                // executeUpdate returns the number of deleted rows. A purge that deletes nothing
                // writes no log line.
                int removed = ps.executeUpdate();
                if (removed > 0) {
                    log.info("Removed " + removed + " old admin log entries.");
                }
            }
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<AdminLogEntry>>
            readAdminLog(@org.jetbrains.annotations.Nullable UUID owner, long claimId, int limit) {
        return query("read admin log", () -> {
            // Owner takes priority over claim id. Owner null with claimId 12 filters on claim_id,
            // and neither filter lists every entry. The result is newest first, capped at limit.
            String where = owner != null ? " WHERE owner = ?"
                    : claimId >= 0L ? " WHERE claim_id = ?" : "";
            List<AdminLogEntry> out = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT at, admin, action, claim_id, owner, before, after FROM admin_log"
                            + where + " ORDER BY at DESC, id DESC LIMIT ?")) {
                // Bind positions follow the chosen WHERE clause. With a filter, limit is parameter
                // 2, and without one it is parameter 1.
                int i = 1;
                if (owner != null) {
                    ps.setString(i++, owner.toString());
                } else if (claimId >= 0L) {
                    ps.setLong(i++, claimId);
                }
                ps.setInt(i, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A NULL claim_id becomes -1, the same marker logAdmin turns into NULL.
                        long cid = rs.getLong(4);
                        if (rs.wasNull()) {
                            cid = -1L;
                        }
                        out.add(new AdminLogEntry(
                                rs.getLong(1), uuid(rs.getString(2)), rs.getString(3), cid,
                                uuid(rs.getString(5)), rs.getString(6), rs.getString(7)));
                    }
                }
            }
            return out;
        });
    }

    @Override
    public long maxReservedClaimId() throws SQLException {
        // Synchronous read on the caller thread, serialized with the writer by `lock`.
        synchronized (lock) {
            try (Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT MAX(COALESCE((SELECT MAX(max_id) FROM deleted_claims), 0),\n"
                                 + "           COALESCE((SELECT value FROM meta WHERE key = 'max_claim_id'), 0))")) {
                // Returns the larger of the highest bin max_id and the stored mark, with missing
                // values as 0. Bin 52 and mark 60 give 60, and an empty database gives 0.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }

    @Override
    public void binClaim(DeletedClaim c) {
        // INSERT OR REPLACE means binning an id that is already in the bin overwrites that entry.
        submit("recycle bin " + c.id(), () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT OR REPLACE INTO deleted_claims "
                            + "(id, deleted_at, reason, owner, name, world, parent_id, max_id, data) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, c.id());
                ps.setLong(2, c.deletedAt());
                ps.setString(3, c.reason());
                ps.setString(4, c.owner() == null ? null : c.owner().toString());
                ps.setString(5, c.name());
                ps.setString(6, c.worldId().toString());
                // A negative parent id is stored as NULL, and deleted() reads that back as -1.
                if (c.parentId() < 0L) {
                    ps.setNull(7, java.sql.Types.INTEGER);
                } else {
                    ps.setLong(7, c.parentId());
                }
                ps.setLong(8, c.maxId());
                ps.setString(9, c.data());
                ps.executeUpdate();
            }
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<DeletedClaim>>
            loadDeleted(long id) {
        // Runs on the worker behind earlier writes, so an entry binned just before this call is
        // found.
        return query("load deleted claim", () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT id, deleted_at, reason, owner, name, world, parent_id, max_id, data "
                            + "FROM deleted_claims WHERE id = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? java.util.Optional.of(deleted(rs)) : java.util.Optional.empty();
                }
            }
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<List<DeletedClaim>>
            listDeleted(@org.jetbrains.annotations.Nullable UUID owner, int limit) {
        return query("list deleted claims", () -> {
            List<DeletedClaim> out = new ArrayList<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT id, deleted_at, reason, owner, name, world, parent_id, max_id, data "
                            + "FROM deleted_claims"
                            + (owner != null ? " WHERE owner = ?" : "")
                            + " ORDER BY deleted_at DESC LIMIT ?")) {
                int i = 1;
                if (owner != null) {
                    ps.setString(i++, owner.toString());
                }
                ps.setInt(i, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(deleted(rs));
                    }
                }
            }
            return out;
        });
    }

    /** Reads the 9 columns of {@link #loadDeleted}/{@link #listDeleted} (same order). */
    private static DeletedClaim deleted(ResultSet rs) throws SQLException {
        // getLong gives 0 for NULL, so wasNull separates a main claim, stored as -1, from a
        // subclaim.
        long parent = rs.getLong(7);
        if (rs.wasNull()) {
            parent = Claim.NO_PARENT;
        }
        // Owner goes through the lenient uuid() helper, but world is parsed directly. A malformed
        // world value throws, and query() turns that into an exceptional future.
        return new DeletedClaim(
                rs.getLong(1), rs.getLong(2), rs.getString(3), uuid(rs.getString(4)),
                rs.getString(5), UUID.fromString(rs.getString(6)), parent,
                rs.getLong(8), rs.getString(9));
    }

    @Override
    public void removeDeleted(long id) {
        // Takes an entry out of the bin by id. Deleting an id that is not in the bin changes no
        // rows.
        submit("restore " + id, () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM deleted_claims WHERE id = ?")) {
                ps.setLong(1, id);
                ps.executeUpdate();
            }
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<Integer> countDeleted(
            @org.jetbrains.annotations.Nullable String reason) {
        return query("count recycle bin", () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    reason == null
                            ? "SELECT COUNT(*) FROM deleted_claims"
                            : "SELECT COUNT(*) FROM deleted_claims WHERE reason = ?")) {
                if (reason != null) {
                    ps.setString(1, reason);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<DeletedClaim>>
            deleteBinEntry(long id) {
        // The read and the delete run in one task under the lock, so no other storage task can
        // change the entry between them. The removed row is returned, or an empty Optional if the
        // id was not in the bin.
        return query("purge bin entry " + id, () -> {
            java.util.Optional<DeletedClaim> row = java.util.Optional.empty();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT id, deleted_at, reason, owner, name, world, parent_id, max_id, data "
                            + "FROM deleted_claims WHERE id = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        row = java.util.Optional.of(deleted(rs));
                    }
                }
            }
            // The delete runs only when the read found the row.
            if (row.isPresent()) {
                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM deleted_claims WHERE id = ?")) {
                    ps.setLong(1, id);
                    ps.executeUpdate();
                }
            }
            return row;
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<Integer> deleteBinGroup(
            @org.jetbrains.annotations.Nullable String reason) {
        return query("purge recycle bin", () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    reason == null
                            ? "DELETE FROM deleted_claims"
                            : "DELETE FROM deleted_claims WHERE reason = ?")) {
                if (reason != null) {
                    ps.setString(1, reason);
                }
                // Returns the number of entries deleted. A null reason empties the whole bin.
                return ps.executeUpdate();
            }
        });
    }

    @Override
    public void purgeDeleted(long cutoffMillis) {
        submit("recycle bin purge", () -> {
            // The cutoff is strict, so an entry deleted exactly at cutoffMillis stays.
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM deleted_claims WHERE deleted_at < ?")) {
                ps.setLong(1, cutoffMillis);
                int removed = ps.executeUpdate();
                if (removed > 0) {
                    log.info("Removed " + removed + " claim(s) from the recycle bin (older than the limit).");
                }
            }
        });
    }

    @Override
    public java.util.concurrent.CompletableFuture<Void> backup(File target) {
        // query(): serialized behind pending writes, with its error handling.
        return query("backup", () -> {
            // VACUUM INTO writes a copy of the open database to the path bound as its parameter.
            try (PreparedStatement ps = connection.prepareStatement("VACUUM INTO ?")) {
                ps.setString(1, target.getAbsolutePath());
                ps.execute();
            }
            return null;
        });
    }

    /**
     * A null input returns null, and a malformed value also returns null instead of throwing.
     */
    private static @org.jetbrains.annotations.Nullable UUID uuid(@org.jetbrains.annotations.Nullable String s) {
        if (s == null) {
            return null;
        }
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null; // corrupt row — drop the uuid, keep the entry
        }
    }

    /** Runs a read on the writer thread. SQL errors complete the future exceptionally. */
    private <T> java.util.concurrent.CompletableFuture<T> query(String what, SqlQuery<T> q) {
        // Used by every asynchronous read and by the bin operations that return a result.
        java.util.concurrent.CompletableFuture<T> future = new java.util.concurrent.CompletableFuture<>();
        Runnable task = () -> {
            // Runs under the same lock as writes, behind every task queued before it. A failure is
            // logged as a warning and passed to the caller through the future.
            synchronized (lock) {
                try {
                    future.complete(q.run());
                } catch (SQLException | RuntimeException e) {
                    log.log(Level.WARNING, "Database read failed (" + what + ")", e);
                    future.completeExceptionally(e);
                }
            }
        };
        try {
            executor.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    private void submit(String what, SqlTask task) {
        // Writes arriving after close() has started are logged and dropped, never run.
        if (executor.isShutdown()) {
            // No writes are accepted once close() has started.
            log.warning("Dropped database write after shutdown: " + what);
            return;
        }
        try {
            executor.execute(() -> {
                // Every write holds the lock, so the synchronous readers never use the connection
                // while a write is running.
                synchronized (lock) {
                    try {
                        // Failures are caught here and logged at SEVERE with the write's label.
                        // The caller gets no result and never hears of them.
                        task.run();
                    } catch (SQLException | RuntimeException e) {
                        log.log(Level.SEVERE, "Database write failed (" + what + ")", e);
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            log.warning("Dropped database write after shutdown: " + what);
        }
    }

    @FunctionalInterface
    private interface SqlQuery<T> {
        T run() throws SQLException;
    }

    @FunctionalInterface
    private interface SqlTask {
        void run() throws SQLException;
    }
}
