/*
 * Tests of the player claim jobs J17-J27 (the wand, making, resizing and naming claims, subclaims,
 * borders, the list and menus, trust and transfer), then grouped tests of the rules they rest on.
 * Each starts the stand-in server with the plugin and plays the players as a user would.
 */
package com.valvilio.claimora;

import static com.valvilio.claimora.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerClaimIT {

    @Test
    void j17WandFromCommandMenuAndFirstJoin() throws Exception {
        try (TestServer s = TestServer.start()) {
            // A player's first join gives the wand.
            has(s.run("join alice"), "[alice] Here is your claim wand.");
            String rejoin = s.run("quit alice", "join alice", "as alice inventory");
            assertFalse(rejoin.contains("Here is your claim wand"), rejoin);
            // The wand from the first join is in slot 0. No second wand is given on rejoin.
            has(rejoin, "[alice inventory] 0: 1 golden_shovel \"Claim Wand\"");
            has(s.run("as alice /claim wand"), "[alice] You already carry a claim wand.");
            // After the wand is dropped, plain /claim gives a new one along with the menu hint.
            has(s.run("as alice drop", "as alice /claim"), "[alice] Here is your claim wand.", "Open the claim menu with /claim menu");

            s.config("wand.give-on-first-join", false);
            s.run("claimadmin reload");
            String bob = s.run("join bob", "as bob /claim menu");
            assertFalse(bob.contains("Here is your claim wand"), bob);
            has(bob, "[3] Get the wand");
            String given = s.run("as bob click 3", "as bob hold wand");
            has(given, "[bob] Here is your claim wand.");
            // Holding the wand from the menu must not trigger the "carries no wand" message.
            assertFalse(given.contains("carries no wand"), given);
        }
    }

    @Test
    void j18CreateClaimWithWand() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            // The first corner is marked with 1 display. Looking at 14,14 previews the 5x5
            // selection (10..14 inclusive) with 8 displays, costing 25 of the 100 blocks and
            // leaving 75.
            has(s.run("as alice right 10 64 10", "as alice look 14 64 14", "tick"),
                    "First corner set at 10, 10.", "[alice packets] spawned 1 block displays",
                    "[alice packets] spawned 8 block displays", "[alice actionbar] 5x5 | cost 25 | left 75 | right-click to set");
            has(s.run("as alice right 14 64 14"), "[alice actionbar] 5x5 | cost 25 | right-click to confirm");
            // A left-click steps back to the first corner instead of cancelling the whole
            // selection.
            has(s.run("as alice left"), "[alice] Back to the first corner.");
            s.run("as alice right 14 64 14");
            // A right-click with no block confirms the selection and opens the naming dialog.
            has(s.run("as alice right"), "[alice title] Land claimed! / Cost 25 blocks, 75 left",
                    "[alice dialog] Name your claim", "[0] Save", "[1] Skip");
            has(s.run("as alice click 0 claim_name=Home"), "[alice] The claim is now called Home.");

            // The second 5x5 claim leaves 50. Skipping the dialog gives the default name "Claim
            // 2".
            has(s.claim("alice", 20, 10, 24, 14), "Cost 25 blocks, 50 left", "Your claim is called Claim 2.");
            has(s.run("as alice right 40 64 40", "as alice left"), "[alice] Selection cancelled.");

            s.run("as alice right 40 64 40", "as alice right 49 64 49");
            // 40..49 is 10x10, which needs 100 blocks, but only 50 are free.
            has(s.run("as alice right"), "That didn't work: needs 100 claim blocks, you have 50");
            // Putting the wand away removes the preview displays.
            has(s.run("as alice hold empty"), "[alice packets] spawned 0 block displays, destroyed");
            s.restart();
            // After a restart, the claims and balance are still there. Home is listed at its
            // centre, 12,12.
            has(s.run("join alice", "as alice /claim list"), "Claim blocks: 50 free, 50 used, 100 total",
                    "- Home in world at 12, 12", "- Claim 2 in world");
        }
    }

    @Test
    void j19AutoClaimConfirmedBySecondCall() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The extra 100 blocks make 200, enough for the 11x11 claim (121 blocks) around 50,50.
            // That leaves 79, too few for a second one.
            s.run("join alice", "claimadmin blocks give alice 100", "as alice goto 50 65 50");
            has(s.run("as alice /claim auto"), "A 11x11 claim around you costs 121 blocks. Type /claim auto again");
            has(s.run("as alice /claim auto"), "Land claimed! / Cost 121 blocks, 79 left");
            // Button 1 skips naming. Moving away shows the listed position is the claim's centre,
            // not the player's.
            s.run("as alice click 1", "as alice goto 0 65 0");
            has(s.run("as alice /claim list"), "- Claim 1 in world at 50, 50 (11x11, 121 blocks)");
            has(s.run("as alice /claim auto"), "That didn't work: needs 121 claim blocks, you have 79");
        }
    }

    @Test
    void j20ResizeOwnClaimByCorner() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            s.claim("alice", 10, 10, 14, 14);
            // Dragging the 14,14 corner to 18,18 makes 10..18, or 9x9 = 81 blocks: 56 more than
            // 25. The 75 free then drop to 19.
            has(s.run("as alice right 14 64 14", "as alice look 18 64 18", "tick"),
                    "Corner grabbed.", "Resize to 9x9 | costs 56 blocks | left 19");
            has(s.run("as alice right 18 64 18", "as alice right"), "Claim resized to 9x9. You have 19 claim blocks left.");

            // A 2x2 subclaim at 12..13 is made. Moving the 10,10 corner to 14,10 would leave it
            // outside the claim.
            s.run("as alice right 12 64 12", "as alice right 13 64 13", "as alice right");
            s.run("as alice right 10 64 10", "as alice right 14 64 10");
            has(s.run("as alice right"), "That didn't work: it would cut off a subclaim");
            s.run("as alice left", "as alice left");

            // Shrinking to 16,16 gives 7x7 = 49, refunding 81 - 49 = 32. That brings free blocks
            // to 19 + 32 = 51.
            has(s.run("as alice right 18 64 18", "as alice look 16 64 16", "tick"), "refunds 32 blocks");
            has(s.run("as alice right 16 64 16", "as alice right"), "Claim resized to 7x7. You have 51 claim blocks left.");
        }
    }

    @Test
    void j21SubclaimInsideOwnClaim() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            s.claim("alice", 10, 10, 19, 19);
            // A right-click inside one's own claim starts a subclaim instead of a new claim.
            has(s.run("as alice right 12 64 12"), "Making a subclaim in Claim 1. Right-click the opposite corner.");
            has(s.run("as alice right 17 64 17"), "[alice actionbar] Subclaim 6x6 | right-click to confirm");
            String made = s.run("as alice right");
            has(made, "[alice] Subclaim made in Claim 1.");
            assertFalse(made.contains("Name your claim"), made);
            // The 10x10 claim uses all 100 blocks. Making the subclaim took none, and free stays
            // at 0.
            has(s.run("as alice /claim list"), "Claim blocks: 0 free, 100 used");
            has(s.run("as alice right 14 64 14"), "[alice] There is already a subclaim here.");
        }
    }

    @Test
    void j22BordersNearWandAndFlashOnDenial() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            s.claim("alice", 10, 10, 14, 14);
            // bob got the wand on his first join, so borders near it show as 8 block displays.
            // carol, joining with bedrock, sees particles instead.
            has(s.run("join bob", "tick 5"), "[bob packets] spawned 8 block displays");
            has(s.run("join carol bedrock", "tick 5"), "[carol particles]", "dust");
            s.run("as bob hold empty");
            // Without the wand, a denied break still flashes the border. The flash is removed 130
            // ticks later.
            has(s.run("as bob break 12 64 12"), "(cancelled)", "[bob] This land belongs to alice.",
                    "[bob packets] spawned 8 block displays");
            has(s.run("tick 130"), "[bob packets] spawned 0 block displays, destroyed 8");
        }
    }

    @Test
    void j23ClaimList() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            has(s.run("as alice /claim list"), "Claim blocks: 100 free, 0 used, 100 total", "You have no claims yet.");
            s.claim("alice", 10, 10, 14, 14);
            s.claim("alice", 20, 10, 26, 16);
            // 5x5 + 7x7 = 25 + 49 = 74 used, leaving 26 free. Positions are the centres, 12,12 and
            // 23,13.
            has(s.run("as alice /claim list"), "Claim blocks: 26 free, 74 used, 100 total", "Your claims (2):",
                    "- Claim 1 in world at 12, 12 (5x5, 25 blocks)", "- Claim 2 in world at 23, 13 (7x7, 49 blocks)");
        }
    }

    @Test
    void j24ClaimMenus() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            s.claim("alice", 10, 10, 16, 16);
            s.run("as alice right 12 64 12", "as alice right 13 64 13", "as alice right");
            s.claim("bob", 30, 30, 34, 34);
            s.run("as bob goto 32 65 32", "as bob /trust alice");

            // Alice's 7x7 claim uses 49, so 51 are free. bob's trust makes one shared claim.
            has(s.run("as alice /claim menu"), "[alice dialog] Claims", "Claim blocks free: 51",
                    "[0] Your claims (1)", "[1] Shared with you (1)", "[2] Help");
            has(s.run("as alice click 0"), "[alice dialog] Your claims", "[0] Claim 1");
            // The subclaim made at 12..13 is 2x2 and adds no trusted players.
            has(s.run("as alice click 0"), "7x7 in world at 13, 13", "Trusted players: 0, subclaims: 1", "[1] Manage");
            has(s.run("as alice click 1"), "[alice dialog] Manage Claim 1", "[2] Subclaims (1)", "[6] Abandon");
            String subs = s.run("as alice click 2");
            has(subs, "[alice dialog] Subclaims of Claim 1", "[0] ");
            has(s.run("as alice click 0"), "[alice dialog] Subclaim ", "2x2 in world");
            has(s.run("as alice /claim menu", "as alice click 1"), "[alice dialog] Shared with you", "[0] Claim 1 (bob)");
            has(s.run("as alice click 0"), "Owner: bob");
            has(s.run("as alice /claim menu", "as alice click 2"), "[alice dialog] Help", "Left-click steps back.");
        }
    }

    @Test
    void j25RenameByCommandAndDialog() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice");
            s.claim("alice", 10, 10, 14, 14);
            s.claim("alice", 20, 10, 24, 14);
            s.run("as alice goto 12 65 12");
            has(s.run("as alice /claim rename Home Base"), "[alice] The claim is now called Home Base.");
            has(s.run("as alice /claim rename"), "[alice dialog] Rename claim", "Type the claim's new name.");
            has(s.run("as alice click 0 claim_name=Cabin"), "[alice] The claim is now called Cabin.");
            s.run("as alice goto 22 65 12");
            has(s.run("as alice /claim rename Cabin"), "[alice] You already have a claim called Cabin.");
            has(s.run("as alice /claim list"), "- Cabin in world", "- Claim 2 in world");
        }
    }

    @Test
    void j26TrustUntrustListAndMenu() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            s.claim("alice", 10, 10, 14, 14);
            s.run("as alice goto 12 65 12", "as bob hold stone");
            has(s.run("as bob place 12 65 12 stone"), "(cancelled)");
            // Trust without a level gives Build.
            has(s.run("as alice /trust bob"), "[alice] bob may now build in Claim 1 (Build).");
            assertFalse(s.run("as bob place 12 65 12 stone").contains("(cancelled)"));
            has(s.run("as alice /trustlist"), "Trusted in Claim 1 (1):", "- bob (Build)");
            has(s.run("as alice /trust nobody"), "[alice] No player called nobody has played here.");

            // The path is menu, your claims, Claim 1, Manage. The next click opens the trusted
            // list.
            s.run("as alice /claim menu", "as alice click 0", "as alice click 0", "as alice click 1");
            has(s.run("as alice click 0"), "[alice dialog] Trusted players (1)", "[0] - bob (Build)", "[1] Trust a player");
            has(s.run("as alice click 0"), "[0] Guest", "[3] Manager", "[4] Remove trust");
            // Choosing Guest lowers bob to doors and buttons, so his next place is cancelled.
            has(s.run("as alice click 0"), "bob may now use doors and buttons in Claim 1 (Guest).", "[0] - bob (Guest)");
            has(s.run("as bob place 13 65 13 stone"), "(cancelled)");
            // Remove trust is button 4 of bob's entry. Afterwards the list is empty.
            has(s.run("as alice click 0", "as alice click 4"), "bob is no longer trusted in Claim 1.",
                    "Nobody is trusted in Claim 1.");
            has(s.run("as alice /untrust bob"), "[alice] bob isn't trusted here.");
        }
    }

    @Test
    void j27TransferByCommandAndMenu() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            s.claim("alice", 10, 10, 14, 14);
            s.run("as alice goto 12 65 12");
            // The recipient must be online.
            has(s.run("as alice /claim transfer nobody"), "[alice] nobody must be online to take a claim.");
            has(s.run("as alice /claim transfer bob"), "[alice dialog] Give Claim 1 to bob?",
                    "bob becomes the owner of Claim 1.", "uses 25 of their claim blocks", "[0] Transfer");
            // The claim's 25 blocks move from alice back to her free total of 100 and out of
            // bob's, leaving him 75.
            has(s.run("as alice click 0"), "[alice] Claim 1 now belongs to bob. You have 100 claim blocks.",
                    "[bob] alice gave you the claim Claim 1 (25 blocks). You have 75 claim blocks left.");

            s.run("as bob /claim menu", "as bob click 0", "as bob click 0", "as bob click 1");
            // Button 5 of the Manage dialog opens the transfer picker, which lists online players.
            String manage = s.run("as bob click 5");
            has(manage, "[bob dialog] Transfer Claim 1", "Give Claim 1 to which online player?", "[0] alice");
            has(s.run("as bob click 0"), "[bob dialog] Give Claim 1 to alice?");
            has(s.run("as bob click 0"), "[bob] Claim 1 now belongs to alice.");
            has(s.run("as alice /claim list"), "- Claim 1 in world");
        }
    }

    @Test
    void claimShapeRulesRefuseBadSelections() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            s.claim("bob", 30, 30, 34, 34);
            s.run("as alice hold wand", "as alice right 10 64 10", "as alice right 13 64 20");
            // 10..13 by 10..20 is 4x11 = 44 blocks, but a width of 4 is under the minimum of 5.
            has(s.run("as alice right"), "That didn't work: too small (at least 5 wide and 25 blocks)");
            s.run("as alice left", "as alice left", "as alice right 28 64 28", "as alice right 32 64 32");
            has(s.run("as alice right"), "That didn't work: it overlaps another claim");
            s.run("as alice left", "as alice left");
            // A right-click on another's land names the owner and size instead of starting a
            // selection.
            has(s.run("as alice right 32 64 32"), "[alice] This land belongs to bob (5x5).");

            s.claim("alice", 10, 10, 14, 14);
            // Dragging alice's corner out to 31,31 would overlap bob's claim at 30..34.
            s.run("as alice right 14 64 14", "as alice right 31 64 31");
            has(s.run("as alice right"), "That didn't work: it overlaps another claim");
            s.run("as alice left", "as alice left", "as alice right 12 64 12", "as alice right 18 64 12");
            // 12..18 runs past alice's edge at 14, so the subclaim is refused.
            has(s.run("as alice right"), "That didn't work: a subclaim must stay inside its claim");
            // None of the refused attempts changed her single 25-block claim.
            has(s.run("as alice /claim list"), "75 free, 25 used", "(5x5, 25 blocks)");
        }
    }

    @Test
    void trustRulesFollowLevelsAndOwnership() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob", "join carol");
            s.claim("alice", 10, 10, 14, 14);
            s.run("as alice goto 12 65 12", "as bob goto 12 65 12", "as carol goto 12 65 12");
            has(s.run("as alice /trust alice"), "That player is you or already owns this claim.");
            has(s.run("as alice /trust bob boss"), "Usage: /trust <player> [guest|containers|build|manager]");
            s.run("as alice /trust bob build");
            has(s.run("as alice /trust bob build"), "bob already has Build trust here.");
            has(s.run("as bob /trust carol"), "[bob] This claim isn't yours.");
            s.run("as alice /trust bob manager");
            // Once bob is a manager, he may trust others in alice's claim.
            has(s.run("as bob /trust carol containers"), "[bob] carol may now open containers in Claim 1 (Containers).");
            // Containers trust does not allow building.
            has(s.run("as carol place 13 65 13 stone"), "(cancelled)");
            // A ban blocks any later trust for that player.
            has(s.run("as alice /claim ban carol", "as alice /trust carol"), "carol is banned from this claim.");
        }
    }

    @Test
    void transferRulesCheckRecipient() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join alice", "join bob");
            s.claim("alice", 10, 10, 19, 19);
            s.claim("bob", 30, 30, 34, 34);
            s.run("as alice goto 12 65 12");
            has(s.run("as alice /claim transfer alice"), "That player is you or already owns this claim.");
            // alice's 10x10 claim needs 100 blocks. bob has 75 free after his own 25-block claim,
            // so the transfer is refused.
            has(s.run("as alice /claim transfer bob", "as alice click 0"),
                    "[alice] bob doesn't have the 100 claim blocks this claim needs.");
            has(s.run("as bob goto 12 65 12", "as bob /claim transfer alice"), "[bob] This claim isn't yours.");
            has(s.run("as alice /claim list"), "Claim 1 in world");
        }
    }
}
