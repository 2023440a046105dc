/*
 * Tests of the server and admin jobs (J1-J16): each starts the stand-in server with the plugin and
 * plays the console and players as a user would.
 */
package com.valvilio.claimora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvilio.claimora.api.ClaimoraApi;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Checks the plugin end to end through the test server's command runner: each test starts a server
 * in a try-with-resources block, feeds console and player commands through run, claim, config and
 * restart, and asserts on the returned output text. State is also read through ClaimoraApi, the
 * files in the data folder and, for saved balances, the SQLite database itself. Tests share no
 * state because each builds its own server, but inside a test the order of commands matters, since
 * later steps rely on the claims, owners and files made by earlier ones.
 */
class ServerAdminIT {

    /** One number read from the plugin's database. */
    private static long query(TestServer s, String sql) throws Exception {
        // Each call opens its own JDBC connection to claimora.db in the data folder, and
        // try-with-resources closes the result set, statement and connection again, so a query
        // also works after the server has stopped.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s.dataFolder(), "claimora.db"));
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // An empty result fails the test with the SQL text as the message, rather than
            // throwing from getLong.
            assertTrue(rs.next(), sql);
            // Only the first column of the first row is read; a SQL NULL comes back as 0 under
            // JDBC rules.
            return rs.getLong(1);
        }
    }

    /** The file in the data folder as text. */
    private static String file(TestServer s, String name) throws Exception {
        // Files.readString decodes the file as UTF-8 and throws if it is missing, which fails the
        // calling test.
        return Files.readString(new File(s.dataFolder(), name).toPath());
    }

    @Test
    void j01StartWritesFilesAndStopSavesBalances() throws Exception {
        // Closing the server at the end of the block shuts down the plugin even when an assertion
        // fails.
        try (TestServer s = TestServer.start()) {
            String log = s.output();
            assertTrue(log.contains("Claimora 1.0.0 enabled."), log);
            assertTrue(log.contains("Storage: SQLite, 0 claims loaded."), log);
            assertTrue(new File(s.dataFolder(), "config.yml").isFile());
            assertTrue(new File(s.dataFolder(), "messages.yml").isFile());
            assertNotNull(ClaimoraApi.get());
            s.run("join alice");
            String uuid = s.server().player("alice").getUniqueId().toString();
            // Corners 0,0 and 9,9 are inclusive, so the claim is 10x10 = 100 blocks, the "100
            // used" checked after the restart.
            s.claim("alice", 0, 0, 9, 9);
            // The order matters: the bonus is given before stop, so the database query below must
            // see the value that stop saved.
            s.run("claimadmin blocks give alice 40", "stop");
            // Stop wrote the balance and closed the database (no write-ahead log is left behind).
            assertEquals(40, query(s, "SELECT admin_bonus FROM players WHERE uuid = '" + uuid + "'"));
            assertFalse(new File(s.dataFolder(), "claimora.db-wal").exists());
            // Restart reloads everything from disk, so the claim count and the balance below show
            // what was saved, not what was held in memory.
            s.restart();
            assertTrue(s.output().contains("Storage: SQLite, 1 claim loaded."), s.output());
            // With the 100 starting blocks seen for a new player elsewhere in this class, this
            // fits 100 - 100 used + 40 bonus = 40 free.
            assertTrue(s.run("join alice", "as alice /claim list").contains("[alice] Claim blocks: 40 free, 100 used"));
        }
    }

    @Test
    void j02ConfigBackFill() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Written in the older layout, an enabled list under options and a particles flag
            // under visuals, which the updater must move to the five keys named in the log.
            String oldConfig = "update-config-files: true\noptions:\n  enabled: [pvp, claim-fly]\n"
                    + "visuals:\n  bedrock:\n    particles: false\n";
            Files.writeString(new File(s.dataFolder(), "config.yml").toPath(), oldConfig);
            // A messages file holding only one key, with custom text, so the updater must keep
            // that text and add every other message.
            Files.writeString(new File(s.dataFolder(), "messages.yml").toPath(), "admin-need-id: 'Which claim?'\n");
            s.restart();
            String log = s.output();
            assertTrue(log.contains("Moved old settings in config.yml to claim-options.crop-trampling,"
                    + " claim-options.hostile-spawns, claim-options.pvp, claim-fly.owners-can-block,"
                    + " visuals.bedrock.borders (same behaviour)."), log);
            assertTrue(log.contains("new messages to messages.yml"), log);
            // The backup must hold the exact text from before the update, byte for byte.
            assertEquals(oldConfig, file(s, "config.yml.bak"));
            String config = file(s, "config.yml");
            // New options arrive with their explanatory comment line directly above the key.
            assertTrue(config.contains("# Print the banner at start; when false, a single log line is printed.\n"
                    + "startup-banner: true"), config);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "config.yml"));
            // pvp was listed in the old enabled list and must come out true; crop-trampling was
            // not listed and must come out false.
            assertTrue(yaml.getBoolean("claim-options.pvp"));
            assertFalse(yaml.getBoolean("claim-options.crop-trampling"));
            assertTrue(yaml.getBoolean("claim-fly.owners-can-block"));
            // The old particles: false must become the displays value for borders.
            assertEquals("displays", yaml.getString("visuals.bedrock.borders"));
            assertTrue(file(s, "messages.yml.bak").contains("Which claim?"));
            assertTrue(file(s, "messages.yml").contains("# Plain text: shown instead of a world name.\n"
                    + "admin-world-missing:"));
            // The kept message and a back-filled one both reach the console.
            String out = s.run("claimadmin inspect", "claimadmin inspect 99");
            assertTrue(out.contains("[console] Which claim?"), out);
            assertTrue(out.contains("[console] There is no claim #99."), out);
        }
    }

    @Test
    void j03ReloadRereadsConfigAndMessages() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            s.claim("alice", 0, 0, 9, 9);
            File messages = new File(s.dataFolder(), "messages.yml");
            // The replace matches the exact default line; if the default text changes, nothing is
            // replaced and the Fresh. check below fails.
            Files.writeString(messages.toPath(), file(s, "messages.yml")
                    .replace("reloaded: '<green>Claimora''s config and messages were reloaded.'", "reloaded: 'Fresh.'"));
            s.config("claims.min-width", 3);
            s.config("claims.min-area", 9);
            // tick 20 lets the server run for 20 ticks after the reload so the borders have time
            // to be taken down and drawn again.
            String out = s.run("claimadmin reload", "tick 20");
            assertTrue(out.contains("[console] Fresh."), out);
            // The borders are taken down and drawn again.
            assertTrue(out.contains("[alice packets] spawned 0 block displays, destroyed 8"), out);
            // indexOf finds the first occurrence, so the new drawing must come after the teardown
            // in the output.
            assertTrue(out.indexOf("[alice packets] spawned 8 block displays, destroyed 0")
                    > out.indexOf("destroyed 8"), out);
            // Two right clicks on the same block make a 1x1 selection, below the new minimums of
            // width 3 and area 9.
            out = s.run("as alice right 20 64 20", "as alice right 20 64 20");
            assertTrue(out.contains("too small (at least 3 wide and 9 blocks)"), out);
        }
    }

    @Test
    void j04MemoryLinePerCounter() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            s.claim("alice", 0, 0, 9, 9);
            String out = s.run("claimadmin memory");
            assertTrue(out.startsWith("[console] Claimora memory:"), out);
            assertTrue(out.contains("[console] Online players: 1"), out);
            // The count in brackets is the number of owners: one claim with one owner.
            assertTrue(out.contains("[console] Claims (owners): 1 (1)"), out);
            assertTrue(out.contains("[console] Server heap used / max: "), out);
            // The memory report must print exactly 21 console lines, so adding or removing a
            // counter changes this number.
            assertEquals(21, out.lines().filter(l -> l.startsWith("[console] ")).count(), out);
        }
    }

    @Test
    void j05ClaimsAndInspect() throws Exception {
        try (TestServer s = TestServer.start()) {
            // carol is made an operator so she may use the admin commands as a player; alice is
            // not.
            s.run("join alice", "join carol", "op carol");
            s.claim("alice", 0, 0, 9, 9);
            String out = s.run("claimadmin claims alice", "claimadmin inspect #1", "claimadmin claims server",
                    "claimadmin claims nobody", "claimadmin info x", "claimadmin inspect");
            assertTrue(out.contains("[console] Claims of alice\n[console] 1 claims covering 100 blocks | online now\n"
                    + "[console] #1 Claim 1 in world at 4, 4 (10x10)"), out);
            assertTrue(out.contains("[console] Claim #1 Claim 1\n[console] Owner: alice ("), out);
            assertTrue(out.contains("[console] World: world, from 0, 0 to 9, 9"), out);
            assertTrue(out.contains("[console] Server claims\n[console] 0 server claims"), out);
            assertTrue(out.contains("[console] No player called nobody has played here."), out);
            assertTrue(out.contains("[console] x isn't a claim id."), out);
            assertTrue(out.contains("[console] Give a claim id, like #12."), out);
            // A player gets the list as a dialog; its button opens the inspect screen.
            out = s.run("as carol /claimadmin claims alice", "as carol click 0");
            assertTrue(out.contains("[carol dialog] Claims of alice\n1 claims covering 100 blocks | online now\n"
                    + "[0] #1 Claim 1 (0 subclaims)"), out);
            assertTrue(out.contains("[carol dialog] Claim #1 Claim 1\nOwner: alice"), out);
            // The button order is fixed, and click indexes in other tests depend on it.
            assertTrue(out.contains("[0] Teleport\n[1] Trusted players (0)\n[2] Rename\n[3] Transfer\n[4] Options\n"
                    + "[5] Resize\n[6] Log\n[7] Delete\n[8] Claims of alice"), out);
            // Standing inside the claim, info with no id picks the claim under the player.
            out = s.run("as carol goto 3 65 3", "as carol /claimadmin info");
            assertTrue(out.contains("[carol dialog] Claim #1 Claim 1"), out);
        }
    }

    @Test
    void j06TeleportToClaim() throws Exception {
        try (TestServer s = TestServer.start()) {
            // carol starts at 100,65,100, well outside alice's claim, so the checks below show
            // that she really moved.
            s.run("join alice", "join carol", "op carol", "as carol goto 100 65 100");
            s.claim("alice", 0, 0, 9, 9);
            // The home set at 2,65,2 is where a plain tp lands, as the block x and z checks below
            // show.
            s.run("as alice goto 2 65 2", "as alice /claim sethome");
            String out = s.run("as carol /claimadmin tp #1");
            assertTrue(out.contains("carol teleported to claim #1 'Claim 1' of alice"), out);
            assertTrue(out.contains("[carol] Welcome to Claim 1."), out);
            Location at = s.server().player("carol").getLocation();
            assertEquals(2, at.getBlockX());
            assertEquals(2, at.getBlockZ());
            // With the center option she lands near the middle of 0..9, about 5, 5, with up to one
            // block of slack on each axis.
            s.run("as carol /claimadmin tp 1 center");
            at = s.server().player("carol").getLocation();
            assertTrue(Math.abs(at.getX() - 5) <= 1 && Math.abs(at.getZ() - 5) <= 1, at.toString());
            // The id is accepted with or without the leading #; tp refuses the console because
            // only a player can be moved.
            out = s.run("as carol /claimadmin tp #7", "claimadmin tp 1");
            assertTrue(out.contains("[carol] There is no claim #7."), out);
            assertTrue(out.contains("[console] Only players can do that."), out);
        }
    }

    @Test
    void j07TrustRenameTransferAnyClaim() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob", "join carol", "op carol");
            s.claim("alice", 0, 0, 9, 9);
            // bob's claim covers 20..24 by 0..4, 5x5 = 25 blocks, the size shown in the transfer
            // dialog.
            s.claim("bob", 20, 0, 24, 4);
            // zed never joined, so trust must fail without creating a player.
            String out = s.run("claimadmin trust 1 bob", "claimadmin untrust 1 bob", "claimadmin rename 1 Farm",
                    "claimadmin trust 1 zed");
            assertTrue(out.contains("[console] bob may now build in Claim 1 (Build)."), out);
            assertTrue(out.contains("[console] bob is no longer trusted in Claim 1."), out);
            assertTrue(out.contains("[console] The claim is now called Farm."), out);
            assertTrue(out.contains("[console] No player called zed has played here."), out);
            ClaimoraApi api = ClaimoraApi.get();
            assertEquals("Farm", api.claimById(1).orElseThrow().name());
            // A player confirms in a dialog; bob's claim takes a new name beside alice's "Claim 1".
            s.run("claimadmin rename 1 Claim 1");
            out = s.run("as carol /claimadmin transfer 2 alice");
            assertTrue(out.contains("[carol dialog] Transfer Claim 1?\nClaim #2 Claim 1 (25 blocks) goes from bob to alice."
                    + " No claim blocks are charged.\n[0] Confirm\n[1] Cancel"), out);
            // The transfer only happens on confirm; click 0 is the Confirm button of the dialog
            // above.
            out = s.run("as carol click 0");
            assertTrue(out.contains("[carol] Claim #2 Claim 1 2 went from bob to alice."), out);
            assertTrue(out.contains("[alice] An admin gave you the claim Claim 1 2."), out);
            assertEquals(s.server().player("alice").getUniqueId(), api.claimById(2).orElseThrow().owner());
            // The console transfers at once, here to the server.
            out = s.run("claimadmin transfer 2 server");
            assertTrue(out.contains("[console] Claim #2 Claim 1 2 went from alice to Server."), out);
            // A server-owned claim reports a null owner through the API.
            assertEquals(null, api.claimById(2).orElseThrow().owner());
        }
    }

    @Test
    void j08AdminClaimAndFreeResize() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join carol", "op carol");
            s.claim("alice", 0, 0, 9, 9);
            String out = s.run("as carol /claimadmin adminclaim");
            assertTrue(out.contains("[carol] Your next wand selection becomes a server claim."), out);
            // claim returns the output of the selection, which includes the creation message.
            out = s.claim("carol", 40, 40, 49, 49);
            assertTrue(out.contains("[carol] Server claim #2 Server claim 1 made (10x10)."), out);
            out = s.run("claimadmin claims server", "as carol /claim list", "claimadmin adminclaim");
            // The centre of 40..49 is (40 + 49) / 2 = 44.
            assertTrue(out.contains("[console] #2 Server claim 1 in world at 44, 44 (10x10)"), out);
            // A server claim costs carol nothing, so her balance stays at 100 free and 0 used.
            assertTrue(out.contains("[carol] Claim blocks: 100 free, 0 used"), out);
            assertTrue(out.contains("[console] Only players can do that."), out);
            // An armed resize grabs alice's corner; alice had no blocks left, yet it goes through.
            out = s.run("as carol /claimadmin resize #1", "as carol right 0 64 0", "as carol right -5 64 -5",
                    "as carol right");
            assertTrue(out.contains("[carol] Grab a corner of claim #1 Claim 1 with the wand to resize it for free."), out);
            // Moving the minimum corner to -5 while the maximum stays at 9 gives 9 - (-5) + 1 = 15
            // on each side.
            assertTrue(out.contains("[carol] Claim #1 Claim 1 of alice is now 15x15."), out);
            assertEquals(-5, ClaimoraApi.get().claimById(1).orElseThrow().minX());
            out = s.run("as carol /claimadmin resize #9");
            assertTrue(out.contains("[carol] There is no claim #9."), out);
        }
    }

    @Test
    void configUpdaterLeavesUserChoicesAlone() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A plain value above a missing key, and a data map with the user's own entries.
            String config = "visuals: 'off'\nclaim-fly:\n  tiers:\n    gold: 2h\n";
            Files.writeString(new File(s.dataFolder(), "config.yml").toPath(), config);
            s.restart();
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(s.dataFolder(), "config.yml"));
            assertEquals("off", yaml.getString("visuals"));
            assertEquals("2h", yaml.getString("claim-fly.tiers.gold"));
            // basic is absent from the user's tiers map and must stay absent.
            assertFalse(yaml.contains("claim-fly.tiers.basic"));
            assertTrue(yaml.contains("claim-fly.owners-can-block"));
            // Switched off: a missing option stays missing and no backup is made.
            new File(s.dataFolder(), "config.yml.bak").delete();
            Files.writeString(new File(s.dataFolder(), "config.yml").toPath(), "update-config-files: false\n");
            s.run("claimadmin reload");
            assertEquals("update-config-files: false\n", file(s, "config.yml"));
            assertFalse(new File(s.dataFolder(), "config.yml.bak").exists());
            // A broken file is never overwritten.
            Files.writeString(new File(s.dataFolder(), "config.yml").toPath(), "claims: [oops\n");
            String out = s.run("claimadmin reload");
            assertTrue(out.contains("config.yml has a mistake in it, so no new options were added to it."), out);
            assertEquals("claims: [oops\n", file(s, "config.yml"));
            // Reload back-fills too.
            Files.writeString(new File(s.dataFolder(), "config.yml").toPath(), "metrics: false\n");
            out = s.run("claimadmin reload");
            assertTrue(out.contains("new options to config.yml"), out);
            assertTrue(file(s, "config.yml").contains("startup-banner: true"));
        }
    }

    @Test
    void adminCommandsRefuseBadTargets() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob", "join carol", "op carol");
            s.claim("alice", 0, 0, 9, 9);
            // Each command hits a different refusal: an owner as transfer or trust target, an
            // untrusted player, a name with a slash, a negative id and an unknown claim.
            String out = s.run("claimadmin transfer 1 alice", "claimadmin trust 1 alice", "claimadmin untrust 1 bob",
                    "claimadmin rename 1 bad/name", "claimadmin inspect -3", "claimadmin rename 5 X",
                    "as bob /claimadmin claims alice", "as bob /claimadmin reload");
            assertTrue(out.contains("[console] alice already owns that claim."), out);
            assertTrue(out.contains("[console] That player is you or already owns this claim."), out);
            assertTrue(out.contains("[console] bob isn't trusted here."), out);
            assertTrue(out.contains("[console] A name needs 1 to 32 letters"), out);
            assertTrue(out.contains("[console] -3 isn't a claim id."), out);
            assertTrue(out.contains("[console] There is no claim #5."), out);
            // split with limit -1 keeps trailing empty strings, so the piece count minus one is
            // the exact number of refusals, two, even when the text ends the output.
            assertEquals(2, out.split("\\[bob] You don't have permission to do that.", -1).length - 1, out);
            // A confirm dialog left open while the owner changed does nothing.
            s.run("as carol /claimadmin transfer 1 bob", "claimadmin transfer 1 server");
            out = s.run("as carol click 0");
            assertTrue(out.contains("[carol] Claim #1 changed owner in the meantime. Nothing was done."), out);
            assertEquals(null, ClaimoraApi.get().claimById(1).orElseThrow().owner());
            // Without an armed resize an admin cannot grab another player's corner; a step back
            // disarms the server-claim mode.
            s.claim("bob", 20, 0, 24, 4);
            // Holding the wand without an armed resize, a right click on bob's corner only reports
            // the owner and size.
            out = s.run("as carol hold wand", "as carol right 20 64 0");
            assertTrue(out.contains("[carol] This land belongs to bob (5x5)."), out);
            // adminclaim is armed, one corner is set at 40,64,40, and a left click cancels the
            // selection, which also ends server-claim mode.
            out = s.run("as carol /claimadmin adminclaim", "as carol right 40 64 40", "as carol left");
            assertTrue(out.contains("[carol] Selection cancelled."), out);
            out = s.claim("carol", 40, 40, 44, 44);
            // The next selection, 40..44 by 40..44, is a normal claim: 5x5 = 25 blocks charged,
            // 100 - 25 = 75 left, which shows the mode was disarmed.
            assertTrue(out.contains("[carol title] Land claimed! / Cost 25 blocks, 75 left"), out);
        }
    }
}
