/*
 * Tests of the player jobs J28-J36 (abandon, teleports, trapped, buying blocks, claim options,
 * claim bans, claim fly, help and the enter/leave notices): each starts the stand-in server with
 * the plugin and plays the players as a user would. Warm-ups and grace times run on the wall
 * clock, so those tests wait a little before the next tick.
 */
package com.valvilio.claimora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvilio.claimora.api.ClaimoraApi;
import com.valvilio.claimora.menu.MenuService;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Runs each player job end to end on a fresh TestServer opened in try-with-resources, so every
 * test starts from an empty world and default settings, and the server is closed even when an
 * assertion fails. Each step is a text command passed to run, which returns the printed output;
 * assertions search that text for tagged lines such as "[alice]", "[alice dialog]" or "[alice
 * actionbar]", and menu buttons are picked with "click <slot>". Every config change here is
 * followed by "claimadmin reload" before the setting is relied on. Timed behaviour goes through
 * after, which lets real time pass and then ticks the server so the scheduled check can report.
 */
class PlayerLifeIT {

    /** Lets wall-clock time pass (warm-ups, grace), then runs a few ticks; returns what they printed. */
    private static String after(TestServer s, long ms) throws InterruptedException {
        // The sleep has to outlast the warm-up or grace time, because those are measured in real
        // time and not in ticks. Callers pass 1100 ms for one-second settings, which leaves a 100
        // ms margin.
        Thread.sleep(ms);
        // Four ticks give the scheduled warm-up or grace task a chance to see that its time is up
        // and print its result, which the caller then searches.
        return s.run("tick 4");
    }

    private static StandInPlayer player(TestServer s, String name) {
        // Used only after a "join <name>" command, so the player exists on the server.
        return s.server().player(name);
    }

    @Test
    void j28AbandonWithConfirmDialog() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            s.claim("alice", 10, 10, 19, 19);
            // Before the goto, alice is outside her claim, so abandon is refused and no dialog
            // opens.
            assertTrue(s.run("as alice /claim abandon").contains("[alice] You are not standing in a claim."));
            String out = s.run("as alice goto 14 65 14", "as alice /claim abandon");
            assertTrue(out.contains("[alice dialog] Abandon Claim 1?"), out);
            // The claim spans 10 to 19 inclusive on both axes, so it is 10x10 = 100 blocks, and
            // that is what the refund promises.
            assertTrue(out.contains("This 10x10 claim is given up and its 100 claim blocks come back to you."), out);
            // Button 1 declines the dialog, so alice still has her one claim.
            s.run("as alice click 1");
            assertEquals(1, ClaimoraApi.get().claimsOf(player(s, "alice").getUniqueId()).size());
            // Button 0 confirms the dialog, and the claim and its 100 blocks go back.
            out = s.run("as alice /claim abandon", "as alice click 0");
            assertTrue(out.contains("[alice] Claim abandoned. 100 blocks came back; you have 100."), out);
            assertTrue(ClaimoraApi.get().claimsOf(player(s, "alice").getUniqueId()).isEmpty());
        }
    }

    @Test
    void j29TeleportWarmupLandingCooldownAndHome() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The warm-up is given as a double. One second keeps the real-time waits below short.
            s.config("teleport.warmup-seconds", 1.0);
            s.run("claimadmin reload", "join alice");
            s.claim("alice", 10, 10, 19, 19);
            // Lava under the centre column: the landing must find another spot in the claim.
            s.run("as alice hold empty", "block 14 64 14 lava");
            // An unknown name is refused outright and starts no warm-up.
            assertTrue(s.run("as alice /claim tp nowhere")
                    .contains("[alice] You have no claim called nowhere that you can teleport to."));
            // Lower-case "claim 1" still finds Claim 1, so the name lookup ignores case.
            String out = s.run("as alice /claim tp claim 1");
            assertTrue(out.contains("[alice actionbar] Teleporting to Claim 1"), out);
            out = after(s, 1100);
            assertTrue(out.contains("[alice] Welcome to Claim 1."), out);
            Location at = player(s, "alice").getLocation();
            // The landing must fall inside the claim's square from 10 to 19. The next line checks
            // that it avoids the lava column at 14,14.
            assertTrue(at.getBlockX() >= 10 && at.getBlockX() <= 19 && at.getBlockZ() >= 10 && at.getBlockZ() <= 19, at.toString());
            assertFalse(at.getBlockX() == 14 && at.getBlockZ() == 14, at.toString());
            // Y 65 is one above the ground at 64, so she stands on the surface.
            assertEquals(65, at.getBlockY());
            // Alice has no bypass permission yet, so a second teleport right away is refused by
            // the cooldown the first one started.
            assertTrue(s.run("as alice /claim tp Claim 1").contains("more seconds before teleporting again."));

            // The home: set inside, refused outside, then used by the next teleport.
            assertTrue(s.run("as alice goto 17 65 18", "as alice /claim sethome")
                    .contains("[alice] You will now arrive here when you teleport to Claim 1."));
            // At 3,3 she is outside the claim, so this sethome is refused and the home set at
            // 17,18 stays.
            assertTrue(s.run("as alice goto 3 65 3", "as alice /claim sethome")
                    .contains("[alice] You are not standing in a claim."));
            // The nocooldown permission lets this teleport skip the cooldown left by the earlier
            // one.
            s.run("perm alice claimora.teleport.nocooldown true", "as alice /claim tp Claim 1");
            assertTrue(after(s, 1100).contains("Welcome to Claim 1."));
            at = player(s, "alice").getLocation();
            // The home was set at block 17,18, and the teleport lands on that block's centre: 17 +
            // 0.5 and 18 + 0.5.
            assertEquals(17.5, at.getX());
            assertEquals(18.5, at.getZ());

            // The menu's teleport button: main menu, own claims, the claim, Teleport.
            s.run("as alice goto 3 65 3", "as alice /claim menu", "as alice click 0", "as alice click 0");
            // This third click on slot 0 is the Teleport button on Claim 1's screen, reached
            // through the main menu and the own-claims list.
            out = s.run("as alice click 0");
            assertTrue(out.contains("[alice actionbar] Teleporting to Claim 1"), out);
            assertTrue(after(s, 1100).contains("Welcome to Claim 1."));
        }
    }

    @Test
    void j29PickListReachesItsSecondPage() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.config("claims.naming-dialog", false);
            s.config("teleport.warmup-seconds", 1.0);
            // Each claim below is 5x5 = 25 blocks, and the given blocks pay for them.
            s.run("claimadmin reload", "join alice", "claimadmin blocks give alice 1000");
            // Making one claim more than a page holds forces the list onto a second page.
            int count = MenuService.PAGE_SIZE + 1;
            for (int i = 0; i < count; i++) {
                // Claims lie on a grid seven wide with a 6-block step, so the 5-block claims keep
                // a one-block gap between them. For example, i = 8 gives x = 10 + 6 * 1 = 16 and z
                // = 10 + 6 * 1 = 16.
                int x = 10 + 6 * (i % 7);
                int z = 10 + 6 * (i / 7);
                s.claim("alice", x, z, x + 4, z + 4);
            }
            assertEquals(count, ClaimoraApi.get().claimsOf(player(s, "alice").getUniqueId()).size());
            String out = s.run("as alice hold empty", "as alice /claim tp claim");
            assertTrue(out.contains("Page 1 of 2"), out);
            // The slot right after the last claim slot on page 1 holds the Next page button, so
            // clicking PAGE_SIZE turns the page.
            assertTrue(out.contains("[" + MenuService.PAGE_SIZE + "] Next page"), out);
            out = s.run("as alice click " + MenuService.PAGE_SIZE);
            assertTrue(out.contains("Page 2 of 2"), out);
            // Claims are numbered in the order they were made, so the one claim that does not fit
            // on page 1 is Claim <count>, and it appears in slot 0 of page 2.
            assertTrue(out.contains("[0] Claim " + count), out);
            out = s.run("as alice click 0");
            assertTrue(out.contains("Teleporting to Claim " + count), out);
        }
    }

    @Test
    void j30TrappedMovesOutOfAnotherClaim() throws Exception {
        try (TestServer s = TestServer.start()) {
            // This warm-up is given as an integer, where the teleport warm-up was given as a
            // double.
            s.config("trapped.warmup-seconds", 1);
            s.run("claimadmin reload", "join alice", "join bob");
            s.claim("alice", 10, 10, 19, 19);
            // Bob is not inside any claim, so there is nothing to get him out of.
            assertTrue(s.run("as bob /claim trapped").contains("[bob] You are not in a claim."));
            // The owner can build where she stands, so she is told to dig out and is not moved.
            assertTrue(s.run("as alice goto 14 65 14", "as alice /claim trapped")
                    .contains("[alice] You can build here, so dig or build your way out."));
            // At 12,11 bob is one block inside the claim's north edge, z = 10.
            String out = s.run("as bob goto 12 65 11", "as bob /claim trapped");
            assertTrue(out.contains("[bob] Stand still for 1 seconds and you will be moved out of this claim."), out);
            out = after(s, 1100);
            assertTrue(out.contains("[bob] You are out."), out);
            Location at = player(s, "bob").getLocation();
            // He leaves across the nearest edge. From 12,11 that edge is z = 10, one block away,
            // while x = 10 is two blocks away, so z goes to 9, just past the edge, and x stays 12.
            assertEquals(9, at.getBlockZ(), at.toString());
            assertEquals(12, at.getBlockX(), at.toString());
        }
    }

    @Test
    void j31BuyClaimBlocksWithVault() throws Exception {
        // Starting with Vault gives the plugin an economy to charge. The second server below
        // starts without it.
        try (TestServer s = TestServer.start("Vault")) {
            s.run("join alice", "money alice 1000");
            String out = s.run("as alice /claim buy");
            assertTrue(out.contains("[alice dialog] Buy claim blocks"), out);
            // Button 1 is the 100-block preset. Alice has 100 blocks before this purchase, so she
            // ends up with 200.
            assertTrue(out.contains("[1] 100 blocks"), out);
            out = s.run("as alice click 1");
            assertTrue(out.contains("Buy 100 claim blocks for"), out);
            out = s.run("as alice click 0");
            assertTrue(out.contains("[alice] You bought 100 claim blocks for"), out);
            assertTrue(out.contains("You now have 200."), out);
            // The slider: any amount in range.
            out = s.run("as alice /claim buy", "as alice click 0 amount=50", "as alice click 0");
            assertTrue(out.contains("[alice] You bought 50 claim blocks for"), out);
            assertTrue(out.contains("You now have 250."), out);
            assertEquals(250L, ClaimoraApi.get().availableBlocks(player(s, "alice").getUniqueId()).orElseThrow());
            // 1000 blocks cost 2000; 1000 - 200 - 100 = 700 money is left.
            out = s.run("as alice /claim buy 1000");
            // The refusal names the price and her remaining 700, and no blocks are bought.
            assertTrue(out.contains("[alice] That costs") && out.contains("but you have") && out.contains("700"), out);
            // 5 is below the minimum of 10, so the range is reported and nothing changes.
            assertTrue(s.run("as alice /claim buy 5").contains("[alice] You can buy 10 to 5000 blocks at a time."));
        }
        try (TestServer s = TestServer.start()) {
            // With no Vault on this server, buying is refused.
            assertTrue(s.run("join alice", "as alice /claim buy 100")
                    .contains("[alice] Claim blocks can't be bought right now."));
        }
    }

    @Test
    void j32ClaimOptionsAndTheirEffects() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            s.claim("alice", 10, 10, 19, 19);
            // Bob and alice both stand inside the claim for the checks below.
            s.run("as alice hold empty", "as alice goto 14 65 14", "as bob goto 15 65 15");
            // Only the owner may open the options, so bob is refused even though he stands inside.
            assertTrue(s.run("as bob /claim options").contains("[bob] This claim isn't yours."));
            String out = s.run("as alice /claim options");
            assertTrue(out.contains("[alice dialog] Options of Claim 1"), out);
            assertTrue(out.contains("[0] Crop trampling: allowed") && out.contains("[1] Hostile mobs: spawn")
                    && out.contains("[2] PvP: on") && out.contains("[3] Claim fly: allowed"), out);
            // Allowed by default.
            assertFalse(s.run("as bob attack alice").contains("(cancelled)"));
            assertTrue(s.run("spawn-mob zombie 16 65 16").contains("spawned zombie"));
            // While trampling is allowed, stepping on the farmland turns it to dirt.
            s.run("block 12 64 12 farmland", "as alice step 12 64 12");
            assertEquals(Material.DIRT, s.server().world().getBlockAt(12, 64, 12).getType());
            // The farmland is put back first. Buttons 0 to 2 each flip one option, and the
            // reprinted dialog shows the new values.
            out = s.run("block 12 64 12 farmland", "as alice click 0", "as alice click 1", "as alice click 2");
            assertTrue(out.contains("[0] Crop trampling: blocked") && out.contains("[1] Hostile mobs: don't spawn")
                    && out.contains("[2] PvP: off"), out);
            assertTrue(s.run("as alice step 12 64 12").contains("(cancelled)"));
            assertEquals(Material.FARMLAND, s.server().world().getBlockAt(12, 64, 12).getType());
            // The mob setting holds only inside the claim, so the same spawn at 40,40 goes ahead.
            assertTrue(s.run("spawn-mob zombie 16 65 16").contains("(cancelled)"));
            assertTrue(s.run("spawn-mob zombie 40 65 40").contains("spawned zombie"));
            assertTrue(s.run("as bob attack alice").contains("(cancelled)"));
            // Claim fly blocked: even the owner may not fly here.
            s.run("perm alice claimora.fly.tier.basic true", "as alice click 3");
            assertTrue(s.run("as alice /claimfly info").contains("can fly here: no"));
        }
    }

    @Test
    void j33ClaimBansCommandsMenusAndWall() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob", "join carol");
            s.claim("alice", 10, 10, 19, 19);
            s.run("as alice hold empty", "as alice goto 14 65 14");
            // A name that has never joined the server is reported as unknown.
            assertTrue(s.run("as alice /claim ban nobody").contains("[alice] No player called nobody has played here."));
            // Alice owns this claim, so naming herself falls under the owner rule.
            assertTrue(s.run("as alice /claim ban alice").contains("[alice] You can't ban yourself or the owner of the claim."));
            String out = s.run("as alice /claim ban bob");
            assertTrue(out.contains("[alice] bob is banned from Claim 1."), out);
            assertTrue(out.contains("[bob] You have been banned from the claim Claim 1."), out);
            out = s.run("as bob goto 14 65 14");
            // The move is cancelled, and the next line checks that bob is left west of the claim's
            // edge at x = 10.
            assertTrue(out.contains("(cancelled)") && out.contains("[bob] You are banned from Claim 1."), out);
            assertTrue(player(s, "bob").getLocation().getBlockX() < 10);
            out = s.run("as alice /claim bans");
            // The list shows how long ago each ban was made, and "just now" is shown for a ban
            // made moments before.
            assertTrue(out.contains("[alice dialog] Banned from Claim 1") && out.contains("[0] bob (just now)"), out);
            assertTrue(s.run("as alice /claim unban bob").contains("[alice] bob may enter Claim 1 again."));
            // After the unban, a move into the claim goes through.
            assertFalse(s.run("as bob goto 13 65 13").contains("(cancelled)"));

            // The menus: pick carol, confirm; carol stands inside and is moved out.
            s.run("as carol goto 15 65 15");
            // Without a name, ban opens a list of players to pick from, and carol is in slot 1.
            out = s.run("as alice /claim ban");
            assertTrue(out.contains("[alice dialog] Ban from Claim 1") && out.contains("[1] carol"), out);
            out = s.run("as alice click 1");
            assertTrue(out.contains("[alice dialog] Ban carol?"), out);
            // Confirming the ban also moves carol out, because she stands inside the claim.
            out = s.run("as alice click 0");
            assertTrue(out.contains("[alice] carol is banned from Claim 1."), out);
            assertTrue(out.contains("[carol] You are banned from Claim 1 and were moved out."), out);
            Location at = player(s, "carol").getLocation();
            assertFalse(at.getBlockX() >= 10 && at.getBlockX() <= 19 && at.getBlockZ() >= 10 && at.getBlockZ() <= 19, at.toString());
            // Bob was unbanned earlier, so carol is now the only entry and sits in slot 0.
            assertTrue(out.contains("[0] carol (just now)"), out);
        }
    }

    @Test
    void j34ClaimFlyTiersInfoAndToggle() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            s.claim("alice", 10, 10, 19, 19);
            s.run("as alice hold empty", "as alice goto 14 65 14");
            // Without a tier permission she has no daily fly time.
            assertTrue(s.run("as alice /claimfly").contains("[alice] You have no claim fly time."));
            s.run("perm alice claimora.fly.tier.basic true");
            String out = s.run("as alice /claimfly info");
            // The basic tier gives 10 minutes a day, and flight stays off until she toggles it.
            assertTrue(out.contains("Claim fly: off | tier basic | left today 10m | can fly here: yes"), out);
            assertTrue(s.run("as alice /claimfly").contains("[alice] Claim fly on. Time left: 10m."));
            // Toggling inside her own claim grants flight at once.
            assertTrue(player(s, "alice").getAllowFlight());
            // "/claim fly" reaches the same command and state as "/claimfly".
            assertTrue(s.run("as alice /claim fly info").contains("Claim fly: on"));
            assertTrue(s.run("as alice /claim fly").contains("[alice] Claim fly off."));
            assertFalse(player(s, "alice").getAllowFlight());
            // Turned on outside a claim, flight comes once the player walks in.
            out = s.run("as alice goto 3 65 3", "as alice /claimfly");
            assertTrue(out.contains("you can fly once you are in a claim"), out);
            // Outside a claim the toggle is accepted, but flight is not granted yet.
            assertFalse(player(s, "alice").getAllowFlight());
            // The ticks let the plugin notice that she is now inside the claim.
            s.run("as alice goto 14 65 14", "tick 4");
            assertTrue(player(s, "alice").getAllowFlight());
            // A higher tier gives more time.
            s.run("as alice /claimfly", "perm alice claimora.fly.tier.vip true");
            assertTrue(s.run("as alice /claimfly info").contains("tier vip | left today 1h"));
        }
    }

    @Test
    void j35HelpWithBanLinesWhenBansAreOn() throws Exception {
        try (TestServer s = TestServer.start()) {
            String out = s.run("join alice", "as alice /claim help");
            assertTrue(out.contains("[alice] /claim tp [name] - teleport to a claim"), out);
            // Claim bans are on by default, so the ban lines are listed.
            assertTrue(out.contains("[alice] /claim ban <player> - keep a player out of the claim you stand in"), out);
            s.config("claim-ban.enabled", false);
            out = s.run("claimadmin reload", "as alice /claim help");
            assertTrue(out.contains("[alice] /claim abandon - give up the claim you stand in"), out);
            // With bans off, every ban line is dropped while the other lines stay.
            assertFalse(out.contains("/claim ban"), out);
        }
    }

    @Test
    void j36EnterAndLeaveNoticesInTheActionBar() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            s.claim("alice", 10, 10, 19, 19);
            // Nothing is shown while the wand is in hand (it holds the action bar).
            s.run("as alice hold empty", "as bob hold empty");
            // The owner is told it is her claim, and others are told whose claim it is.
            assertTrue(s.run("as alice goto 14 65 14").contains("[alice actionbar] Entering your claim Claim 1"));
            assertTrue(s.run("as bob goto 13 65 13").contains("[bob actionbar] Entering Claim 1 of alice"));
            // Moving to x = 3 crosses the west edge at 10, which brings the leave notice.
            assertTrue(s.run("as bob goto 3 65 13").contains("[bob actionbar] Leaving Claim 1"));
        }
    }

    // --- faults in the rules these jobs rest on ---------------------------------------

    @Test
    void teleportWarmupIsCancelledByMovingOrDamageButNotByTurning() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.config("teleport.warmup-seconds", 1.0);
            s.run("claimadmin reload", "join alice");
            s.claim("alice", 10, 10, 19, 19);
            s.run("as alice hold empty", "as alice goto 3 65 3");
            String out = s.run("as alice /claim tp Claim 1", "as alice goto 5 65 3");
            // A move of two whole blocks during the warm-up cancels it.
            assertTrue(out.contains("[alice actionbar] Teleport cancelled: you moved."), out);
            // Once cancelled, nothing happens when the warm-up time passes.
            assertFalse(after(s, 1100).contains("Welcome"));
            out = s.run("as alice /claim tp Claim 1", "as alice fall 6");
            // A six-block fall hurts her, and any damage cancels the warm-up.
            assertTrue(out.contains("[alice actionbar] Teleport cancelled: you were hurt."), out);
            assertFalse(after(s, 1100).contains("Welcome"));
            // A shift inside the same block is standing still.
            out = s.run("as alice /claim tp Claim 1", "as alice goto 5.9 65 3.9");
            assertFalse(out.contains("cancelled"), out);
            // The warm-up that survived the small shift finishes normally.
            assertTrue(after(s, 1100).contains("[alice] Welcome to Claim 1."));
        }
    }

    @Test
    void banStripsTrustRefundsPearlsAndDismountsRiders() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            s.claim("alice", 10, 10, 19, 19);
            // Bob is trusted first, so the ban can be seen taking that trust away.
            s.run("as alice hold empty", "as alice goto 14 65 14", "as alice /trust bob build");
            String out = s.run("as alice /claim ban bob", "as alice /trustlist");
            assertTrue(out.contains("[alice] bob is banned from Claim 1 and is no longer trusted there."), out);
            assertTrue(out.contains("[alice] Nobody is trusted in Claim 1."), out);
            // A banned player can't be trusted until the ban is lifted.
            assertTrue(s.run("as alice /trust bob").contains("[alice] bob is banned from this claim. Unban them first."));
            // An ender pearl thrown into the claim is refused and given back.
            out = s.run("as bob hold ender_pearl", "as bob pearl 14 65 14");
            // The pearl's landing is cancelled, the pearl is back in his inventory, and he stays
            // west of x = 10.
            assertTrue(out.contains("(cancelled)"), out);
            assertTrue(player(s, "bob").getInventory().contains(Material.ENDER_PEARL));
            assertTrue(player(s, "bob").getLocation().getBlockX() < 10);
            // A rider carried into the claim is taken off the mount and moved out.
            String id = s.run("spawn horse 15 65 15").replaceAll("(?s).*spawned horse (\\d+).*", "$1");
            // The ticks give the plugin a chance to find the banned rider inside the claim and
            // act.
            out = s.run("as bob mount " + id, "tick 4");
            assertTrue(out.contains("[bob] You are banned from Claim 1 and were moved out."), out);
            // He is taken off the horse as well as moved out.
            assertTrue(player(s, "bob").getVehicle() == null, out);
            Location at = player(s, "bob").getLocation();
            assertFalse(at.getBlockX() >= 10 && at.getBlockX() <= 19 && at.getBlockZ() >= 10 && at.getBlockZ() <= 19, at.toString());
        }
    }

    @Test
    void flyEndsPastTheClaimEdgeAfterGraceWithoutFallDamageAndStopsInFights() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A one-second grace is set as an integer and applied by the reload.
            s.config("claim-fly.grace-seconds", 1);
            s.run("claimadmin reload", "join alice", "join bob", "perm alice claimora.fly.tier.basic true");
            s.claim("alice", 10, 10, 19, 19);
            // "/claimfly" turns claim fly on, and "fly on" then puts her in the air.
            s.run("as alice hold empty", "as alice goto 14 65 14", "as alice /claimfly", "as alice fly on");
            // Z 5 is outside the claim's north edge at 10, and at height 70 she is airborne.
            String out = s.run("as alice goto 14 70 5");
            assertTrue(out.contains("[alice actionbar] Outside the claim: flight ends in 1s"), out);
            assertTrue(player(s, "alice").getAllowFlight(), "still flying during the grace time");
            out = after(s, 1100);
            assertTrue(out.contains("[alice actionbar] Flight ended."), out);
            assertFalse(player(s, "alice").getAllowFlight());
            assertTrue(s.run("as alice fly off").contains("(cancelled)"));
            // Health is still the full 20 after flight ended five blocks above the ground, so the
            // drop cost no fall damage.
            assertEquals(20.0, player(s, "alice").getHealth());
            // Back in the claim the flight returns; a PvP hit ends it and locks it for a while.
            s.run("as alice goto 14 65 14", "tick 4");
            // After re-entering the claim and a few ticks, flight is granted again.
            assertTrue(player(s, "alice").getAllowFlight());
            out = s.run("as bob goto 15 65 15", "as bob attack alice");
            assertTrue(out.contains("[alice] Flight stopped by a fight. You can fly again in 10 seconds."), out);
            assertFalse(player(s, "alice").getAllowFlight());
            // Turning claim fly on during the lock is refused.
            assertTrue(s.run("as alice /claimfly").contains("[alice] You were in a fight. You can fly again in"));
        }
    }
}
