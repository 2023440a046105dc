/*
 * Tests of the protection jobs and the jobs for other plugins (J37-J46): players breaking, placing,
 * using and attacking in a claim, world events fired from the console, the API service, the
 * PlaceholderAPI and WorldGuard stand-ins, the update check, metrics and a menu add-on. Then tests of
 * the rules these rest on: trust levels against each kind of interaction, explosions, pistons.
 */
package com.valvilio.claimora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import com.valvilio.claimora.api.ClaimCreateEvent;
import com.valvilio.claimora.api.ClaimInfo;
import com.valvilio.claimora.api.ClaimoraApi;
import com.valvilio.claimora.menu.MenuAddon;

import standin.VersionApi;

/**
 * Checks protection and the hooks for other plugins by driving a TestServer with text commands.
 * Each test asserts on the printed output, where a refused event shows "(cancelled)" or a "denied"
 * note, and on blocks read back with type. Most tests build the same scene with withClaim, in
 * which alice claims 10..18 with the wand and bob joins untrusted. Plugin names passed to start,
 * such as PlaceholderAPI, WorldGuard or Vault, load those integrations. spawn pulls the numeric
 * entity id from the server's reply so later commands can target that entity. Config changes apply
 * after "claimadmin reload" or a restart.
 */
class ProtectionIntegrationIT {

    /** Alice's claim in most tests: x and z from 10 to 18 (81 blocks). */
    private static final String[] ALICE_CLAIM = {"join alice", "join bob", "as alice /claim wand",
            "as alice hold wand", "as alice right 10 64 10", "as alice right 18 64 18", "as alice right",
            "as alice goto 14 65 14", "as alice hold empty", "as bob hold empty"};

    /** Starts a server where alice owns the claim 10..18 and bob is a stranger. */
    private static TestServer withClaim(String... outside) {
        // Plugin names are passed on to start, so the same claim scene can run with an integration
        // loaded.
        TestServer s = TestServer.start(outside);
        // The script ends with alice standing in her claim and both players' hands empty. The bare
        // right-click before that confirms the two wand corners.
        s.run(ALICE_CLAIM);
        return s;
    }

    /** The material of a block of the world. */
    private static Material type(TestServer s, int x, int y, int z) {
        // Reads the block straight from the world, so assertions see what a cancelled or allowed
        // event actually left behind.
        return s.server().world().getType(x, y, z);
    }

    /** The entity id a "spawn" line printed. */
    private static String spawn(TestServer s, String what) {
        // The pattern takes any entity kind and captures the digits after it as the id.
        Matcher m = Pattern.compile("spawned \\w+ (\\d+)").matcher(s.run("spawn " + what));
        // A reply with no id fails the test here, before group is called.
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void j37BreakAndPlaceNeedTrust() throws Exception {
        try (TestServer s = withClaim()) {
            s.run("join carol");
            // The break is refused and the owner is named, so the grass at y 64 stays.
            String out = s.run("as bob break 12 64 12");
            assertTrue(out.contains("(cancelled)") && out.contains("[bob] This land belongs to alice."), out);
            assertEquals(Material.GRASS_BLOCK, type(s, 12, 64, 12));
            assertTrue(s.run("as bob place 12 65 12 stone").contains("(cancelled)"));
            assertEquals(Material.AIR, type(s, 12, 65, 12));
            // Emptying a bucket counts as placing, so it needs trust too.
            assertTrue(s.run("as bob hold water_bucket", "as bob bucket empty 13 65 13").contains("(cancelled)"));
            assertEquals(Material.AIR, type(s, 13, 65, 13));
            // A bed whose head reaches into the claim is refused as a whole.
            assertTrue(s.run("as bob place 12 65 19 red_bed").contains("(cancelled)"));
            // The foot block at z 19 lies just past the claim's edge at 18, yet nothing is placed.
            assertEquals(Material.AIR, type(s, 12, 65, 19));
            // Outside any claim, breaking is free.
            assertFalse(s.run("as bob break 30 64 30").contains("(cancelled)"));
            assertEquals(Material.AIR, type(s, 30, 64, 30));

            // Build trust lets carol both break and place.
            s.run("as alice /trust carol build");
            assertFalse(s.run("as carol break 12 64 12", "as carol place 13 64 13 stone").contains("(cancelled)"));
            assertEquals(Material.AIR, type(s, 12, 64, 12));
            assertEquals(Material.STONE, type(s, 13, 64, 13));
        }
    }

    @Test
    void j38RightClickUseByTrustLevel() throws Exception {
        try (TestServer s = withClaim()) {
            s.run("block 12 65 12 oak_door", "block 13 65 13 chest", "block 14 64 15 farmland",
                    "block 15 65 15 fire", "block 16 65 16 lectern");
            assertTrue(s.run("as bob right 12 65 12").contains("(cancelled)"));
            // Stepping on farmland counts as trampling and is refused, so the block stays
            // farmland.
            assertTrue(s.run("as bob step 14 64 15").contains("(cancelled)"));
            assertEquals(Material.FARMLAND, type(s, 14, 64, 15));
            // Left-clicking the block under the fire, which would put the fire out, is refused, so
            // the fire stays.
            assertTrue(s.run("as bob left 15 64 15").contains("(cancelled)"));
            assertEquals(Material.FIRE, type(s, 15, 65, 15));
            // Taking the book from the lectern is refused.
            assertTrue(s.run("as bob take-book 16 65 16").contains("(cancelled)"));

            // Guest trust opens doors, not chests; a held bone meal is still refused on the door.
            s.run("as alice /trust bob guest");
            String door = s.run("as bob right 12 65 12");
            assertFalse(door.contains("denied") || door.contains("(cancelled)"), door);
            // For the chest, only the click's block use is denied, and the output marks it that
            // way instead of as a cancel.
            assertTrue(s.run("as bob right 13 65 13").contains("(block use denied)"));
            // With bone meal in hand, the item part of the click on the door is denied.
            assertTrue(s.run("as bob hold bone_meal", "as bob right 12 65 12").contains("(item use denied)"));
        }
    }

    @Test
    void j39EntitiesInAClaim() throws Exception {
        try (TestServer s = withClaim()) {
            String cow = spawn(s, "cow 12 65 12");
            String stand = spawn(s, "armor_stand 13 65 13");
            String frame = spawn(s, "item_frame 14 65 12");
            String cart = spawn(s, "minecart 15 65 15");
            String chestCart = spawn(s, "chest_minecart 15 65 16");
            String zombie = spawn(s, "zombie 16 65 16");
            // Each kind of claim entity is guarded from a stranger: hurting the cow, using or
            // posing the stand, breaking the frame, and hitting or using the cart.
            assertTrue(s.run("as bob attack " + cow).contains("(cancelled)"));
            assertTrue(s.run("as bob use " + stand).contains("(cancelled)"));
            assertTrue(s.run("as bob pose " + stand).contains("(cancelled)"));
            assertTrue(s.run("as bob attack " + frame).contains("(cancelled)"));
            assertTrue(s.run("as bob attack " + cart).contains("(cancelled)"));
            assertTrue(s.run("as bob use " + cart).contains("(cancelled)"));
            // Hostile mobs are not protected, so bob may fight the zombie.
            assertFalse(s.run("as bob attack " + zombie).contains("(cancelled)"));

            // A stranger's arrow may not hit the claim's blocks or its cow, nor his potions reach it.
            assertTrue(s.run("as bob shoot 12 64 12").contains("(cancelled)"));
            assertTrue(s.run("as bob shoot " + cow).contains("(cancelled)"));
            assertTrue(s.run("as bob throw splash 11 65 11").contains("(cancelled)"));
            assertTrue(s.run("as bob throw lingering 11 65 11").contains("(cancelled)"));

            // Guest trust lets bob ride the minecart, not open the chest minecart nor hurt the cow.
            s.run("as alice /trust bob guest");
            // Guest trust is enough to use the plain minecart.
            assertFalse(s.run("as bob use " + cart).contains("(cancelled)"));
            assertTrue(s.run("as bob use " + chestCart).contains("(cancelled)"));
            assertTrue(s.run("as bob attack " + cow).contains("(cancelled)"));
        }
    }

    @Test
    void j40EnvironmentAcrossClaimBorders() throws Exception {
        try (TestServer s = withClaim()) {
            s.run("block 9 65 12 water");
            // Water at x 9 may not flow into x 10, the claim's west edge, which stays air.
            assertTrue(s.run("flow 9 65 12 10 65 12").contains("(cancelled)"));
            assertEquals(Material.AIR, type(s, 10, 65, 12));
            s.run("block 11 65 12 lava");
            // Lava inside the claim may flow within it, and flow from 10 out to 9 also goes ahead.
            assertFalse(s.run("flow 11 65 12 12 65 12", "flow 10 65 14 9 65 14").contains("(cancelled)"));

            // Ignition and burning inside the claim are refused with no player involved, while
            // ignition at 30,30 outside goes ahead.
            assertTrue(s.run("ignite 12 65 13").contains("(cancelled)"));
            assertTrue(s.run("burn 12 64 13").contains("(cancelled)"));
            assertFalse(s.run("ignite 30 65 30").contains("(cancelled)"));

            // The sapling at x 8 is two blocks west of the claim, and the tree still grows.
            String grow = s.run("block 8 65 16 oak_sapling", "grow 8 65 16");
            assertTrue(grow.contains("(grew "), grow);
            // Leaves that would land inside the claim at x 10 are left out, while those at x 7
            // outside are kept.
            assertEquals(Material.AIR, type(s, 10, 68, 16));
            assertEquals(Material.OAK_LEAVES, type(s, 7, 68, 16));

            // A dispenser at x 9 facing east would put into x 10, inside the claim. Facing west it
            // stays outside.
            assertTrue(s.run("dispense 9 65 17 east").contains("(cancelled)"));
            assertFalse(s.run("dispense 9 65 17 west").contains("(cancelled)"));
            // A hopper moving items from 17 inside to 20 outside is refused, while moving from 20
            // into 17 goes ahead.
            assertTrue(s.run("hopper 17 65 11 20 65 11").contains("(cancelled)"));
            assertFalse(s.run("hopper 20 65 12 17 65 12").contains("(cancelled)"));

            // The last pushed block would land on the claim's edge.
            assertTrue(s.run("block 8 65 11 stone", "block 9 65 11 stone", "piston 7 65 11 east")
                    .contains("(cancelled)"));
            // The blast at 19, just past the east edge at 18, destroys outside blocks such as x 20
            // but leaves the claim's grass at 18.
            String boom = s.run("explode 19 65 14 2");
            assertTrue(boom.contains("(destroyed"), boom);
            assertEquals(Material.GRASS_BLOCK, type(s, 18, 64, 14));
            assertEquals(Material.AIR, type(s, 20, 64, 14));

            // Mobs may not change claimed blocks, nor fire spread into the claim; outside both go ahead.
            String enderman = spawn(s, "enderman 12 65 12");
            s.run("block 13 64 14 farmland");
            // An enderman changing a claimed block and a mob trampling the farmland are both
            // refused.
            assertTrue(s.run("mob " + enderman + " change 12 64 12").contains("(cancelled)"));
            assertTrue(s.run("mob " + enderman + " trample 13 64 14").contains("(cancelled)"));
            // Fire spreading from x 9 to the edge block at 10 is refused.
            assertTrue(s.run("spread 9 65 12 10 65 12").contains("(cancelled)"));
            assertFalse(s.run("mob " + enderman + " change 30 64 30", "spread 30 65 31 30 65 30").contains("(cancelled)"));
            assertEquals(Material.AIR, type(s, 30, 64, 30));
            assertEquals(Material.FIRE, type(s, 30, 65, 30));
        }
    }

    @Test
    void j41ApiServiceAndCancelledCreateEvent() throws Exception {
        try (TestServer s = withClaim()) {
            ClaimoraApi api = ClaimoraApi.get();
            Player alice = s.server().player("alice");
            Player bob = s.server().player("bob");
            Location inside = new Location(s.server().world(), 12, 65, 12);
            // The API finds the same claim that the wand made.
            ClaimInfo claim = api.claimAt(inside).orElseThrow();
            assertEquals(alice.getUniqueId(), claim.owner());
            assertTrue(api.claimAt(new Location(s.server().world(), 30, 65, 30)).isEmpty());
            assertTrue(api.canBuild(alice, inside));
            assertFalse(api.canBuild(bob, inside));
            assertEquals(List.of(claim.id()), api.claimsOf(alice.getUniqueId()).stream().map(ClaimInfo::id).toList());
            assertEquals(claim.id(), api.claimById(claim.id()).orElseThrow().id());
            assertTrue(api.claimById(9999).isEmpty());
            // Alice has 100 blocks and the 9x9 claim uses 81, which leaves 19.
            assertEquals(19L, api.availableBlocks(alice.getUniqueId()).orElseThrow());
            var given = api.giveClaimBlocks(alice.getUniqueId(), 50);
            // The ticks run before get, so the server can apply the gift within the five-second
            // wait. The result is 19 + 50 = 69.
            s.run("tick 20");
            assertEquals(69L, given.get(5, TimeUnit.SECONDS));
            assertEquals(69L, api.availableBlocks(alice.getUniqueId()).orElseThrow());
            assertFalse(api.isBanned(claim.id(), bob.getUniqueId()));
            s.run("as alice /claim ban bob");
            assertTrue(api.isBanned(claim.id(), bob.getUniqueId()));

            // Another plugin refuses every new claim.
            s.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void refuse(ClaimCreateEvent event) {
                    event.setCancelled(true);
                }
            }, s.plugin());
            // Bob's selection at 40..46 is well clear of alice's claim.
            String out = s.run("as bob /claim wand", "as bob hold wand", "as bob right 40 64 40",
                    "as bob right 46 64 46", "as bob right");
            assertTrue(out.contains("[bob] That didn't work: another plugin stopped it"), out);
            assertTrue(api.claimsOf(bob.getUniqueId()).isEmpty());
        }
    }

    @Test
    void j42PlaceholdersResolve() throws Exception {
        try (TestServer s = withClaim("PlaceholderAPI")) {
            // 19 is the 100 total minus the 81 used.
            assertEquals("19", s.run("papi alice %claimora_blocks_available%"));
            assertEquals("81 of 100 in 1", s.run("papi alice %claimora_blocks_used% of %claimora_blocks_total% in %claimora_claims%"));
            s.run("as bob goto 12 65 12");
            // The two output lines are joined with a space. Alice can build in her claim and bob,
            // standing in it, can't.
            assertEquals("yes no", s.run("papi alice %claimora_can_build%", "papi bob %claimora_can_build%")
                    .replace('\n', ' '));
            // Bob stands in alice's claim, so the owner shown is alice.
            assertEquals("alice", s.run("papi bob %claimora_claim_owner%"));
            // An unknown key is left as typed.
            assertEquals("%claimora_nothing%", s.run("papi alice %claimora_nothing%"));
        }
    }

    @Test
    void j43WorldGuardRegionNeedsTheFlag() throws Exception {
        try (TestServer s = TestServer.start("WorldGuard")) {
            // The region covers 0..30 on x and z, so it covers the whole claim.
            s.run("region spawn 0 0 30 30");
            String out = s.run(ALICE_CLAIM);
            assertTrue(out.contains("[alice] That didn't work: this land is a protected region"), out);
            // Once the region allows claims through the flag, holding the wand and confirming
            // again completes the same selection.
            s.run("region spawn 0 0 30 30 claimora-claim=allow");
            out = s.run("as alice hold wand", "as alice right");
            assertTrue(out.contains("[alice] Your claim is ready."), out);
        }
    }

    @Test
    void j44UpdateCheckTellsConsoleAndAdmins() throws Exception {
        Class.forName(TestServer.class.getName()); // its start-up sets the trust store
        // The local version service is started with the folder of the trust store that TestServer
        // set, on port 443.
        File trust = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        // 1.2.0 is published alongside 1.0.0, the version the server runs, so an update exists.
        VersionApi.start(trust, 443, List.of("1.0.0", "1.2.0"));
        try (TestServer s = TestServer.start()) {
            String line = "Claimora 1.2.0 is out (this server runs 1.0.0)";
            // The notice may arrive after start, so the loop polls for it up to 100 times, ticking
            // and sleeping 50 ms each round.
            for (int i = 0; i < 100 && !s.output().contains(line); i++) {
                s.run("tick 2");
                Thread.sleep(50);
            }
            assertTrue(s.output().contains(line), s.output());
            // Alice is given the update permission and rejoins, so the notice reaches her on join.
            // Bob lacks the permission and gets nothing.
            String out = s.run("join alice", "perm alice claimora.admin.updates true", "quit alice", "join alice", "join bob");
            assertTrue(out.contains("[alice] Claimora 1.2.0 is out (you run 1.0.0)"), out);
            assertFalse(out.contains("[bob] Claimora 1.2.0"), out);

            // With only 1.0.0 published nothing is newer, so after the restart no notice is
            // expected.
            VersionApi.start(trust, 443, List.of("1.0.0"));
            s.restart();
            // A fixed wait of 20 rounds gives the check time to finish before its absence is
            // asserted.
            for (int i = 0; i < 20; i++) {
                s.run("tick 2");
                Thread.sleep(50);
            }
            assertFalse(s.output().contains("is out"), s.output());
            // Even an operator is told nothing when there is no newer version.
            assertFalse(s.run("join alice", "op alice", "quit alice", "join alice").contains("is out"));
        } finally {
            // Stops the version service even when an assertion fails.
            VersionApi.stop();
        }
    }

    @Test
    void j45MetricsOnUnlessSwitchedOff() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Metrics are on by default, and the start-up log says so.
            assertTrue(s.output().contains("Metrics: on"), s.output());
            s.config("metrics", false);
            s.restart();
            assertTrue(s.output().contains("Metrics: off"), s.output());
        }
    }

    /** Another plugin's menu add-on that draws its own main menu and leaves the rest. */
    private static final class MainOnly implements MenuAddon {
        @Override
        public boolean main(Player player) {
            player.sendMessage(Component.text("add-on main menu"));
            // Returning true reports the main screen as handled, so the built-in dialog is not
            // shown.
            return true;
        }
    }

    @Test
    void j46MenuAddonTakesOverAScreen() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            // Installing the add-on logs its class name to the console.
            s.plugin().setMenuAddon(new MainOnly());
            assertTrue(s.output().contains("Menu add-on MainOnly installed."));
            String out = s.run("as alice /claim menu");
            assertTrue(out.contains("[alice] add-on main menu") && !out.contains("[alice dialog]"), out);
            // Passing null removes the add-on, and the built-in dialog returns.
            s.plugin().setMenuAddon(null);
            assertTrue(s.run("as alice /claim menu").contains("[alice dialog]"));
        }
    }

    @Test
    void trustLevelsAgainstEachInteractionKind() throws Exception {
        try (TestServer s = withClaim()) {
            s.run("as alice /trust bob containers", "block 12 65 12 oak_door", "block 13 65 13 chest",
                    "block 14 65 14 melon", "block 15 65 15 wheat", "block 16 64 16 farmland");
            String cow = spawn(s, "cow 12 65 16");
            String cart = spawn(s, "minecart 16 65 12");
            // Allowed with CONTAINERS: doors, chests, melons, planting, animals.
            String out = s.run("as bob right 12 65 12", "as bob right 13 65 13", "as bob break 14 65 14",
                    "as bob place 11 65 11 wheat", "as bob attack " + cow);
            assertFalse(out.contains("denied") || out.contains("(cancelled)"), out);
            // The melon was broken and the wheat planted with containers trust alone.
            assertEquals(Material.AIR, type(s, 14, 65, 14));
            assertEquals(Material.WHEAT, type(s, 11, 65, 11));
            // BUILD is still needed for unripe crops, stone, trampling and breaking a vehicle.
            assertTrue(s.run("as bob break 15 65 15").contains("(cancelled)"));
            assertTrue(s.run("as bob place 17 65 17 stone").contains("(cancelled)"));
            assertTrue(s.run("as bob step 16 64 16").contains("(cancelled)"));
            assertTrue(s.run("as bob attack " + cart).contains("(cancelled)"));
            // MANAGER passes everything BUILD does.
            s.run("as alice /trust bob manager");
            assertFalse(s.run("as bob break 15 65 15").contains("(cancelled)"));
        }
    }

    @Test
    void explosionsInAndOutOfClaims() throws Exception {
        try (TestServer s = withClaim()) {
            String frame = spawn(s, "item_frame 18 65 14");
            s.run("explode 18 65 14 2 creeper");
            // The creeper blast at the east edge spares the claimed grass at 18 and the frame, but
            // destroys x 19 outside.
            assertEquals(Material.GRASS_BLOCK, type(s, 18, 64, 14));
            assertEquals(Material.AIR, type(s, 19, 64, 14));
            assertTrue(s.server().world().entity(Integer.parseInt(frame)).isValid());
            // A block explosion at corner 10,10 likewise spares the claim and destroys x 9
            // outside.
            assertTrue(s.run("explode 10 65 10 2 block").contains("(destroyed"));
            assertEquals(Material.GRASS_BLOCK, type(s, 10, 64, 10));
            assertEquals(Material.AIR, type(s, 9, 64, 10));

            // Creepers break nothing at all when creeper block damage is off.
            s.config("protection.disable-creeper-block-damage", true);
            s.run("claimadmin reload");
            // "destroyed 0 of" shows the creeper broke nothing, even at 30,30 outside any claim.
            assertTrue(s.run("explode 30 65 30 2 creeper").contains("(destroyed 0 of"));
            // With explosions not blocked, TNT breaks the claim too.
            s.config("protection.block-explosions", false);
            s.run("claimadmin reload");
            s.run("explode 12 65 12 2 tnt");
            // The grass inside the claim at 12,64,12 is now gone.
            assertEquals(Material.AIR, type(s, 12, 64, 12));
        }
    }

    @Test
    void fireAndFlowBetweenClaims() throws Exception {
        try (TestServer s = withClaim()) {
            // Flint and steel from inside the claim may light it; a stranger or lava may not.
            assertFalse(s.run("ignite 12 65 12 flint_and_steel").contains("(cancelled)"));
            // When bob holds the flint and steel, he gets the owner message and the ignite is
            // refused.
            String out = s.run("ignite 12 65 13 flint_and_steel bob");
            assertTrue(out.contains("[bob] This land belongs to alice.") && out.contains("(cancelled)"), out);
            // Lava may not light a block in the claim.
            assertTrue(s.run("ignite 12 65 14 lava").contains("(cancelled)"));
            // Water may flow from the claim into its own subclaim, not in from bob's claim next door.
            s.run("as alice hold wand", "as alice right 12 64 12", "as alice right 15 64 15", "as alice right",
                    "as bob hold wand", "as bob right 19 64 10", "as bob right 25 64 18", "as bob right");
            // Water may flow from 11 in the main claim to 12 in its subclaim.
            assertFalse(s.run("block 11 65 13 water", "flow 11 65 13 12 65 13").contains("(cancelled)"));
            // Water may not flow from 19 in bob's claim to 18 in alice's.
            assertTrue(s.run("block 19 65 16 water", "flow 19 65 16 18 65 16").contains("(cancelled)"));
            // A hopper may not move items from 17 in alice's claim to 20 in bob's.
            assertTrue(s.run("hopper 17 65 17 20 65 17").contains("(cancelled)"));
            // With fire spread allowed, lightning may light a claim and fire burn in it.
            s.config("protection.block-fire-spread", false);
            s.run("claimadmin reload");
            // Lightning at 14,65,16 may now light a block in the claim, and fire may burn there.
            assertFalse(s.run("ignite 14 65 16 lightning", "burn 14 64 17").contains("(cancelled)"));
        }
    }

    @Test
    void pistonsAcrossAClaimBorder() throws Exception {
        try (TestServer s = withClaim()) {
            // The piston head alone would reach into the claim.
            assertTrue(s.run("piston 9 65 12 east").contains("(cancelled)"));
            // Inside the claim and out of it pistons move freely.
            assertFalse(s.run("block 13 65 13 stone", "piston 12 65 13 east").contains("(cancelled)"));
            // Within the claim the stone at 13 moves to 14.
            assertEquals(Material.STONE, type(s, 14, 65 ,13));
            assertFalse(s.run("block 18 65 15 stone", "piston 17 65 15 east").contains("(cancelled)"));
            // A piston inside the claim may push the edge block at 18 out to 19.
            assertEquals(Material.STONE, type(s, 19, 65, 15));
            // A sticky piston outside may not pull a block out of the claim.
            assertTrue(s.run("block 18 65 17 stone", "piston 20 65 17 west retract").contains("(cancelled)"));
            assertEquals(Material.STONE, type(s, 18, 65, 17));
        }
    }
}
