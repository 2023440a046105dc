/*
 * Shows a dialog with a text field so a player can name a claim right after creating it or rename
 * one later, and applies the choice through ClaimManager.rename. prompt records a Pending entry
 * keyed by player. onClick catches the Save or Skip click and passes it to handle on the main
 * thread, which checks that the entry is still current and that the player may edit the claim. A
 * taken or invalid name reopens the dialog with an error and keeps the Pending entry, so the next
 * click still counts. renameNow applies the same permission and rename rules without a dialog or
 * any pending state.
 */
package com.valvilio.claimora.claim;

import com.valvilio.claimora.admin.AdminLog;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.menu.MenuAddon;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.util.BedrockColors;
import com.valvilio.claimora.visual.BedrockDetector;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Asks a player what to call a claim the moment it's created (and lets an owner or admin rename one).
 *
 * <p>The prompt is a Minecraft <b>dialog</b> (Paper's {@code io.papermc.paper.dialog} API): a native
 * screen with a text field, Save / Skip buttons, and Escape to close. Built unregistered, shown via
 * {@link Player#showDialog(Dialog)}; the clicks arrive as a
 * {@link PlayerCustomClickEvent}.
 */
public final class ClaimNaming implements Listener {
    private static final Key SAVE = Key.key("claimora", "name_save");
    private static final Key SKIP = Key.key("claimora", "name_skip");
    private static final String INPUT = "claim_name";
    /**
     * Five minutes; a click arriving later finds the prompt expired and is ignored.
     */
    private static final long PROMPT_TTL_MS = 300_000;

    /** A pending name confirmation: which claim it names, whether it's a rename, and when it expires. */
    private record Pending(long claimId, boolean renaming, long expiresAt) {}

    private final Plugin plugin;
    private final ClaimManager claims;
    private final Messages messages;
    private final Supplier<Settings> settings;
    private final BedrockDetector bedrock;
    /**
     * Plain HashMap; onClick moves off-thread clicks to the main thread before handle touches it.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();

    /** Optional menu add-on (set after construction); null when none is set. */
    @Nullable
    private MenuAddon addon;

    /** Optional log for claims changed by someone other than their owner (null when unwired). */
    @Nullable
    private AdminLog adminLog;

    public ClaimNaming(Plugin plugin, ClaimManager claims, Messages messages, BedrockDetector bedrock,
                       Supplier<Settings> settings) {
        this.plugin = plugin;
        this.claims = claims;
        this.messages = messages;
        this.bedrock = bedrock;
        this.settings = settings;
    }

    /** Prompt a player to name a freshly created claim (or just hint at the command when off). */
    public void afterCreate(Player player, Claim claim) {
        // With dialogs off the player only gets a hint, and no Pending entry is made.
        if (!settings.get().namingDialog()) {
            messages.send(player, "name-hint", Messages.p("name", claim.name()));
            return;
        }
        // An add-on may take over naming the new claim; then our dialog isn't shown.
        if (addon != null && addon.nameNewClaim(player, claim.id())) {
            return;
        }
        prompt(player, claim, false);
    }

    /** Set the menu add-on that may take over naming new claims. */
    public void setMenuAddon(@Nullable MenuAddon addon) {
        this.addon = addon;
    }

    /** Open the naming dialog for a player. {@code renaming} flips the wording (claim already named). */
    public void prompt(Player player, Claim claim, boolean renaming) {
        // A new prompt replaces any earlier one for this player, so a click only ever names the
        // claim of the latest prompt.
        pending.put(player.getUniqueId(), new Pending(claim.id(), renaming, System.currentTimeMillis() + PROMPT_TTL_MS));
        show(player, claim.name(), renaming, null);
    }

    /**
     * Build and show the dialog. Called for the initial prompt and again (with {@code error}) when a
     * chosen name was rejected — {@link Player#showDialog} replaces whatever dialog is open, so the
     * player just picks a different name.
     */
    private void show(Player player, String initial, boolean renaming, @Nullable Component error) {
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(messages.get(renaming ? "rename-dialog-body" : "name-dialog-body")));
        if (error != null) {
            body.add(DialogBody.plainMessage(error));
        }
        // Bedrock renders dialog text white; pre-darken so it reads on the dark overlay (see BedrockColors).
        final boolean dark = bedrock.isBedrock(player.getUniqueId());
        // The identity function for other players, so the same building code serves both cases.
        UnaryOperator<Component> c = s -> dark ? BedrockColors.darken(s) : s;
        List<DialogBody> shownBody = new ArrayList<>();
        for (DialogBody b : body) {
            shownBody.add(b);
        }
        // For these players the body is rebuilt from the same messages with darkened text, because
        // the entries in body were created before any darkening.
        if (dark) {
            shownBody.clear();
            shownBody.add(DialogBody.plainMessage(c.apply(messages.get(renaming ? "rename-dialog-body" : "name-dialog-body"))));
            if (error != null) {
                shownBody.add(DialogBody.plainMessage(c.apply(error)));
            }
        }
        // Both buttons send custom-click keys that onClick recognises. Escape closes the dialog
        // with no click, so the Pending entry remains until it expires or is swept.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(c.apply(messages.get(renaming ? "rename-dialog-title" : "name-dialog-title")))
                        .canCloseWithEscape(true)
                        .body(shownBody)
                        .inputs(List.of(DialogInput.text(INPUT, c.apply(messages.get("name-dialog-label")))
                                // The client enforces this length limit.
                                .initial(initial)
                                .maxLength(ClaimManager.NAME_MAX)
                                .build()))
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.create(c.apply(messages.get("name-dialog-save")), null, 100, DialogAction.customClick(SAVE, null)),
                        ActionButton.create(c.apply(messages.get("name-dialog-skip")), null, 100, DialogAction.customClick(SKIP, null)))));
        player.showDialog(dialog);
    }

    @EventHandler
    public void onClick(PlayerCustomClickEvent event) {
        Key id = event.getIdentifier();
        // Custom clicks with any other key pass through untouched.
        if (!SAVE.equals(id) && !SKIP.equals(id)) {
            return;
        }
        // Only clicks from an in-game connection belong to a player.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) {
            return;
        }
        // Capture just what we need, then act on the main thread (the event may fire off-thread).
        UUID playerId = connection.getPlayer().getUniqueId();
        DialogResponseView response = event.getDialogResponseView();
        // The text is read here, before any thread hop, so handle receives a plain value; it is
        // null when the click carried no response view.
        String name = response == null ? null : response.getText(INPUT);
        if (Bukkit.isPrimaryThread()) {
            handle(playerId, id, name);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> handle(playerId, id, name));
        }
    }

    private void handle(UUID playerId, Key id, @Nullable String name) {
        Player player = Bukkit.getPlayer(playerId);
        // The player has left, so their prompt is dropped and nothing else happens.
        if (player == null) {
            pending.remove(playerId);
            return;
        }
        Pending prompt = pending.get(player.getUniqueId());
        // A click with no prompt, or one after expiry, does nothing beyond clearing the entry.
        if (prompt == null || prompt.expiresAt() < System.currentTimeMillis()) {
            pending.remove(player.getUniqueId());
            return;
        }
        Claim claim = claims.byId(prompt.claimId());
        // An owner may rename their own claim; anyone else needs claimora.admin.modify, and the change
        // is recorded in the admin log.
        boolean admin = claim != null && !claim.isOwner(player.getUniqueId());
        // A deleted claim, a refused non-owner and Skip all end the prompt. The hint is repeated
        // only when a first naming ends this way, not for a rename.
        if (claim == null || (admin && !player.hasPermission("claimora.admin.modify")) || SKIP.equals(id)) {
            pending.remove(player.getUniqueId());
            if (claim != null && !prompt.renaming()) {
                messages.send(player, "name-hint", Messages.p("name", claim.name()));
            }
            return;
        }
        // Blank input, or the same name once stripped, keeps the current name; for example "  Home
        // " against a claim called Home counts as unchanged.
        if (name == null || name.isBlank() || name.strip().equals(claim.name())) {
            pending.remove(player.getUniqueId());
            messages.send(player, "name-kept", Messages.p("name", claim.name()));
            return;
        }
        // Captured before rename changes claim.name(), so the log records both the old and the new
        // name.
        String oldName = claim.name();
        switch (claims.rename(claim, name)) {
            case OK -> {
                pending.remove(player.getUniqueId());
                messages.send(player, "named", Messages.p("name", claim.name()));
                if (admin && adminLog != null) {
                    adminLog.record(player, "rename", claim.id(), claim.owner(), oldName, claim.name(),
                            "renamed claim #" + claim.id() + " '" + oldName + "' to '" + claim.name()
                                    + "' (owner " + AdminLog.name(claim.owner()) + ")");
                }
            }
            // The rejected text is shown again so the player can edit it, and the pending entry
            // stays in place.
            case TAKEN -> show(player, name, prompt.renaming(),
                    messages.get("name-taken", Messages.p("name", name.strip())));
            // Reopens with the current name because the typed one is unusable; the 32 in the
            // message matches the dialog's maxLength.
            case INVALID -> show(player, claim.name(), prompt.renaming(),
                    messages.get("name-invalid", Messages.p("max", ClaimManager.NAME_MAX)));
        }
    }

    /**
     * Outcome of a {@link #renameNow} attempt, so a caller can surface the right feedback.
     */
    public enum RenameResult {RENAMED, KEPT, TAKEN, INVALID, DENIED}

    /**
     * Apply a rename directly — no dialog. For callers that already hold the new name.
     *
     * <p>Owner rename is always allowed; another player's claim needs {@code claimora.admin.modify}
     * (and is recorded in the admin log). The outcome is returned so the caller can tell the player.
     */
    public RenameResult renameNow(Player player, long claimId, @Nullable String name) {
        // Unlike handle, this sends no message for DENIED, TAKEN or INVALID, leaving that feedback
        // to the caller; only KEPT and RENAMED send one here.
        Claim claim = claims.byId(claimId);
        boolean admin = claim != null && !claim.isOwner(player.getUniqueId());
        if (claim == null || (admin && !player.hasPermission("claimora.admin.modify"))) {
            return RenameResult.DENIED;
        }
        if (name == null || name.isBlank() || name.strip().equals(claim.name())) {
            messages.send(player, "name-kept", Messages.p("name", claim.name()));
            return RenameResult.KEPT;
        }
        String oldName = claim.name();
        return switch (claims.rename(claim, name)) {
            case OK -> {
                messages.send(player, "named", Messages.p("name", claim.name()));
                if (admin && adminLog != null) {
                    adminLog.record(player, "rename", claim.id(), claim.owner(), oldName, claim.name(),
                            "renamed claim #" + claim.id() + " '" + oldName + "' to '" + claim.name()
                                    + "' (owner " + AdminLog.name(claim.owner()) + ")");
                }
                yield RenameResult.RENAMED;
            }
            case TAKEN -> RenameResult.TAKEN;
            case INVALID -> RenameResult.INVALID;
        };
    }

    /** Set the admin audit log (set after construction). */
    public void setAdminLog(AdminLog log) {
        this.adminLog = log;
    }

    public void forget(UUID player) {
        // Drops a player's prompt straight away, so a late click from them is ignored.
        pending.remove(player);
    }

    /** Bound the map by dropping prompts for offline players or ones that have gone stale. */
    public void sweep(Set<UUID> online) {
        long now = System.currentTimeMillis();
        // An entry goes when its player is missing from online or when its expiry has passed.
        pending.entrySet().removeIf(e -> !online.contains(e.getKey()) || e.getValue().expiresAt() < now);
    }

    public int pendingCount() {
        return pending.size();
    }
}
