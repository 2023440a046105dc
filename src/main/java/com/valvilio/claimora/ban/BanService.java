/*
 * Enforces per-claim bans and manages ban lists for players. Enforcement maps a location to the
 * innermost claim there, then to that claim's ban scope, and checks the scope's ban set and the
 * bypass permission; the listener drives bannedAt, wall, ejectIfDue and eject, and tickRiders
 * handles mounted players. Bans and unbans go through the claim manager, and each result is turned
 * into a reply and, for non-owners, an admin-log entry. Every menu step rebuilds its view from the
 * claim id and re-checks manageable, so an open page cannot act after the claim or the viewer's
 * rights are gone. The lastNotice map is one per-player cooldown shared by wall and ejectIfDue,
 * trimmed by forget and sweep.
 */
package com.valvilio.claimora.ban;

import com.valvilio.claimora.admin.AdminLog;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.menu.MenuAddon;
import com.valvilio.claimora.menu.MenuService;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.visual.Segment;
import com.valvilio.claimora.visual.SegmentBuilder;
import com.valvilio.claimora.visual.VisualService;
import com.valvilio.claimora.wand.WandService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Banned-player logic: enforcement, bans, the list menus, and the tick that
 * moves riders. Claim lookup and a ban's mutation stay in the claim manager;
 * the menu framework, the teleport and the visuals stay in their own services.
 */
public final class BanService {

    private final ClaimManager claims;
    private final Messages messages;
    /**
     * A supplier rather than a snapshot: every read calls get(), so replaced settings take effect
     * without rebuilding the service.
     */
    private final Supplier<Settings> settings;
    private final TeleportService teleport;
    private final WandService wand;
    private final VisualService visuals;
    private final MenuService menus;

    /** Last notice per player, to throttle the chat line. */
    private final Map<UUID, Long> lastNotice = new HashMap<>();

    @Nullable private AdminLog adminLog;
    @Nullable private MenuAddon addon;

    public BanService(ClaimManager claims, Messages messages, Supplier<Settings> settings,
                      TeleportService teleport, WandService wand, VisualService visuals,
                      MenuService menus) {
        this.claims = claims;
        this.messages = messages;
        this.settings = settings;
        this.teleport = teleport;
        this.wand = wand;
        this.visuals = visuals;
        this.menus = menus;
    }

    /** Optional; admin actions are only recorded when it is set. */
    public void setAdminLog(AdminLog adminLog) { this.adminLog = adminLog; }

    /** Optional addon that may take over the ban pages; may be null. */
    public void setMenuAddon(@Nullable MenuAddon addon) { this.addon = addon; }

    /** Whether banning is switched on at all, re-read from the live settings. */
    public boolean enabled() {
        // Checked first by most entry points, so turning banning off makes enforcement, completion
        // and menus return early.
        return settings.get().ban().enabled();
    }

    /** Players holding the bypass may walk into claims they are banned from. */
    public static boolean bypasses(Player player) {
        return player.hasPermission("claimora.ban.bypass");
    }

    // ---- enforcement -----------------------------------------------------------

    /**
     * The ban-scope claim at `location` that bans `player`, or null when the
     * player may be there or banning is switched off.
     */
    @Nullable
    public Claim bannedAt(Player player, Location location) {
        if (!enabled()) return null;
        // The innermost claim reaching the location is mapped to its ban scope, the claim whose
        // ban list applies there. hasBans then skips the set lookup for claims without bans. The
        // permission check runs last, only for players who really are banned.
        Claim main = claims.banScope(claims.innermostReachingAt(location));
        if (main == null || !main.hasBans()) return null;
        if (!main.isBanned(player.getUniqueId())) return null;
        if (bypasses(player)) return null;
        return main;
    }

    /** True when `target` is banned in the ban-scope claim at `location`. */
    private boolean isBannedAt(UUID target, Location location) {
        // Unlike bannedAt, this ignores the enabled flag and the bypass permission. It serves as
        // the destination predicate for moveOutside, so a landing spot is refused whenever this
        // player is on the scope's ban list.
        Claim main = claims.banScope(claims.innermostReachingAt(location));
        return main != null && main.isBanned(target);
    }

    /** One notice per player per cooldown, so a wall does not flood the chat. */
    private boolean noticeDue(UUID player) {
        // Example with a 3000 ms cooldown: last notice at 10000, now 12000 gives 2000 < 3000, so
        // the result is false and the stamp stays at 10000. At 13000 the notice is due and 13000
        // is stored. Because the stamp only moves when due, constant pushing yields one notice per
        // full cooldown.
        long now = System.currentTimeMillis();
        Long last = lastNotice.get(player);
        if (last != null && now - last < settings.get().ban().messageCooldownMs()) return false;
        lastNotice.put(player, now);
        return true;
    }

    /** The wall at a banned player's crossing: one chat line, a sound, the highlighted border. */
    void wall(Player player, Claim main) {
        // Throttles the whole wall: when not due, the sound and the border flash are skipped along
        // with the chat line.
        if (!noticeDue(player.getUniqueId())) return;
        messages.send(player, "ban-wall", Messages.p("claim", main.name()));
        Settings cfg = settings.get();
        Sound sound = cfg.soundBanned();
        if (sound != null) player.playSound(sound, Sound.Emitter.self());
        // Players not holding the wand get a short flash of the border in the claim's world.
        if (wand.isHolding(player)) return;
        // The border is only drawn for a viewer in the claim's own world, compared by world UID.
        if (!player.getWorld().getUID().equals(main.worldId())) return;
        List<Segment> segs = new ArrayList<>();
        SegmentBuilder.forViewer(player, cfg.viewRadius(), cfg.beamThickness(),
                cfg.minimumY(player.getWorld()))
                .border(main.rect(), main.isAdminClaim() ? cfg.styleAdmin() : cfg.styleOther(), segs);
        // The flash length is converted from seconds to server ticks at 20 per second, e.g. 3
        // seconds becomes 60 ticks.
        visuals.showTemporarily(player, "flash", segs, cfg.flashSeconds() * 20L);
    }

    /** Puts the player out while they are still inside, throttled by the notice cooldown. */
    void ejectIfDue(Player player, Claim main) {
        // Shares the cooldown with wall. A wall shown within the cooldown also postpones the
        // ejection, and the reverse.
        if (noticeDue(player.getUniqueId())) eject(player, main);
    }

    /** Moves a banned player outside the claim and tells them once they arrive. */
    void eject(Player player, Claim main) {
        // The claim name is captured now because the arrival callback runs later.
        String claimName = main.name();
        UUID playerId = player.getUniqueId();
        // The player is looked up again by id in the callback, so nothing is sent if they logged
        // out before arriving.
        teleport.moveOutside(playerId, main.rect(), loc -> isBannedAt(playerId, loc), id -> {
            Player arrived = Bukkit.getPlayer(id);
            if (arrived != null) messages.send(arrived, "ban-moved", Messages.p("claim", claimName));
        });
    }

    /**
     * Dismounts riders standing in a claim they are banned from, moves them out,
     * and brings the mount along when it is left empty in the same world.
     */
    public void tickRiders() {
        // Meant for periodic calls. Only mounted players are examined, because riders do not pass
        // through the per-step check in the listener.
        if (!enabled()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Entity mount = player.getVehicle();
            if (mount == null) continue;
            Claim main = bannedAt(player, player.getLocation());
            if (main == null) continue;
            // The mount's id is kept so the mount can be found again when the rider's move
            // resolves.
            UUID mountId = mount.getUniqueId();
            // The rider is taken off before the wall and the move, so the move is made for the
            // player alone.
            mount.removePassenger(player);
            wall(player, main);
            // The mount goes where the rider came to rest, once it resolves.
            String claimName = main.name();
            UUID playerId = player.getUniqueId();
            teleport.moveOutside(playerId, main.rect(), loc -> isBannedAt(playerId, loc), id -> {
                Player arrived = Bukkit.getPlayer(id);
                if (arrived == null) return;
                messages.send(arrived, "ban-moved", Messages.p("claim", claimName));
                Entity m = Bukkit.getEntity(mountId);
                // The mount follows only if it still exists, nobody has mounted it meanwhile, and
                // it is in the world where the rider came to rest.
                if (m != null && m.isValid() && m.getPassengers().isEmpty()
                        && m.getWorld().equals(arrived.getWorld())) {
                    m.teleportAsync(arrived.getLocation());
                }
            });
        }
    }

    // ---- bans ------------------------------------------------------------------

    /**
     * May `player` administer the ban list of `main`? Owners with
     * `claimora.ban` for their own claims, holders of `claimora.admin.modify`
     * for any claim.
     */
    static boolean mayBan(Player player, Claim main) {
        // An owner also needs claimora.ban. claimora.admin.modify alone is enough for any claim,
        // the holder's own included.
        return (main.isOwner(player.getUniqueId()) && player.hasPermission("claimora.ban"))
                || player.hasPermission("claimora.admin.modify");
    }

    /**
     * Permissions can only be read from an online player. For an offline target, op status stands
     * in for the bypass check.
     */
    private static boolean targetBypasses(OfflinePlayer target) {
        Player online = target.getPlayer();
        return online != null ? bypasses(online) : target.isOp();
    }

    /**
     * Bans `targetId` in the ban scope of claim `claimId`. Replies with the
     * per-case message; an online target is told and ejected when standing inside.
     */
    public void ban(Player actor, long claimId, UUID targetId, String name) {
        // Any claim id is widened to its ban scope, so banning from a subzone bans in the main
        // claim. A missing claim or a lack of rights returns without any reply.
        Claim main = claims.banScope(claims.byId(claimId));
        if (main == null || !mayBan(actor, main)) return;
        if (!enabled()) {
            messages.send(actor, "ban-disabled");
            return;
        }
        // The actor and the scope owner can never be banned, and both get the same reply.
        if (targetId.equals(actor.getUniqueId()) || main.isOwner(targetId)) {
            messages.send(actor, "ban-owner");
            return;
        }
        if (targetBypasses(Bukkit.getOfflinePlayer(targetId))) {
            messages.send(actor, "ban-protected", Messages.p("name", name));
            return;
        }
        // Trust is read before the ban is applied, so the reply reports trust as it stood
        // beforehand, across the main claim and its direct children.
        boolean wasTrusted = main.isTrusted(targetId);
        for (Claim sub : main.children()) wasTrusted |= sub.isTrusted(targetId);
        // The configured maximum goes to the claim manager, which decides between OK, ALREADY,
        // LIMIT and the other results.
        switch (claims.ban(main, targetId, settings.get().ban().maxPerClaim())) {
            case OK -> {
                messages.send(actor, wasTrusted ? "ban-done-trusted" : "ban-done",
                        Messages.p("name", name), Messages.p("claim", main.name()));
                logIfAdmin(actor, main, "ban", name);
                Player online = Bukkit.getPlayer(targetId);
                if (online != null) {
                    messages.send(online, "ban-you", Messages.p("claim", main.name()));
                    // The target is told in every case but is only moved when currently standing
                    // inside the scope.
                    if (isBannedAt(targetId, online.getLocation())) eject(online, main);
                }
            }
            case ALREADY -> messages.send(actor, "ban-already", Messages.p("name", name));
            case LIMIT -> messages.send(actor, "ban-limit", Messages.p("max", settings.get().ban().maxPerClaim()));
            case OWNER -> messages.send(actor, "ban-owner");
            // Both results are reported to the actor as a cancelled change.
            case CANCELLED, NOT_BANNED -> messages.send(actor, "claim-failed", Messages.pc("reason", messages.get("reason-cancelled")));
            default -> { }
        }
    }

    /** Lifts a ban in the ban scope of claim `claimId`. */
    public void unban(Player actor, long claimId, UUID targetId, String name) {
        // Unlike ban, there is no enabled() check here. Every result other than OK and NOT_BANNED
        // is reported as a cancelled change.
        Claim main = claims.banScope(claims.byId(claimId));
        if (main == null || !mayBan(actor, main)) return;
        switch (claims.unban(main, targetId)) {
            case OK -> {
                messages.send(actor, "unban-done", Messages.p("name", name), Messages.p("claim", main.name()));
                logIfAdmin(actor, main, "unban", name);
            }
            case NOT_BANNED -> messages.send(actor, "unban-not-banned", Messages.p("name", name));
            default -> messages.send(actor, "claim-failed", Messages.pc("reason", messages.get("reason-cancelled")));
        }
    }

    /** Actions on somebody else's claim are recorded in the admin log. */
    private void logIfAdmin(Player actor, Claim claim, String action, String name) {
        if (adminLog == null) return;
        // An owner acting on their own claim is never logged, even when they hold the admin
        // permission.
        if (claim.isOwner(actor.getUniqueId())) return;
        // The summary adds "ned" to the action, e.g. "ban" becomes "banned" and "unban" becomes
        // "unbanned".
        adminLog.record(actor, action, claim.id(), claim.owner(), null, name,
                action + "ned " + name + " in claim #" + claim.id()
                        + " '" + claim.name() + "' of " + AdminLog.name(claim.owner()));
    }

    // ---- the standing-claim commands ("here" = the innermost claim at the feet) --

    /**
     * The ban scope of the claim the player stands in - but only when they may
     * manage its bans; otherwise the matching message is sent. Null means: the
     * command is answered.
     */
    @Nullable
    private Claim standingMain(Player player) {
        if (!enabled()) {
            messages.send(player, "ban-disabled");
            return null;
        }
        // This uses innermostAt, while enforcement and tab completion use innermostReachingAt.
        Claim here = claims.innermostAt(player.getLocation());
        Claim main = claims.banScope(here);
        if (main == null) {
            messages.send(player, "not-in-claim");
            return null;
        }
        if (!mayBan(player, main)) {
            messages.send(player, "ban-only-owner");
            return null;
        }
        return main;
    }

    /**
     * Runs the ban commands: `bans` shows the list, `ban` / `unban <player>`
     * act directly; `ban` without a target opens the picker, `unban` without
     * one the list.
     */
    public void command(Player player, String sub, @Nullable String targetName) {
        Claim main = standingMain(player);
        if (main == null) return;
        // A target given to "bans" is ignored. For "ban" and "unban" a target acts directly, with
        // no menu.
        if (!sub.equals("bans") && targetName != null) {
            String typed = targetName.strip();
            OfflinePlayer target = find(typed);
            if (target == null) {
                messages.send(player, "unknown-player", Messages.p("name", typed));
                return;
            }
            // The name typed by the player is used when the stored record has no name.
            String name = target.getName() == null ? typed : target.getName();
            if (sub.equals("ban")) {
                ban(player, main.id(), target.getUniqueId(), name);
            } else {
                unban(player, main.id(), target.getUniqueId(), name);
            }
            return;
        }
        // Only "ban" without a target opens the picker. "bans", and "unban" without a target, open
        // the list on page 0 with no back button.
        if (sub.equals("ban") && targetName == null) {
            openAdd(player, main.id(), 0, null);
        } else {
            openBanned(player, main.id(), 0, null);
        }
    }

    /**
     * Tab completion for the ban commands: other online players for `ban`,
     * up to 30 banned players of the claim at the player's position for `unban`.
     */
    public List<String> names(Player player, String sub, String prefix) {
        List<String> out = new ArrayList<>();
        if (!enabled()) return out;
        // Matching is case-insensitive, by lowercased prefix in the root locale.
        String lower = prefix.toLowerCase(Locale.ROOT);
        if (sub.equals("ban")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Every other online player is offered, without the owner, banned or bypass
                // filters that the picker applies.
                if (p != player && p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) out.add(p.getName());
            }
        } else if (sub.equals("unban")) {
            Claim main = claims.banScope(claims.innermostReachingAt(player.getLocation()));
            // An empty list is returned when there is no scope at the position or the player may
            // not manage it.
            if (main == null || !mayBan(player, main)) return out;
            for (UUID id : main.bans().keySet()) {
                String n = name(id);
                if (n.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(n);
                // The size is checked after adding, so at most 30 names are returned.
                if (out.size() >= 30) break;
            }
        }
        return out;
    }

    // ---- menus -----------------------------------------------------------------

    /** The player when online, otherwise the cached offline record of someone who has played before. */
    @Nullable
    public static OfflinePlayer find(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        // Only the server's cached record is consulted, and only players who have joined before
        // count. Any other name gives null.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached != null && cached.hasPlayedBefore() ? cached : null;
    }

    /** The player's name, or a short id fragment when it is not known. */
    public static String name(UUID id) {
        String n = Bukkit.getOfflinePlayer(id).getName();
        // The fallback is the first 8 characters of the UUID string.
        return n != null ? n : id.toString().substring(0, 8);
    }

    private String plain(String key, TagResolver... ph) {
        return PlainTextComponentSerializer.plainText().serialize(messages.get(key, ph));
    }

    /** Elapsed time since `at` as plain text from the message file. */
    public String ago(long at) {
        // Integer division rounds down, and future timestamps are clamped to zero. Examples: 125
        // minutes gives 2 hours ("ban-ago-hours"); 3000 minutes gives 50 hours, then 2 days.
        long minutes = Math.max(0, (System.currentTimeMillis() - at) / 60_000L);
        if (minutes < 1) return plain("ban-ago-now");
        if (minutes < 60) return plain(minutes == 1 ? "ban-ago-minute" : "ban-ago-minutes", Messages.p("count", minutes));
        long hours = minutes / 60;
        if (hours < 24) return plain(hours == 1 ? "ban-ago-hour" : "ban-ago-hours", Messages.p("count", hours));
        long days = hours / 24;
        return plain(days == 1 ? "ban-ago-day" : "ban-ago-days", Messages.p("count", days));
    }

    /**
     * The ban scope the menus work on: it must still exist, banning must be on,
     * and the viewer must be allowed to manage it - checked again on every step.
     */
    @Nullable
    public Claim manageable(Player player, long claimId) {
        // Every menu entry point and button action passes through here, so a later click re-checks
        // the claim, the switch and the rights.
        Claim main = claims.banScope(claims.byId(claimId));
        if (main == null || !enabled() || !mayBan(player, main)) return null;
        return main;
    }

    /** The ban list, newest first, with an add button and an optional back button. */
    public void openBanned(Player player, long claimId, int page, @Nullable Consumer<Player> back) {
        Claim main = manageable(player, claimId);
        if (main == null) return;
        long id = main.id();
        // Entries are sorted by the stored ban time, largest first, which puts the newest ban at
        // the top.
        List<Map.Entry<UUID, Long>> banned = new ArrayList<>(main.bans().entrySet());
        banned.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        // The addon takes the page over when it returns true; the sorted list is then unused.
        if (addon != null && addon.bans(player, id, page, back)) return;
        List<MenuService.Button> items = new ArrayList<>();
        for (Map.Entry<UUID, Long> e : banned) {
            UUID target = e.getKey();
            String name = name(target);
            items.add(new MenuService.Button(
                    messages.get("ban-list-entry", Messages.p("name", name), Messages.p("ago", ago(e.getValue()))),
                    pl -> confirmUnban(pl, id, target, name, back)));
        }
        List<Component> body = List.of(messages.get(banned.isEmpty() ? "ban-list-empty" : "ban-list-body",
                Messages.p("name", main.name())));
        List<MenuService.Button> extra = new ArrayList<>();
        extra.add(new MenuService.Button(messages.get("ban-list-add"), pl -> openAdd(pl, id, 0, back)));
        if (back != null) extra.add(new MenuService.Button(messages.get("menu-back"), back));
        // Page turns call back into this method, so each page re-runs the manageable check and
        // re-reads the list.
        menus.showPaged(player, messages.get("ban-list-title", Messages.p("name", main.name())),
                body, items, page, (pl, pg) -> openBanned(pl, id, pg, back), extra);
    }

    /** The picker of online players who can be banned; trusted ones are marked. */
    public void openAdd(Player player, long claimId, int page, @Nullable Consumer<Player> back) {
        Claim main = manageable(player, claimId);
        if (main == null) return;
        long id = main.id();
        List<Player> candidates = candidates(player, main);
        // This picker's back button always returns to the ban list on page 0; the caller's back
        // callback is passed along to that list.
        Consumer<Player> toList = pl -> openBanned(pl, id, 0, back);
        if (addon != null && addon.banAdd(player, id, page, back)) return;
        List<MenuService.Button> items = new ArrayList<>();
        for (Player other : candidates) {
            UUID otherId = other.getUniqueId();
            String name = other.getName();
            items.add(new MenuService.Button(
                    messages.get(isTrustedAnywhere(main, otherId) ? "ban-add-player-trusted" : "ban-add-player",
                            Messages.p("name", name)),
                    pl -> confirmBan(pl, id, otherId, name, back)));
        }
        List<Component> body = List.of(messages.get(items.isEmpty() ? "ban-add-nobody" : "ban-add-body",
                Messages.p("name", main.name())));
        menus.showPaged(player, messages.get("ban-add-title", Messages.p("name", main.name())), body, items,
                page, (pl, pg) -> openAdd(pl, id, pg, back),
                List.of(new MenuService.Button(messages.get("menu-back"), toList)));
    }

    /** Online players eligible for banning in `main`: not the owner, not banned, not exempt, not the viewer; sorted by name. */
    public List<Player> candidates(Player viewer, Claim main) {
        List<Player> out = new ArrayList<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            UUID otherId = other.getUniqueId();
            // Trusted players stay eligible and are only marked in the picker.
            if (main.isOwner(otherId) || main.isBanned(otherId) || otherId.equals(viewer.getUniqueId())
                    || bypasses(other)) continue;
            out.add(other);
        }
        // Sorted by name, ignoring case.
        out.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return out;
    }

    /** True when `player` is trusted in `main` or in any of its subzones. */
    public static boolean isTrustedAnywhere(Claim main, UUID player) {
        if (main.isTrusted(player)) return true;
        // Only direct children are examined, not deeper subzones.
        for (Claim sub : main.children()) if (sub.isTrusted(player)) return true;
        return false;
    }

    /** The ban confirmation, always with an explicit cancel button. Afterwards the view returns to the list. */
    public void confirmBan(Player player, long claimId, UUID targetId, String name, @Nullable Consumer<Player> back) {
        Claim main = manageable(player, claimId);
        if (main == null) return;
        long id = main.id();
        boolean trusted = isTrustedAnywhere(main, targetId);
        Consumer<Player> toList = pl -> openBanned(pl, id, 0, back);
        Consumer<Player> doIt = pl -> {
            // Re-checked at click time, since the confirmation may have stayed open while the
            // claim or the rights changed. The list is reopened whether or not the ban ran.
            Claim fresh = manageable(pl, id);
            if (fresh != null) ban(pl, id, targetId, name);
            openBanned(pl, id, 0, back);
        };
        // The addon may replace the confirmation; the prepared actions are then unused.
        if (addon != null && addon.confirmBan(player, id, targetId, name, back)) return;
        menus.show(player, messages.get("ban-confirm-title", Messages.p("name", name)),
                List.of(messages.get(trusted ? "ban-confirm-body-trusted" : "ban-confirm-body",
                        Messages.p("name", name), Messages.p("claim", main.name()))),
                List.of(
                        new MenuService.Button(messages.get("ban-confirm-button", Messages.p("name", name)), doIt),
                        new MenuService.Button(messages.get("menu-cancel"), toList)));
    }

    /** The unban confirmation, always with an explicit cancel button. */
    public void confirmUnban(Player player, long claimId, UUID targetId, String name, @Nullable Consumer<Player> back) {
        Claim main = manageable(player, claimId);
        if (main == null) return;
        long id = main.id();
        Consumer<Player> toList = pl -> openBanned(pl, id, 0, back);
        // The same click-time re-check as for bans, followed by a return to the list.
        Consumer<Player> doIt = pl -> {
            Claim fresh = manageable(pl, id);
            if (fresh != null) unban(pl, id, targetId, name);
            openBanned(pl, id, 0, back);
        };
        if (addon != null && addon.confirmUnban(player, id, targetId, name, back)) return;
        menus.show(player, messages.get("unban-confirm-title", Messages.p("name", name)),
                List.of(messages.get("unban-confirm-body", Messages.p("name", name),
                        Messages.p("claim", main.name()))),
                List.of(
                        new MenuService.Button(messages.get("unban-confirm-button", Messages.p("name", name)), doIt),
                        new MenuService.Button(messages.get("menu-cancel"), toList)));
    }

    // ---- memory hygiene ----------------------------------------------------------

    public void forget(UUID player) { lastNotice.remove(player); }

    /**
     * Drops the cooldown stamps of everyone not in the given set, which keeps lastNotice from
     * growing with players who have left.
     */
    public void sweep(Set<UUID> online) {
        lastNotice.keySet().retainAll(online);
    }

    public int noticeCount() { return lastNotice.size(); }
}
