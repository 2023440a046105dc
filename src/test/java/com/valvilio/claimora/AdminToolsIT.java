/*
 * Tests of the admin tool jobs J9-J16 (claim blocks, fly time, bypass, the recycle bin, the admin
 * log, the GriefPrevention import, the daily jobs and block accrual), then grouped tests of the
 * rules they rest on. Each starts the stand-in server with the plugin and plays the console and
 * the players as a user would; stored state is read from the plugin's database.
 */
package com.valvilio.claimora;

import static com.valvilio.claimora.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvilio.claimora.api.ClaimoraApi;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class AdminToolsIT {

    private static final long DAY = 86_400_000L;

    /** Runs the lines, then keeps ticking until the storage thread's answer holds the text. */
    private static String await(TestServer s, String text, String... lines) throws InterruptedException {
        // Only output written after this point is searched, so text left over from earlier
        // commands cannot satisfy the wait.
        int from = s.output().length();
        s.run(lines);
        // Polls at most 500 times with a 10 ms sleep, about five seconds in all. Each round runs
        // one "tick" so that any answer the storage thread has handed back gets printed. If the
        // text never comes, the has() check below fails the test.
        for (int i = 0; i < 500 && !s.output().substring(from).contains(text); i++) {
            Thread.sleep(10);
            s.run("tick");
        }
        // The returned string holds only this call's output, so callers can check its order or
        // what it lacks without older lines getting in the way.
        String out = s.output().substring(from);
        has(out, text);
        return out;
    }

    /** The player claims the rectangle with the wand, skips the naming dialog; returns the id. */
    private static long claim(TestServer s, String who, int x1, int z1, int x2, int z2) {
        // The claim is looked up at its first corner (x1, z1), which always lies inside the
        // rectangle just claimed.
        s.claim(who, x1, z1, x2, z2);
        return claimAt(s, x1, z1);
    }

    /** The id of the claim at the spot; fails when there is none. */
    private static long claimAt(TestServer s, int x, int z) {
        // Every lookup uses height 64, the level these tests build and claim at.
        return ClaimoraApi.get().claimAt(new Location(s.server().world(), x, 64, z)).orElseThrow().id();
    }

    private static boolean claimed(TestServer s, int x, int z) {
        return ClaimoraApi.get().claimAt(new Location(s.server().world(), x, 64, z)).isPresent();
    }

    /** Runs one SQL statement on the plugin's database; a query gives its first number, else the row count. */
    private static long sql(TestServer s, String statement, Object... args) throws Exception {
        // Opens a separate SQLite connection to the plugin's file, so tests can read and change
        // stored rows directly.
        File db = new File(s.dataFolder(), "claimora.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            // While the plugin holds a write lock, busy_timeout makes statements wait up to 5000
            // ms instead of failing at once.
            c.createStatement().execute("PRAGMA busy_timeout=5000");
            try (PreparedStatement ps = c.prepareStatement(statement)) {
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
                // execute() returns false for UPDATE, INSERT and ALTER, which then report the rows
                // they changed. A query returns its first column of the first row, or -1 when it
                // finds no row.
                if (!ps.execute()) return ps.getUpdateCount();
                try (ResultSet rs = ps.getResultSet()) {
                    return rs.next() ? rs.getLong(1) : -1;
                }
            }
        }
    }

    /** Waits until the storage thread has written the stored number (saves go through a queue). */
    private static void awaitDb(TestServer s, long expected, String query, Object... args) throws Exception {
        // Polls for about five seconds. The final assertEquals then fails with the query text as
        // its message if the value never arrived.
        for (int i = 0; i < 500 && sql(s, query, args) != expected; i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, sql(s, query, args), query);
    }

    /** Waits for the storage thread to get through its queue: it answers a log read in order. */
    private static void flush(TestServer s) throws InterruptedException {
        // The text "dmin log" is part of the log header seen in j13. Because the storage thread
        // serves its queue in order, the answer to this read shows that every save queued before
        // it has been written.
        await(s, "dmin log", "claimadmin log");
    }

    private static String uuid(TestServer s, String name) {
        return s.server().user(name).id().toString();
    }

    @Test
    void j09BlocksGiveTakeSetOnlineAndOffline() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join bob", "join carol", "quit carol");
            // A new player starts with 100 blocks, so giving 50 makes 150 and the bonus 50. Taking
            // 20 leaves 130 and a bonus of 30. Setting 500 stores the difference, 400, as the
            // bonus.
            has(s.run("claimadmin blocks give bob 50"), "[console] bob now has 150 free claim blocks (admin bonus 50).");
            has(s.run("claimadmin blocks take bob 20"), "bob now has 130 free claim blocks (admin bonus 30).");
            has(s.run("claimadmin blocks set bob 500"), "bob now has 500 free claim blocks (admin bonus 400).");
            // A grant to a player whose balance failed to load reads the real balance, not the zeroed guess.
            s.run("quit bob");
            flush(s);
            sql(s, "UPDATE players SET bought = 30 WHERE uuid = ?", uuid(s, "bob"));
            sql(s, "ALTER TABLE players RENAME TO players_away");
            s.run("join bob");
            sql(s, "ALTER TABLE players_away RENAME TO players");
            // 580 = 100 + 30 bought + a bonus of 450 (400 + 50). This shows the grant was computed
            // from the stored row, not from an empty balance left by the failed load.
            await(s, "bob now has 580 free claim blocks (admin bonus 450).", "claimadmin blocks give bob 50");
            // The grant must leave the bought column at 30 and change only the bonus.
            awaitDb(s, 30, "SELECT bought FROM players WHERE uuid = ?", uuid(s, "bob"));
            // carol is offline, so the reply comes from the storage thread. 300 - 100 base gives
            // the stored bonus of 200.
            await(s, "carol now has 300 free claim blocks (admin bonus 200).", "claimadmin blocks set carol 300");
            awaitDb(s, 200, "SELECT admin_bonus FROM players WHERE uuid = ?", uuid(s, "carol"));
            has(s.run("claimadmin blocks give nobody 5"), "No player called nobody has played here.");
            has(s.run("claimadmin blocks give bob -5"), "The amount must be a whole number, 0 or more.");
        }
    }

    @Test
    void j10FlytimeShowAddSetReset() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join bob", "perm bob claimora.fly.tier.basic true", "join carol", "quit carol");
            // The basic tier allows 10 minutes of claim fly a day.
            has(s.run("claimadmin flytime bob"), "[console] bob's claim fly: tier basic, used today 0s, left 10m");
            has(s.run("claimadmin flytime bob set 4m"), "Claim fly time of bob changed.");
            has(s.run("claimadmin flytime bob"), "left 4m");
            s.run("claimadmin flytime bob add 1m");
            // "set 4m" fixed the time left at 4m, so 6m counted as used. "add 1m" takes one minute
            // off the used time, which gives used 5m and left 5m.
            has(s.run("claimadmin flytime bob"), "used today 5m, left 5m");
            s.run("claimadmin flytime bob reset");
            has(s.run("claimadmin flytime bob"), "left 10m");
            has(s.run("claimadmin flytime bob add soon"), "Give a time like 30m or 1h30m.");
            // The tier comes from permissions, which can only be checked for an online player.
            // That is why both reading and setting are refused for carol.
            has(s.run("claimadmin flytime carol"), "carol is offline; their tier can't be read.");
            has(s.run("claimadmin flytime carol set 5m"), "carol must be online to set their time.");
        }
    }

    @Test
    void j11BypassBuildsAnywhereUntilToggledOff() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob", "op bob");
            claim(s, "alice", 0, 0, 9, 9);
            // As an op without bypass, bob is still stopped by alice's claim.
            has(s.run("as bob break 3 64 3"), "(cancelled)", "[bob] This land belongs to alice.");
            has(s.run("as bob /claimadmin bypass"), "[bob] Bypass on: you can build in every claim.");
            assertFalse(s.run("as bob break 3 64 3").contains("(cancelled)"));
            // The break really happened: the block is now air, not just an event that went
            // uncancelled.
            assertEquals(Material.AIR, s.server().world().getBlockAt(3, 64, 3).getType());
            has(s.run("as bob /claimadmin bypass"), "[bob] Bypass off.");
            // Bypass is a toggle. After the second call, claims protect again.
            has(s.run("as bob break 4 64 4"), "(cancelled)");
            has(s.run("claimadmin bypass"), "[console] Only players can do that.");
        }
    }

    @Test
    void j12DeleteToBinRestoreAndPurge() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob", "op bob");
            long id = claim(s, "alice", 0, 0, 9, 9);
            // The delete goes through a confirm dialog. Its first button, clicked below, carries
            // out the delete.
            has(s.run("as bob /claimadmin delete " + id), "[bob dialog] Delete Claim 1?",
                    "It stays in the recycle bin for 30 days.");
            has(s.run("as bob click 0"), "[bob] Claim #" + id + " Claim 1 of alice deleted; restore it within 30 days");
            assertFalse(claimed(s, 0, 0));
            has(await(s, "Recycle bin (kept 30 days):", "claimadmin restore"),
                    "#" + id + " Claim 1 of alice, deleted (admin)");
            // Restore takes the id with a leading "#". It brings the claim back under the same id,
            // which the claimAt check confirms.
            has(await(s, "restored", "claimadmin restore #" + id), "Claim #" + id + " Claim 1 of alice restored.");
            assertEquals(id, claimAt(s, 0, 0));

            s.run("claimadmin delete #" + id);
            // Purging asks first. Nothing is removed until the same command is given again with
            // "confirm".
            has(await(s, "for good?", "claimadmin restore purge admin"),
                    "Purge 1 entries (claims deleted by admins) for good? Type /claimadmin restore purge admin confirm.");
            await(s, "Purged 1 entries (claims deleted by admins).", "claimadmin restore purge admin confirm");
            await(s, "The recycle bin is empty.", "claimadmin restore");
            // Console deletes of an unknown id are checked at once, without a storage round trip.
            has(s.run("claimadmin delete #77"), "There is no claim #77.");
        }
    }

    @Test
    void j13AdminLogNewestFirst() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob", "op bob");
            long id = claim(s, "alice", 0, 0, 9, 9);
            // This creates three log entries in a known order: a console grant, bob's fly reset,
            // and a console delete. The restore that follows adds a fourth, the newest.
            s.run("claimadmin blocks give bob 5", "as bob /claimadmin flytime alice reset",
                    "claimadmin delete #" + id);
            await(s, "restored", "claimadmin restore #" + id);
            String all = await(s, "Admin log (everyone), newest first:", "claimadmin log");
            int restore = all.indexOf("Console restore #" + id + " of alice");
            int delete = all.indexOf("Console delete #" + id + " of alice 10x10 at 0,0 'Claim 1'");
            int fly = all.indexOf("bob flytime - of alice reset");
            int blocks = all.indexOf("Console blocks - of bob give 5");
            // Each indexOf must be found (restore > 0) and the entries must appear newest first:
            // restore, delete, fly, then blocks.
            assertTrue(restore > 0 && restore < delete && delete < fly && fly < blocks, all);

            // Filtering by "#id" keeps only entries about that claim, so the grant to bob must be
            // left out.
            String one = await(s, "(#" + id + ")", "claimadmin log #" + id);
            assertFalse(one.contains("give 5"), one);
            // Filtering by player name keeps entries about bob, so the console delete of alice's
            // claim must be left out.
            String bob = await(s, "(bob)", "claimadmin log bob");
            has(bob, "give 5");
            assertFalse(bob.contains("Console delete"), bob);
            has(s.run("claimadmin log nobody"), "No player called nobody has played here.");
        }
    }

    /** Writes a small GriefPrevention data folder: two claims (one with a subdivision), two players. */
    private static void gpFolder(TestServer s, String dave, String erin, String frank) throws Exception {
        // The folder sits next to the plugin's data folder under plugins/, which is where the
        // import command looks.
        File gp = new File(s.dataFolder().getParentFile(), "GriefPreventionData");
        File claims = new File(gp, "ClaimData");
        File players = new File(gp, "PlayerData");
        assertTrue(claims.mkdirs() && players.mkdirs());
        // Claim 10 spans 200..219. erin is a builder, while frank and the "public" entry are
        // accessors.
        Files.writeString(new File(claims, "10.yml").toPath(), String.join("\n",
                "Lesser Boundary Corner: world;200;64;200", "Greater Boundary Corner: world;219;64;219",
                "Owner: " + dave, "Builders:", "- " + erin, "Containers: []", "Accessors:", "- " + frank,
                "- public", "Managers: []", "Parent Claim ID: -1", ""));
        // Claim 11 lies inside claim 10 and names it as its parent, so it is imported as a
        // subclaim.
        Files.writeString(new File(claims, "11.yml").toPath(), String.join("\n",
                "Lesser Boundary Corner: world;205;64;205", "Greater Boundary Corner: world;210;64;210",
                "Owner: " + dave, "Builders:", "- " + frank, "Containers: []", "Accessors: []",
                "Managers: []", "Parent Claim ID: 10", ""));
        // Claim 12 spans 5..15, which overlaps alice's claim at 0..9. That makes it the single
        // overlap in the check and the single skip on import.
        Files.writeString(new File(claims, "12.yml").toPath(), String.join("\n",
                "Lesser Boundary Corner: world;5;64;5", "Greater Boundary Corner: world;15;64;15",
                "Owner: " + erin, "Builders: []", "Containers: []", "Accessors: []", "Managers: []",
                "Parent Claim ID: -1", ""));
        // Each player file has three lines: a date and two numbers.
        Files.writeString(new File(players, dave).toPath(), "2024-01-01\n500\n100\n");
        Files.writeString(new File(players, erin).toPath(), "2024-01-01\n10\n5\n");
    }

    @Test
    void j14ImportGriefPreventionDryRunThenConfirm() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join dave", "quit dave", "join erin", "quit erin", "join frank", "quit frank");
            claim(s, "alice", 0, 0, 9, 9);
            // Before the folder exists, the command reports that it is missing instead of
            // importing nothing.
            has(s.run("claimadmin import griefprevention"), "No GriefPrevention data folder was found in plugins/.");
            gpFolder(s, uuid(s, "dave"), uuid(s, "erin"), uuid(s, "frank"));

            // The expected 3 trust entries are erin and frank on claim 10 plus frank on claim 11.
            // The dry run must not create any claim, which the check at 200,200 confirms.
            has(await(s, "Import check:", "claimadmin import griefprevention"),
                    "2 claims, 1 subclaims, 3 trust entries and 2 players would come over; 1 claims overlap",
                    "Type /claimadmin import griefprevention confirm to import.");
            assertFalse(claimed(s, 200, 200));
            has(await(s, "Import done:", "claimadmin import griefprevention confirm"), "Database backed up to",
                    "Import done: 1 claims, 1 subclaims, 3 trust entries, 2 players; 1 skipped.");
            // Only one backup file matching the prefix is expected, made by the confirmed import.
            File[] backups = s.dataFolder().listFiles((dir, name) -> name.startsWith("claimora-before-import-"));
            assertEquals(1, backups.length);
            // The overlapping claim 12 was skipped, so its far corner at 15,15 stays unclaimed.
            assertFalse(claimed(s, 15, 15));

            String inspect = s.run("claimadmin inspect #" + claimAt(s, 200, 200));
            has(inspect, "Owner: dave", "from 200, 200 to 219, 219", "- subclaim #");
            String trusted = inspect.lines().filter(l -> l.contains("Trusted:")).findFirst().orElseThrow();
            has(trusted, "erin", "frank");
            // The test expects dave's admin bonus to become 500, matching the second line of his
            // file. erin's bonus stays 0.
            awaitDb(s, 500, "SELECT admin_bonus FROM players WHERE uuid = ?", uuid(s, "dave"));
            assertEquals(0, sql(s, "SELECT admin_bonus FROM players WHERE uuid = ?", uuid(s, "erin")));
        }
    }

    @Test
    void j15DailyPurgesAndExpiry() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join carol", "join erin");
            long old = claim(s, "alice", 0, 0, 4, 4);
            long recent = claim(s, "alice", 10, 0, 14, 4);
            long carol = claim(s, "carol", 30, 0, 34, 4);
            claim(s, "erin", 40, 0, 44, 4);
            // Both of alice's claims are deleted into the bin. carol and erin go offline so that
            // only their claims can expire.
            s.run("quit carol", "quit erin", "claimadmin delete #" + old, "claimadmin delete #" + recent);
            s.config("expiry.inactive-days", 30);
            // The exempt entry "Erin" differs in case from the player name erin, yet her claim
            // must survive below.
            s.config("expiry.exempt", List.of("Erin"));
            flush(s);
            // carol and erin are marked last seen 40 days ago, past the 30-day limit. The old bin
            // entry is aged to 40 days and a log row to 200 days. The restart lets the daily jobs
            // run on this state.
            long now = System.currentTimeMillis();
            sql(s, "UPDATE players SET last_seen = ? WHERE uuid IN (?, ?)", now - 40 * DAY,
                    uuid(s, "carol"), uuid(s, "erin"));
            sql(s, "UPDATE deleted_claims SET deleted_at = ? WHERE id = ?", now - 40 * DAY, old);
            sql(s, "INSERT INTO admin_log (at, action) VALUES (?, 'old')", now - 200 * DAY);
            s.restart();

            // 6000 ticks are enough for the daily jobs to run. The wait is on the expiry line, and
            // the purge lines come in the same output.
            String log = await(s, "Removed 1 inactive claim(s).", "tick 6000");
            has(log, "Removed 1 old admin log entries.", "Removed 1 claim(s) from the recycle bin",
                    "Expired claim 'Claim 1' (#" + carol + ") of carol: inactive for over 30 days.");
            assertFalse(claimed(s, 30, 0));
            assertTrue(claimed(s, 40, 0));
            String bin = await(s, "Recycle bin", "claimadmin restore");
            // The expired claim goes into the bin with reason "expired". The recent deletion
            // stays, while the 40-day-old one was purged.
            has(bin, "#" + carol + " Claim 1 of carol, deleted (expired)", "#" + recent + " Claim 2 of alice");
            assertFalse(bin.contains("#" + old + " "), bin);
        }
    }

    @Test
    void j16AccrualForActivePlayersUpToMax() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Earned blocks are capped at 20, so the total can reach at most 120. The reload makes
            // the new cap take effect.
            s.config("claim-blocks.max-earned", 20);
            s.run("claimadmin reload", "join bob", "as bob goto 20 65 20", "tick 6000");
            // After one period, 8 blocks were earned: 100 + 8 = 108.
            has(s.run("as bob /claim list"), "Claim blocks: 108 free, 0 used, 108 total");
            s.run("tick 6000");
            // bob did not move during this period, so he earned nothing.
            has(s.run("as bob /claim list"), "108 total");
            s.run("as bob goto 30 65 30", "tick 6000");
            has(s.run("as bob /claim list"), "116 total");
            s.run("as bob goto 40 65 40", "tick 6000");
            // A third move would give 124, but the cap of 20 earned blocks holds the total at 120.
            has(s.run("as bob /claim list"), "120 total");
        }
    }

    @Test
    void adminCommandsNeedTheirPermission() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join bob");
            String out = s.run("as bob /claimadmin blocks give bob 5", "as bob /claimadmin bypass",
                    "as bob /claimadmin flytime bob", "as bob /claimadmin delete #1", "as bob /claimadmin restore",
                    "as bob /claimadmin log", "as bob /claimadmin import griefprevention");
            // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
            // is exactly how often the denial appears: once for each of the seven commands.
            assertEquals(7, out.split("You don't have permission to do that.", -1).length - 1, out);
            // The denied "give" must not have changed bob's default 100 blocks.
            has(s.run("as bob /claim list"), "100 total");
        }
    }

    @Test
    void blocksOnOfflinePlayerCountTheirClaimsAndLast() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join carol");
            claim(s, "carol", 0, 0, 4, 4);
            s.run("quit carol");
            // carol's 5x5 claim uses 25 blocks. Free 50 means total 75, so the bonus is 75 - 100 =
            // -25. Taking 30 leaves 20 free, and the bonus drops to -55.
            await(s, "carol now has 50 free claim blocks (admin bonus -25).", "claimadmin blocks set carol 50");
            await(s, "carol now has 20 free claim blocks (admin bonus -55).", "claimadmin blocks take carol 30");
            // The offline changes hold when she joins: 20 free + 25 used = 45 total.
            has(s.run("join carol", "as carol /claim list"), "Claim blocks: 20 free, 25 used, 45 total");
            // The lines test an unknown action, a missing amount, and an amount that is not a
            // number. None may change her 45 total.
            String bad = s.run("claimadmin blocks add carol 5", "claimadmin blocks give carol",
                    "claimadmin blocks give carol lots");
            has(bad, "blocks give|take|set <player> <amount>", "The amount must be a whole number, 0 or more.");
            has(s.run("as carol /claim list"), "45 total");
        }
    }

    @Test
    void restoreRefusesOverlapExistingAndMissing() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            long id = claim(s, "alice", 0, 0, 9, 9);
            s.run("claimadmin delete #" + id);
            // bob's 5..14 claim covers part of alice's deleted 0..9, so her restore must be
            // refused.
            long bobs = claim(s, "bob", 5, 5, 14, 14);
            await(s, "would overlap", "claimadmin restore #" + id);
            has(s.output(), "#" + id + " would overlap claim #" + bobs + " Claim 1 of bob.");
            assertFalse(claimed(s, 0, 0));
            // Restoring with a player name lists that player's bin entries instead of restoring
            // one.
            await(s, "#" + id + " Claim 1 of alice", "claimadmin restore alice");
            await(s, "Claim #" + bobs + " exists already; there is nothing to restore.", "claimadmin restore #" + bobs);
            await(s, "There is no #99 in the recycle bin.", "claimadmin restore #99");
            has(s.run("claimadmin restore nobody"), "No player called nobody has played here.");

            s.run("claimadmin delete #" + bobs);
            // A bare id without "#" is accepted. With bob's claim deleted, alice's restores, and
            // now bob's overlaps hers.
            await(s, "Claim #" + id + " Claim 1 of alice restored.", "claimadmin restore " + id);
            await(s, "#" + bobs + " would overlap claim #" + id, "claimadmin restore #" + bobs);
        }
    }

    @Test
    void purgeTakesOneGroupOrOneEntryOnly() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            long a = claim(s, "alice", 0, 0, 4, 4);
            long b = claim(s, "alice", 10, 0, 14, 4);
            long c = claim(s, "alice", 20, 0, 24, 4);
            s.run("claimadmin delete #" + a, "claimadmin delete #" + b, "claimadmin delete #" + c);
            await(s, "#" + c + " ", "claimadmin restore");
            // Only b is marked as expired, so "purge expired" affects just that entry.
            sql(s, "UPDATE deleted_claims SET reason = 'EXPIRED' WHERE id = ?", b);

            // The confirmed purge runs first and removes b. The unconfirmed check that follows
            // then finds nothing left.
            await(s, "Nothing to purge (expired claims).", "claimadmin restore purge expired confirm",
                    "claimadmin restore purge expired");
            has(s.output(), "Purged 1 entries (expired claims).");
            String bin = await(s, "Recycle bin", "claimadmin restore");
            has(bin, "#" + a + " ", "#" + c + " ");
            assertFalse(bin.contains("#" + b + " "), bin);

            await(s, "Purge #" + a + " Claim 1 of alice for good?", "claimadmin restore purge #" + a);
            // A single-entry purge also works with the bare id.
            await(s, "#" + a + " Claim 1 purged.", "claimadmin restore purge " + a + " confirm");
            await(s, "There is no #" + a + " in the recycle bin.", "claimadmin restore purge #" + a + " confirm");
            has(s.run("claimadmin restore purge", "claimadmin restore purge soon"),
                    "Usage: /claimadmin restore purge <admin|expired|all|#id> [confirm]");
            // After purging b and a, only c remains, so "purge all" below removes exactly one
            // entry.
            await(s, "#" + c + " Claim 3 of alice", "claimadmin restore");
            await(s, "Purged 1 entries (all deleted claims).", "claimadmin restore purge all confirm");
        }
    }

    @Test
    void expirySparesOnlineAndUuidExemptOwners() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join bob", "join dave", "join carol");
            claim(s, "bob", 0, 0, 4, 4);
            claim(s, "dave", 10, 0, 14, 4);
            claim(s, "carol", 20, 0, 24, 4);
            s.run("quit dave", "quit carol");
            s.config("expiry.inactive-days", 30);
            // dave is exempted by his UUID in upper case, while his claim must still survive. This
            // shows the UUID is matched regardless of case.
            s.config("expiry.exempt", List.of(uuid(s, "dave").toUpperCase()));
            flush(s);
            // Every player is marked 40 days inactive before the restart.
            sql(s, "UPDATE players SET last_seen = ?", System.currentTimeMillis() - 40 * DAY);
            s.restart();
            // bob's join resets his last_seen. It is aged again after a flush, and the assert
            // checks that the write took effect.
            s.run("join bob");
            flush(s);
            sql(s, "UPDATE players SET last_seen = ? WHERE uuid = ?", System.currentTimeMillis() - 40 * DAY,
                    uuid(s, "bob"));
            assertTrue(sql(s, "SELECT last_seen FROM players WHERE uuid = ?", uuid(s, "bob"))
                    < System.currentTimeMillis() - 30 * DAY);

            await(s, "Removed 1 inactive claim(s).", "tick 6000");
            // bob's claim survives despite the old last_seen because he is online. dave's survives
            // through the exemption, and only carol's expires.
            assertTrue(claimed(s, 0, 0));
            assertTrue(claimed(s, 10, 0));
            assertFalse(claimed(s, 20, 0));
        }
    }
}
