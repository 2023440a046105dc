/*
 * Handles /trust, /untrust and /trustlist (one instance per mode) and the trusted-players menu
 * that the claim menus and the admin inspect screen open. The commands act on the innermost claim
 * the player stands in. The owner, players trusted there at MANAGER level, and holders of
 * claimora.admin.modify may manage a claim's trust; a change made only through the admin
 * permission goes to the admin log. Every menu step looks the claim up again by id and re-checks
 * those rights, so an open page cannot act after the claim or the viewer's rights are gone. The
 * menu add-on is offered each screen first, as in the other menus.
 */
package com.valvilio.claimora.command;

import com.valvilio.claimora.admin.AdminLog;
import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.ban.BanService;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.menu.MenuAddon;
import com.valvilio.claimora.menu.MenuService;
import com.valvilio.claimora.model.Claim;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** {@code /trust}, {@code /untrust}, {@code /trustlist} and the trusted-players menu. */
public final class TrustCommand implements TabExecutor {

    /** Which of the three commands this instance serves. */
    public enum Mode { TRUST, UNTRUST, LIST }

    /** Admin permission that allows managing the trust of any claim. */
    private static final String MODIFY = "claimora.admin.modify";

    private final Mode mode;
    private final ClaimManager claims;
    private final Messages messages;
    private final MenuService menus;
    /** Read with get() on every use, so reloaded settings apply at once. */
    private final Supplier<Settings> settings;

    @Nullable private AdminLog adminLog;
    @Nullable private MenuAddon addon;

    public TrustCommand(Mode mode, ClaimManager claims, Messages messages, MenuService menus,
                        Supplier<Settings> settings) {
        this.mode = mode;
        this.claims = claims;
        this.messages = messages;
        this.menus = menus;
        this.settings = settings;
    }

    /** Optional; changes made through the admin permission are only recorded when it is set. */
    public void setAdminLog(AdminLog adminLog) { this.adminLog = adminLog; }

    /** Optional add-on that may take over the trust screens; may be null. */
    public void setMenuAddon(@Nullable MenuAddon addon) { this.addon = addon; }

    /** The player when online by exact name, otherwise a known offline player, otherwise null. */
    @Nullable
    public static OfflinePlayer find(String name) {
        return BanService.find(name);
    }

    // ---- rights ------------------------------------------------------------------

    /** The owner and MANAGER-trusted players manage a claim's trust, admins any claim's. */
    private static boolean mayManage(Player player, Claim claim) {
        return claim.has(player.getUniqueId(), TrustLevel.MANAGER) || player.hasPermission(MODIFY);
    }

    /** The claim the menus work on, when it still exists and the viewer may still manage it. */
    @Nullable
    private Claim manageable(Player player, long claimId) {
        Claim claim = claims.byId(claimId);
        return claim != null && mayManage(player, claim) ? claim : null;
    }

    /** Name of a player for replies and buttons, with a short id when it is not known. */
    private static String name(UUID id) {
        return AdminLog.name(id);
    }

    // ---- commands ----------------------------------------------------------------

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             String @NotNull [] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return true;
        }
        // Like /claim rename, the innermost claim at the feet is the one acted on.
        Claim claim = claims.innermostAt(player.getLocation());
        if (claim == null) {
            messages.send(player, "not-in-claim");
            return true;
        }
        if (!mayManage(player, claim)) {
            messages.send(player, "not-owner");
            return true;
        }
        switch (mode) {
            case LIST -> list(player, claim);
            case TRUST -> {
                if (args.length < 1 || args.length > 2) {
                    messages.send(player, "trust-usage");
                    return true;
                }
                // The player first, then the level, as /claimadmin trust checks them.
                UUID target = target(player, args[0]);
                if (target == null) return true;
                // BUILD is the default level when none is given.
                TrustLevel level = TrustLevel.BUILD;
                if (args.length == 2) {
                    level = TrustLevel.byKey(args[1]);
                    if (level == null) {
                        messages.send(player, "trust-usage");
                        return true;
                    }
                }
                trust(player, claim, target, nameOf(target, args[0]), level);
            }
            case UNTRUST -> {
                if (args.length != 1) {
                    messages.send(player, "untrust-usage");
                    return true;
                }
                UUID target = target(player, args[0]);
                if (target != null) untrust(player, claim, target, nameOf(target, args[0]));
            }
        }
        return true;
    }

    /** The UUID for a typed name, or null after telling the player it is unknown. */
    @Nullable
    private UUID target(Player player, String typed) {
        OfflinePlayer target = find(typed.strip());
        if (target == null) {
            messages.send(player, "unknown-player", Messages.p("name", typed.strip()));
            return null;
        }
        return target.getUniqueId();
    }

    /** The stored name, or the typed one when the server has none. */
    private static String nameOf(UUID id, String typed) {
        String n = Bukkit.getOfflinePlayer(id).getName();
        return n != null ? n : typed.strip();
    }

    /** The trusted players of the claim, each with its level, in chat. */
    private void list(Player player, Claim claim) {
        Map<UUID, TrustLevel> trust = claim.trust();
        if (trust.isEmpty()) {
            messages.send(player, "trustlist-empty", Messages.p("claim", claim.name()));
            return;
        }
        messages.send(player, "trustlist-header", Messages.p("claim", claim.name()),
                Messages.p("count", trust.size()));
        for (Map.Entry<UUID, TrustLevel> e : sorted(trust)) {
            player.sendMessage(entry(e.getKey(), e.getValue()));
        }
    }

    /** One trusted player with the level's display name. */
    private Component entry(UUID id, TrustLevel level) {
        return messages.get("trustlist-entry", Messages.p("player", name(id)),
                Messages.pc("level", levelName(level)));
    }

    private Component levelName(TrustLevel level) {
        return messages.get("trust-level-" + level.key());
    }

    /** Trust entries sorted by player name, ignoring case. */
    private static List<Map.Entry<UUID, TrustLevel>> sorted(Map<UUID, TrustLevel> trust) {
        List<Map.Entry<UUID, TrustLevel>> out = new ArrayList<>(trust.entrySet());
        out.sort((a, b) -> name(a.getKey()).compareToIgnoreCase(name(b.getKey())));
        return out;
    }

    // ---- trust changes (shared by the commands and the menu) --------------------

    /**
     * Grants or changes a trust level, with the same checks and replies as /claimadmin trust:
     * never the owner or the actor themselves, never a player banned there. True on success.
     */
    private boolean trust(Player actor, Claim claim, UUID target, String name, TrustLevel level) {
        if (claim.isOwner(target) || target.equals(actor.getUniqueId())) {
            messages.send(actor, "trust-self");
            return false;
        }
        if (claims.isBanned(claim, target)) {
            messages.send(actor, "trust-banned", Messages.p("name", name));
            return false;
        }
        TrustLevel before = claim.trustLevel(target);
        ClaimManager.TrustResult fail = claims.trust(claim, target, level);
        if (fail == ClaimManager.TrustResult.UNCHANGED) {
            messages.send(actor, "already-trusted-level", Messages.p("name", name),
                    Messages.pc("level", levelName(level)));
            return false;
        }
        if (fail == ClaimManager.TrustResult.CANCELLED) {
            messages.send(actor, "claim-failed", Messages.pc("reason", messages.get("reason-cancelled")));
            return false;
        }
        messages.send(actor, "trusted-" + level.key(), Messages.p("name", name),
                Messages.p("claim", claim.name()), Messages.pc("level", levelName(level)));
        play(actor, settings.get().soundTrust());
        logIfAdmin(actor, claim, "trust", before == null ? null : name + " (" + before.key() + ")",
                name + " (" + level.key() + ")", name);
        return true;
    }

    /** Takes a player's trust away. True on success. */
    private boolean untrust(Player actor, Claim claim, UUID target, String name) {
        TrustLevel before = claim.trustLevel(target);
        ClaimManager.TrustResult fail = claims.untrust(claim, target);
        if (fail == ClaimManager.TrustResult.UNCHANGED) {
            messages.send(actor, "not-trusted", Messages.p("name", name));
            return false;
        }
        if (fail == ClaimManager.TrustResult.CANCELLED) {
            messages.send(actor, "claim-failed", Messages.pc("reason", messages.get("reason-cancelled")));
            return false;
        }
        messages.send(actor, "untrusted", Messages.p("name", name), Messages.p("claim", claim.name()));
        play(actor, settings.get().soundUntrust());
        logIfAdmin(actor, claim, "untrust", before == null ? name : name + " (" + before.key() + ")", null, name);
        return true;
    }

    private static void play(Player player, @Nullable Sound sound) {
        if (sound != null) player.playSound(sound, Sound.Emitter.self());
    }

    /** A change allowed only by the admin permission (not owner, not MANAGER) is logged. */
    private void logIfAdmin(Player actor, Claim claim, String action, @Nullable String before,
                            @Nullable String after, String name) {
        if (adminLog == null || claim.has(actor.getUniqueId(), TrustLevel.MANAGER)) return;
        // "trust" becomes "trusted" and "untrust" "untrusted" in the summary.
        adminLog.record(actor, action, claim.id(), claim.owner(), before, after,
                action + "ed " + name + " in claim #" + claim.id() + " '" + claim.name()
                        + "' of " + AdminLog.name(claim.owner()));
    }

    // ---- menu --------------------------------------------------------------------

    /**
     * The trusted players of a claim, paged, each leading to its level chooser, with an add
     * button and back.
     */
    public void openTrustedMenu(Player player, long claimId, int page, @Nullable Consumer<Player> back) {
        Claim claim = manageable(player, claimId);
        if (claim == null) return;
        if (addon != null && addon.trusted(player, claimId, page, back)) return;
        Map<UUID, TrustLevel> trust = claim.trust();
        List<MenuService.Button> items = new ArrayList<>();
        for (Map.Entry<UUID, TrustLevel> e : sorted(trust)) {
            UUID target = e.getKey();
            String name = name(target);
            items.add(new MenuService.Button(entry(target, e.getValue()),
                    pl -> openLevel(pl, claimId, target, name, back)));
        }
        List<Component> body = List.of(messages.get(trust.isEmpty() ? "trustlist-empty" : "trustlist-header",
                Messages.p("claim", claim.name()), Messages.p("count", trust.size())));
        List<MenuService.Button> extra = new ArrayList<>();
        extra.add(new MenuService.Button(messages.get("menu-trust-add"), pl -> openAdd(pl, claimId, 0, back)));
        if (back != null) extra.add(new MenuService.Button(messages.get("menu-back"), back));
        // Page turns come back here, so each page re-checks the rights and re-reads the list.
        menus.showPaged(player, messages.get("menu-trusted-players", Messages.p("count", trust.size())),
                body, items, page, (pl, pg) -> openTrustedMenu(pl, claimId, pg, back), extra);
    }

    /** Online players who can be trusted: not the owner, not the viewer, not banned there. */
    private void openAdd(Player player, long claimId, int page, @Nullable Consumer<Player> back) {
        Claim claim = manageable(player, claimId);
        if (claim == null) return;
        if (addon != null && addon.trustAdd(player, claimId, page, back)) return;
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        List<MenuService.Button> items = new ArrayList<>();
        for (Player other : online) {
            UUID otherId = other.getUniqueId();
            if (claim.isOwner(otherId) || otherId.equals(player.getUniqueId())
                    || claims.isBanned(claim, otherId)) continue;
            String name = other.getName();
            items.add(new MenuService.Button(messages.get("trust-menu-player", Messages.p("name", name)),
                    pl -> openLevel(pl, claimId, otherId, name, back)));
        }
        List<Component> body = items.isEmpty() ? List.of(messages.get("menu-trust-nobody")) : List.of();
        menus.showPaged(player, messages.get("menu-trust-pick", Messages.p("claim", claim.name())),
                body, items, page, (pl, pg) -> openAdd(pl, claimId, pg, back),
                List.of(new MenuService.Button(messages.get("menu-back"),
                        pl -> openTrustedMenu(pl, claimId, 0, back))));
    }

    /** One button per level, a remove button when the player is trusted, and back to the list. */
    private void openLevel(Player player, long claimId, UUID target, String name, @Nullable Consumer<Player> back) {
        Claim claim = manageable(player, claimId);
        if (claim == null) return;
        if (addon != null && addon.trustLevel(player, claimId, target, name, back)) return;
        Consumer<Player> toList = pl -> openTrustedMenu(pl, claimId, 0, back);
        List<MenuService.Button> buttons = new ArrayList<>();
        for (TrustLevel level : TrustLevel.values()) {
            buttons.add(new MenuService.Button(levelName(level), pl -> {
                // Re-checked at click time; the list is reopened whether or not it worked.
                Claim fresh = manageable(pl, claimId);
                if (fresh != null) trust(pl, fresh, target, name, level);
                toList.accept(pl);
            }));
        }
        if (claim.isTrusted(target)) {
            buttons.add(new MenuService.Button(messages.get("menu-trust-remove", Messages.p("name", name)), pl -> {
                Claim fresh = manageable(pl, claimId);
                if (fresh != null) untrust(pl, fresh, target, name);
                toList.accept(pl);
            }));
        }
        buttons.add(new MenuService.Button(messages.get("menu-back"), toList));
        TrustLevel current = claim.trustLevel(target);
        List<Component> body = current == null ? List.of() : List.of(entry(target, current));
        menus.show(player, messages.get("trust-menu-player", Messages.p("name", name)), body, buttons);
    }

    // ---- tab completion ----------------------------------------------------------

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, String @NotNull [] args) {
        if (!(sender instanceof Player player) || mode == Mode.LIST || args.length == 0) return List.of();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = new ArrayList<>();
        if (args.length == 1 && mode == Mode.TRUST) {
            for (Player p : Bukkit.getOnlinePlayers()) if (p != player) options.add(p.getName());
        } else if (args.length == 1) {
            // Untrust offers the names trusted in the claim at the player's feet.
            Claim claim = claims.innermostAt(player.getLocation());
            if (claim != null && mayManage(player, claim)) {
                for (UUID id : claim.trusted()) {
                    String n = Bukkit.getOfflinePlayer(id).getName();
                    if (n != null) options.add(n);
                }
            }
        } else if (args.length == 2 && mode == Mode.TRUST) {
            for (TrustLevel level : TrustLevel.values()) options.add(level.key());
        }
        return options.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
