/*
 * Shows and edits a claim's on/off options through MenuService dialogs. openFor chooses the claim:
 * the innermost one at the player's location, else their only claim, else a paged picker. The
 * add-on may take over the claim page or the picker. open builds one button per config-enabled
 * option, and each button runs toggle, which calls flip and reopens the same dialog with the same
 * back action. flip handles subclaim overrides against their main claim and writes edits by
 * non-owners to the admin log.
 */
package com.valvilio.claimora.menu;

import com.valvilio.claimora.admin.AdminLog;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.ClaimOption;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The per-claim option screen and its toggling: toggling keeps this menu shown, while its Back returns to
 * whatever opened it. Options are filtered by the server config.
 */
public final class OptionsMenu {

    private final ClaimManager claims;
    private final MenuService menus;
    private final Messages messages;
    /**
     * Settings are read again on every call, so a config change applies to the next menu opened or
     * flip made.
     */
    private final Supplier<Settings> settings;
    /**
     * Receives an entry for every successful flip made by someone other than the claim's owner.
     */
    private final AdminLog log;

    // Optional add-on that may replace the claim page and the claim picker.
    @Nullable
    private MenuAddon addon;

    public OptionsMenu(ClaimManager claims, MenuService menus, Messages messages,
                       Supplier<Settings> settings, AdminLog log) {
        this.claims = claims;
        this.menus = menus;
        this.messages = messages;
        this.settings = settings;
        this.log = log;
    }

    /** A claim's toggles may be changed by its owner or an admin with the modify permission. */
    public static boolean mayEdit(Player player, Claim claim) {
        // The check is made against the given claim itself. open and flip pass the clicked claim
        // here, subclaims included.
        return claim.isOwner(player.getUniqueId()) || player.hasPermission("claimora.admin.modify");
    }

    /** The options the config has enabled, in display order. */
    public List<ClaimOption> enabled() {
        Settings cfg = settings.get();
        List<ClaimOption> out = new ArrayList<>();
        for (ClaimOption option : ClaimOption.values()) {
            // Options follow ClaimOption's declaration order, the same order open lists its
            // buttons in.
            if (cfg.optionEnabled(option)) out.add(option);
        }
        return out;
    }

    /** Show the options dialog for the claim [claimId]; [back] returns to the opening menu. */
    public void open(Player player, long claimId, @Nullable Consumer<Player> back) {
        Claim claim = claims.byId(claimId);
        // For a subclaim, main is its main claim; otherwise it is the claim itself. A subclaim
        // whose main claim cannot be found is treated like a deleted claim.
        Claim main = claim == null ? null : claim.isSubclaim() ? claims.mainOf(claim) : claim;
        if (claim == null || main == null) { messages.send(player, "tp-gone"); return; }
        if (!mayEdit(player, claim)) { messages.send(player, "not-owner"); return; }

        final boolean sub = claim.isSubclaim();
        // The id is captured rather than the Claim, so each button looks the claim up again when
        // clicked.
        final long id = claim.id();
        Settings cfg = settings.get();

        List<Component> body = new ArrayList<>();
        body.add(messages.get(sub ? "options-sub-body" : "options-body",
                Messages.p("name", claim.name()), Messages.p("main", main.name())));

        List<MenuService.Button> buttons = new ArrayList<>();
        for (ClaimOption option : ClaimOption.values()) {
            if (!cfg.optionEnabled(option)) continue;
            body.add(messages.get("option-" + option.key() + "-help"));
            // A subclaim shows the state it actually gets. blocks is only what it blocks on its own.
            Component state = stateText(option, sub ? option.effective(main, claim) : main.blocks(option));
            // A main claim's state comes from its own blocks flag. A subclaim's state comes from
            // option.effective, the same value flip treats as the current blocked state.
            buttons.add(new MenuService.Button(
                    messages.get("option-button",
                            Messages.pc("option", messages.get("option-" + option.key() + "-name")),
                            Messages.pc("state", state)),
                    pl -> toggle(pl, id, option, back)));
        }
        // This line appears when the config disables every option. The dialog then shows only
        // Back, or only MenuService's close button when back is null.
        if (buttons.isEmpty()) body.add(messages.get("options-none"));
        // Back is omitted when there is nothing to return to, as when openForClaim opens the
        // dialog.
        if (back != null) buttons.add(new MenuService.Button(messages.get("menu-back"), back));

        menus.show(player,
                messages.get(sub ? "options-sub-title" : "options-title", Messages.p("name", claim.name())),
                body, buttons);
    }

    /** The state label: on means allowed, off means blocked. */
    private Component stateText(ClaimOption option, boolean blocked) {
        // A blocked option gets the -off label and an allowed one gets -on.
        return messages.get("option-" + option.key() + (blocked ? "-off" : "-on"));
    }

    /** Set the menu add-on, or null to use the plain options screens only. */
    public void setMenuAddon(@Nullable MenuAddon addon) {
        this.addon = addon;
    }

    /** Open [claim]'s page: the add-on's claim page if it handles it, otherwise the options dialog. */
    private void openForClaim(Player player, Claim claim) {
        // The add-on gets the first chance. Only a false result opens the core dialog, and that
        // dialog has no Back button.
        if (addon != null && addon.claimPage(player, claim)) return;
        open(player, claim.id(), null);
    }

    /**
     * Open the innermost claim at the player's location, or the one claim they own anywhere, or a picker
     * when they own several.
     */
    public void openFor(Player player) {
        openFor(player, 0);
    }

    private void openFor(Player player, int page) {
        // A claim at the player's location wins even if they don't own it. open then reports
        // not-owner unless they hold the modify permission.
        Claim here = claims.innermostAt(player.getLocation());
        if (here != null) {
            openForClaim(player, here);
            return;
        }
        List<Claim> own = claims.claimsOf(player.getUniqueId());
        if (own.isEmpty()) {
            messages.send(player, "menu-own-empty");
            return;
        }
        if (own.size() == 1) {
            // A single owned claim opens directly, with no picker.
            openForClaim(player, own.getFirst());
            return;
        }
        // With several claims, the add-on may replace the picker before the core one is built.
        if (addon != null && addon.optionsPicker(player, own, page)) return;
        List<MenuService.Button> items = new ArrayList<>();
        for (Claim c : own) {
            long id = c.id();
            items.add(new MenuService.Button(messages.get("menu-claim-entry", Messages.p("name", c.name())),
                    // Re-look-up by id on click: the claim may have been deleted in the meantime.
                    pl -> {
                        Claim picked = claims.byId(id);
                        if (picked != null && addon != null && addon.claimPage(pl, picked)) return;
                        // Back runs openFor at page 0, which checks the location first. It may
                        // therefore open the claim now underfoot instead of the picker.
                        open(pl, id, viewer -> openFor(viewer));
                    }));
        }
        // Paging reruns the whole lookup for the new page, so the list reflects the player's
        // claims as they are at that moment.
        menus.showPaged(player, messages.get("options-pick-title"), List.of(messages.get("options-pick-body")),
                items, page, (pl, pg) -> openFor(pl, pg), List.of());
    }

    /** Toggle one option and reopen the dialog. */
    private void toggle(Player player, long claimId, ClaimOption option, @Nullable Consumer<Player> back) {
        // The dialog reopens even when flip refuses. open then reports a deleted claim or missing
        // rights, or simply omits a disabled option.
        flip(player, claimId, option);
        open(player, claimId, back);
    }

    /**
     * Flip one option for the claim [claimId], subclaim-aware, without reopening anything. Returns
     * false when the player may not edit it or the server disabled the option. Edits by non-owners are
     * recorded in the admin log.
     */
    public boolean flip(Player player, long claimId, ClaimOption option) {
        Claim claim = claims.byId(claimId);
        // Returns false for a deleted claim, a player without edit rights, or an option the config
        // has disabled.
        if (claim == null || !mayEdit(player, claim) || !settings.get().optionEnabled(option)) return false;

        // main is null for a main claim. It is also null for a subclaim whose main claim cannot be
        // found, which then takes the else branch and flips its own flag.
        Claim main = claim.isSubclaim() ? claims.mainOf(claim) : null;
        final String change;
        if (claim.isSubclaim() && main != null) {
            // A subclaim flips its effective state; when the new state matches the main claim it follows the
            // main claim again instead of keeping an override.
            boolean blocked = !option.effective(main, claim);
            // Suppose the main claim blocks an option and the subclaim inherits it. The first flip
            // gives blocked false, which differs from the main claim, so ALLOWED is stored. A
            // second flip gives blocked true, which equals the main claim, so INHERIT is stored.
            claims.setSubOption(claim, option, blocked == main.blocks(option)
                    ? ClaimManager.SubOption.INHERIT
                    : blocked ? ClaimManager.SubOption.BLOCKED : ClaimManager.SubOption.ALLOWED);
            change = option.key() + (blocked ? " blocked" : " allowed");
        } else {
            // A main claim stores a plain flag, and the new value is the inverse of the current
            // one.
            boolean blocked = !claim.blocks(option);
            claims.setOption(claim, option, blocked);
            change = option.key() + (blocked ? " blocked" : " allowed");
        }
        // An edit by a non-owner (an admin with modify permission) goes to the admin log.
        if (!claim.isOwner(player.getUniqueId())) {
            log.record(player, "option", claim.id(), claim.owner(), null, change,
                    "set " + change + " in " + (claim.isSubclaim() ? "subclaim" : "claim") + " #" + claim.id()
                    + " '" + claim.name() + "' of " + AdminLog.name(claim.owner()));
        }
        return true;
    }

}
