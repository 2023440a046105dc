/*
 * Lets an add-on take over screens of the claim menus. Every method has a default that does
 * nothing and returns false, so an add-on overrides only the screens it replaces. A caller asks
 * the add-on first and runs its own screen only when the answer is false, as OptionsMenu does with
 * claimPage and optionsPicker. Claim ids, page numbers and back actions are passed through so an
 * add-on screen can return the player to where they came from. A null back means there is nothing
 * to return to. admin() returns null unless the add-on supplies AdminScreens, whose methods follow
 * the same true-or-false rule.
 */
package com.valvilio.claimora.menu;

import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.storage.AdminLogEntry;
import com.valvilio.claimora.storage.DeletedClaim;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Seam where an add-on can replace menu screens. Each method returns true when it handled the request;
 * false falls through to core behaviour.
 */
public interface MenuAddon {

    // Prune any per-viewer add-on state. Called from the menu sweep.
    default void sweep() {}

    /** Open the main menu. */
    default boolean main(Player player) { return false; }

    /** Open the help screen. */
    default boolean help(Player player) { return false; }

    /** Open the player's own claims at the given page. */
    default boolean ownClaims(Player player, int page) { return false; }

    /** Open the claims shared with the player at the given page. */
    default boolean sharedClaims(Player player, int page) { return false; }

    /** Open the claim page for [claimId]. */
    default boolean claim(Player player, long claimId, int backPage) { return false; }

    /** Open the subclaim list of the main claim [mainId]. */
    default boolean subclaims(Player player, long mainId, int page, Consumer<Player> back) { return false; }

    /** Open the subclaim page for [subId]. */
    default boolean subclaim(Player player, long subId, long mainId, int backPage, Consumer<Player> mainBack) { return false; }

    /** Open the shared-claim page for [claimId]. */
    default boolean sharedClaim(Player player, long claimId, int backPage, int page) { return false; }

    /** Open the teleport picker for [claimId]. */
    default boolean teleportChooser(Player player, long claimId, int page, Consumer<Player> back) { return false; }

    /** Open the rename dialog for [claimId]. */
    default boolean rename(Player player, long claimId, Consumer<Player> back, boolean backArrow) { return false; }

    /** Open the name dialog for a just-created claim. */
    default boolean nameNewClaim(Player player, long claimId) { return false; }

    /** Open the transfer picker for [claimId]. */
    default boolean transferPicker(Player player, long claimId, int page, Consumer<Player> back) { return false; }

    /** Put up the transfer confirmation. */
    default boolean confirmTransfer(Player player, long claimId, UUID targetId,
                                    @Nullable Consumer<Player> back) { return false; }

    /** Put up the abandon confirmation. */
    default boolean confirmAbandon(Player player, long claimId, @Nullable Consumer<Player> back) { return false; }

    /**
     * Show the claim page for [claim]. In core this is the options menu; returning true replaces it.
     */
    default boolean claimPage(Player player, Claim claim) { return false; }

    /** Replace the claim-pick screen of the options menu. */
    default boolean optionsPicker(Player player, List<Claim> own, int page) { return false; }

    /** Same for the teleport picker. */
    default boolean teleportPicker(Player player, List<Claim> matches, int page) { return false; }

    // Management follow-ups: each replaces the matching core screen, and the false path runs the core flow.

    default boolean trusted(Player player, long claimId, int page, @Nullable Consumer<Player> back) { return false; }

    /**
     * Returning true means the add-on showed its own trust-add screen for claimId at the given
     * page, so the core screen is skipped. Returning false lets the core flow run.
     */
    default boolean trustAdd(Player player, long claimId, int page, @Nullable Consumer<Player> back) { return false; }

    /**
     * The target player arrives both as targetId and as a display name, so the add-on's
     * trust-level screen can show the name without a lookup.
     */
    default boolean trustLevel(Player player, long claimId, UUID targetId, String name,
                               @Nullable Consumer<Player> back) { return false; }

    /**
     * wanted is passed through unchanged. The core buy flow runs only when this returns false.
     */
    default boolean buy(Player player, long wanted, @Nullable Consumer<Player> back) { return false; }

    // Ban management.

    default boolean bans(Player player, long claimId, int page, @Nullable Consumer<Player> back) { return false; }

    /**
     * Follows the same contract as trustAdd, here for adding a ban to claimId, with the page to
     * reopen afterwards.
     */
    default boolean banAdd(Player player, long claimId, int page, @Nullable Consumer<Player> back) { return false; }

    /**
     * confirmBan and confirmUnban carry the target's UUID and name. Returning true means the
     * add-on puts up its own confirmation and the core one is not shown.
     */
    default boolean confirmBan(Player player, long claimId, UUID targetId, String name,
                               @Nullable Consumer<Player> back) { return false; }

    /**
     * back may be null, in which case the confirmation has no screen to return to after the
     * decision.
     */
    default boolean confirmUnban(Player player, long claimId, UUID targetId, String name,
                                 @Nullable Consumer<Player> back) { return false; }

    // Admin menus.

    @Nullable
    default AdminScreens admin() { return null; }

    /** Admin screens offered by the add-on. */
    interface AdminScreens {
        /** The admin claim list for [owner]. */
        default boolean claims(Player player, UUID owner, int page) { return false; }

        /** The server-wide claim list. */
        default boolean serverClaims(Player player, int page) { return false; }

        /** The admin claim review. */
        default boolean inspect(Player player, long claimId) { return false; }

        /** The admin subclaim list of [mainId]. */
        default boolean subclaims(Player player, long mainId, int page) { return false; }

        /** The admin transfer picker. */
        default boolean transferPicker(Player player, long claimId, int page) { return false; }

        /** The admin transfer confirmation. */
        default boolean confirmTransfer(Player player, long claimId,
                                        @Nullable UUID expectedOwner,
                                        @Nullable UUID newOwner) { return false; }

        /** The admin delete confirmation. */
        default boolean confirmDelete(Player player, long claimId) { return false; }

        /** Admin deleted-claims bin. */
        default boolean bin(Player player, @Nullable UUID owner,
                            List<DeletedClaim> rows, int page) { return false; }

        /** Purge confirmation for a deleted claim. */
        default boolean confirmPurge(Player player, long id, String name, String owner,
                                     @Nullable String reason, int count) { return false; }

        /** The admin change-log. */
        default boolean log(Player player, @Nullable UUID owner,
                            long claimId, String scope, List<AdminLogEntry> rows,
                            int page) { return false; }
    }
}
