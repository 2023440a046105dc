/*
 * Builds the admin screens and carries out the admin actions on claims. These cover lists of one
 * owner's claims or the server's claims, a per-claim inspect screen with management buttons,
 * transfer, resize, delete into a recycle bin, restore and purge of bin entries, and an audit log
 * view. Every screen is first offered to an optional MenuAddon, and when it reports that it
 * handled the viewer, the built-in screen is skipped. Players get MenuService menus whose buttons
 * call back into these methods, while other senders get plain chat lines. Destructive steps pass
 * through a confirm screen that captures the state it showed, and the final action re-checks the
 * permission and that state. Storage calls finish asynchronously, so each callback hops to the
 * main thread and looks the sender up again by UUID before replying.
 */
package com.valvilio.claimora.admin;

import com.valvilio.claimora.api.ClaimDeleteEvent;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.claim.ClaimNaming;
import com.valvilio.claimora.command.TrustCommand;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.menu.MenuAddon;
import com.valvilio.claimora.menu.MenuService;
import com.valvilio.claimora.menu.OptionsMenu;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.Rect;
import com.valvilio.claimora.storage.AdminLogEntry;
import com.valvilio.claimora.storage.DeletedClaim;
import com.valvilio.claimora.storage.Storage;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.wand.WandService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Admin menus + actions: claim lists, the inspect/manage screen of one claim,
 * the two-step transfer and delete flows, resize, and the recycle bin's
 * restore/purge screens.
 */
public final class AdminMenus {

    /**
     * Permission nodes used twice: once to decide which buttons a screen shows, and again through
     * allowed() when a button is clicked. VIEW gates lists, inspect and the log; TELEPORT gates
     * teleport; MODIFY gates trust, rename, transfer, options and resize; DELETE gates delete,
     * restore and purge.
     */
    public static final String VIEW = "claimora.admin.view";
    public static final String TELEPORT = "claimora.admin.teleport";
    public static final String MODIFY = "claimora.admin.modify";
    public static final String DELETE = "claimora.admin.delete";

    /**
     * Used for claim creation times and log entries, at minute precision with no seconds, rendered
     * in the server's default time zone rather than the viewer's.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());

    private final Plugin plugin;
    private final Storage storage;
    private final Supplier<Settings> settings;
    private final ClaimManager claims;
    private final MenuService menus;
    private final Messages messages;
    private final TeleportService teleport;
    private final AdminLog log;
    private final TrustCommand trust;
    private final ClaimNaming naming;
    private final WandService wand;

    /**
     * Caps how many rows storage returns for the bin and the log, so entries beyond the newest
     * fifty, as ordered by storage, never appear. LOG_PAGE is the number of log lines on one
     * player screen.
     */
    private static final int LIST_LIMIT = 50;
    private static final int LOG_PAGE = 10;
    /**
     * Stays null until setOptions runs, and inspect only adds the Options button once it has been
     * set.
     */
    private OptionsMenu options;
    /**
     * Can be replaced or cleared at any time through setMenuAddon, so it is only read through
     * adminScreens().
     */
    @Nullable
    private MenuAddon addon;

    /**
     * Only stores the collaborators. The options menu and the addon are wired in afterwards
     * through their setters, which avoids a constructor cycle with those menus.
     */
    public AdminMenus(Plugin plugin, Storage storage, Supplier<Settings> settings, ClaimManager claims,
                      MenuService menus, Messages messages, TeleportService teleport, AdminLog log,
                      TrustCommand trust, ClaimNaming naming, WandService wand) {
        this.plugin = plugin;
        this.storage = storage;
        this.settings = settings;
        this.trust = trust;
        this.naming = naming;
        this.wand = wand;
        this.claims = claims;
        this.menus = menus;
        this.messages = messages;
        this.teleport = teleport;
        this.log = log;
    }

    public void setOptions(OptionsMenu options) {
        this.options = options;
    }

    /** Attach or clear the menu addon that may take over the admin screens. */
    public void setMenuAddon(@Nullable MenuAddon addon) {
        this.addon = addon;
    }

    /** The extension's admin screens, if one is active. */
    @Nullable
    private MenuAddon.AdminScreens adminScreens() {
        // The field is read once into a local so that the null check and the admin() call see the
        // same addon, even if setMenuAddon runs in between.
        MenuAddon current = addon;
        return current == null ? null : current.admin();
    }

    // --- Overview views -------------------------------------------------

    public void showClaims(CommandSender to, UUID owner, int page) {
        // Only players are offered to the addon. If its claims() returns true, this method does
        // nothing more, so an addon fully replaces the built-in list for that viewer.
        MenuAddon.AdminScreens screens = adminScreens();
        if (to instanceof Player viewer && screens != null && screens.claims(viewer, owner, page)) {
            return;
        }
        List<Claim> list = claims.claimsOf(owner);
        String name = AdminLog.name(owner);
        // Sums the area of every claim of the owner in a long, so the summary shows total land
        // used next to the count and the online or last-seen status from seen().
        long used = 0;
        for (Claim c : list) used += c.rect().area();
        Component summary = messages.get("admin-claims-body",
                Messages.p("count", list.size()), Messages.p("used", used), Messages.p("seen", seen(owner)));
        // Players get a paged menu with one button per claim. Any other sender, such as the
        // console, gets the title, the summary and one chat line per claim with its world, centre
        // and size.
        if (to instanceof Player player) {
            List<Component> body = new ArrayList<>();
            body.add(summary);
            if (list.isEmpty()) body.add(messages.get("admin-claims-none", Messages.p("name", name)));
            List<MenuService.Button> items = new ArrayList<>();
            for (Claim c : list) {
                long id = c.id();
                // The button captures only the claim id and re-checks VIEW when clicked. An old
                // menu therefore opens the claim as it is now, and a deleted claim ends in
                // admin-no-claim.
                items.add(new MenuService.Button(
                        messages.get("admin-claims-item", Messages.p("id", id), Messages.p("name", c.name()),
                                Messages.p("subclaims", c.children().size())),
                        clicker -> { if (allowed(clicker, VIEW)) inspect(clicker, id); }));
            }
            // The page callback calls showClaims again, so each page turn rebuilds the list from
            // ClaimManager and shows claims added or removed since the first screen.
            menus.showPaged(player, messages.get("admin-claims-title", Messages.p("name", name)), body, items,
                    page, (clicker, pageNo) -> showClaims(clicker, owner, pageNo), List.of());
            return;
        }
        to.sendMessage(messages.get("admin-claims-title", Messages.p("name", name)));
        to.sendMessage(summary);
        if (list.isEmpty()) to.sendMessage(messages.get("admin-claims-none", Messages.p("name", name)));
        for (Claim c : list) {
            Rect r = c.rect();
            // The centre uses integer division, which truncates toward zero. For example, minX -10
            // and maxX 5 give -5 / 2 = -2.
            to.sendMessage(messages.get("admin-claims-line",
                    Messages.p("id", c.id()), Messages.p("name", c.name()), Messages.p("world", worldName(c)),
                    Messages.p("x", (r.minX() + r.maxX()) / 2), Messages.p("z", (r.minZ() + r.maxZ()) / 2),
                    Messages.p("width", r.width()), Messages.p("length", r.length())));
        }
    }

    public void showServerClaims(CommandSender to, int page) {
        MenuAddon.AdminScreens screens = adminScreens();
        if (to instanceof Player viewer && screens != null && screens.serverClaims(viewer, page)) {
            return;
        }
        // Lists claims returned by claims.adminClaims(), using the same item and line layout as
        // showClaims but without the area total, the seen status or the empty notice.
        List<Claim> list = claims.adminClaims();
        Component title = messages.get("admin-server-claims-title");
        Component summary = messages.get("admin-server-claims-body", Messages.p("count", list.size()));
        if (to instanceof Player player) {
            List<MenuService.Button> items = new ArrayList<>();
            for (Claim c : list) {
                long id = c.id();
                items.add(new MenuService.Button(
                        messages.get("admin-claims-item", Messages.p("id", id), Messages.p("name", c.name()),
                                Messages.p("subclaims", c.children().size())),
                        clicker -> { if (allowed(clicker, VIEW)) inspect(clicker, id); }));
            }
            menus.showPaged(player, title, List.of(summary), items, page,
                    (clicker, pageNo) -> showServerClaims(clicker, pageNo), List.of());
            return;
        }
        to.sendMessage(title);
        to.sendMessage(summary);
        for (Claim c : list) {
            Rect r = c.rect();
            to.sendMessage(messages.get("admin-claims-line",
                    Messages.p("id", c.id()), Messages.p("name", c.name()), Messages.p("world", worldName(c)),
                    Messages.p("x", (r.minX() + r.maxX()) / 2), Messages.p("z", (r.minZ() + r.maxZ()) / 2),
                    Messages.p("width", r.width()), Messages.p("length", r.length())));
        }
    }

    // --- Inspect & management ------------------------------------------

    /** Shows one claim's details; players also get the management buttons they have permission for. */
    public void inspect(CommandSender to, long claimId) {
        // The claim is looked up before the addon is asked, so an unknown id always gets
        // admin-no-claim, even when an addon would have drawn the screen.
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(to, "admin-no-claim", Messages.p("id", claimId));
            return;
        }
        MenuAddon.AdminScreens screens = adminScreens();
        if (to instanceof Player viewer && screens != null && screens.inspect(viewer, claimId)) {
            return;
        }
        Component title = messages.get(claim.isSubclaim() ? "admin-inspect-sub-title" : "admin-inspect-title",
                Messages.p("id", claim.id()), Messages.p("name", claim.name()));
        List<Component> lines = details(claim);
        if (to instanceof Player player) {
            long id = claim.id();
            List<MenuService.Button> buttons = new ArrayList<>();
            // The teleport button only appears when the claim's world is loaded, because
            // teleport() would otherwise stop with tp-no-world.
            if (player.hasPermission(TELEPORT) && Bukkit.getWorld(claim.worldId()) != null) {
                buttons.add(new MenuService.Button(messages.get("menu-teleport"),
                        clicker -> { if (allowed(clicker, TELEPORT)) teleport(clicker, id, false); }));
            }
            // This button does no permission check of its own, because showSubclaims checks VIEW
            // itself before drawing anything.
            if (!claim.children().isEmpty()) {
                buttons.add(new MenuService.Button(messages.get("menu-subclaims", Messages.p("count", claim.children().size())),
                        clicker -> showSubclaims(clicker, id, 0)));
            }
            if (player.hasPermission(MODIFY)) {
                buttons.add(new MenuService.Button(
                        messages.get("menu-trusted-players", Messages.p("count", claim.trusted().size())),
                        clicker -> { if (allowed(clicker, MODIFY))
                            trust.openTrustedMenu(clicker, id, 0, back -> inspect(back, id)); }));
                // The claim is fetched again at click time because naming.prompt needs the Claim
                // object, and the claim may have been deleted while the menu was open.
                buttons.add(new MenuService.Button(messages.get("menu-rename"), clicker -> {
                    Claim c = claims.byId(id);
                    if (c != null && allowed(clicker, MODIFY)) naming.prompt(clicker, c, true);
                }));
                // Transfer is offered only for main claims, and transfer() rejects subclaims on
                // its own as well.
                if (!claim.isSubclaim()) {
                    buttons.add(new MenuService.Button(messages.get("menu-transfer"),
                            clicker -> { if (allowed(clicker, MODIFY)) pickTransferTarget(clicker, id, 0); }));
                }
                // The Options button is added only once setOptions has supplied a menu, and its
                // back action returns to this inspect screen.
                if (options != null) {
                    buttons.add(new MenuService.Button(messages.get("menu-options"), clicker -> {
                        if (allowed(clicker, MODIFY)) options.open(clicker, id, back -> inspect(back, id));
                    }));
                }
                buttons.add(new MenuService.Button(messages.get("admin-btn-resize"),
                        clicker -> { if (allowed(clicker, MODIFY)) armResize(clicker, id); }));
            }
            if (player.hasPermission(VIEW)) {
                buttons.add(new MenuService.Button(messages.get("admin-btn-log"),
                        clicker -> { if (allowed(clicker, VIEW)) showLog(clicker, null, id); }));
            }
            if (player.hasPermission(DELETE)) {
                buttons.add(new MenuService.Button(messages.get("admin-btn-delete"),
                        clicker -> { if (allowed(clicker, DELETE)) confirmDelete(clicker, id); }));
            }
            // The last button navigates upward: a subclaim goes back to its main claim, an owned
            // main claim goes to the owner's claim list, and a claim without an owner goes to the
            // server claim list. A subclaim whose main claim is gone falls through to the owner
            // branches.
            Claim main = claims.mainOf(claim);
            if (claim.isSubclaim() && main != null) {
                long mainId = main.id();
                buttons.add(new MenuService.Button(messages.get("menu-back"),
                        clicker -> { if (allowed(clicker, VIEW)) inspect(clicker, mainId); }));
            } else if (claim.owner() != null) {
                UUID owner = claim.owner();
                buttons.add(new MenuService.Button(messages.get("admin-btn-owner-claims", Messages.p("name", AdminLog.name(owner))),
                        clicker -> { if (allowed(clicker, VIEW)) showClaims(clicker, owner, 0); }));
            } else {
                buttons.add(new MenuService.Button(messages.get("admin-server-claims-title"),
                        clicker -> { if (allowed(clicker, VIEW)) showServerClaims(clicker, 0); }));
            }
            menus.show(player, title, lines, buttons);
            return;
        }
        // The console view prints the details and then one line per direct child subclaim, with no
        // buttons.
        to.sendMessage(title);
        lines.forEach(to::sendMessage);
        for (Claim sub : claim.children()) {
            to.sendMessage(messages.get("admin-inspect-sub-line",
                    Messages.p("id", sub.id()), Messages.p("name", sub.name())));
        }
    }

    /** Paged list of a main claim's subclaims; each item opens that subclaim's inspect screen. */
    public void showSubclaims(Player player, long mainId, int page) {
        // VIEW is checked here because the subclaims button on the inspect screen calls this
        // without checking.
        if (!allowed(player, VIEW)) return;
        Claim main = claims.byId(mainId);
        if (main == null) {
            messages.send(player, "admin-no-claim", Messages.p("id", mainId));
            return;
        }
        MenuAddon.AdminScreens screens = adminScreens();
        if (screens != null && screens.subclaims(player, mainId, page)) return;
        List<MenuService.Button> items = new ArrayList<>();
        for (Claim sub : main.children()) {
            long id = sub.id();
            items.add(new MenuService.Button(
                    messages.get("admin-sub-item", Messages.p("id", id), Messages.p("name", sub.name())),
                    clicker -> { if (allowed(clicker, VIEW)) inspect(clicker, id); }));
        }
        // The extra Back button returns to the main claim's inspect screen. Page turns reload the
        // main claim by id, so a main claim removed meanwhile ends in admin-no-claim.
        menus.showPaged(player, messages.get("menu-subclaims-title", Messages.p("name", main.name())), List.of(), items, page,
                (clicker, pageNo) -> showSubclaims(clicker, mainId, pageNo),
                List.of(new MenuService.Button(messages.get("menu-back"),
                        clicker -> { if (allowed(clicker, VIEW)) inspect(clicker, mainId); })));
    }

    private List<Component> details(Claim c) {
        Rect r = c.rect();
        List<String> trusted = new ArrayList<>();
        for (UUID id : c.trusted()) trusted.add(AdminLog.name(id));
        Claim.Home homePoint = c.home();
        // Home coordinates are floored rather than truncated, so x = -3.5 shows as -4 and 12.9
        // shows as 12. A missing home shows the admin-none text.
        String home = homePoint == null ? messages.raw("admin-none")
                : (int) Math.floor(homePoint.x()) + ", " + (int) Math.floor(homePoint.y()) + ", "
                + (int) Math.floor(homePoint.z());
        // The lines are copied into a new ArrayList so that the parent line can be appended after
        // them.
        List<Component> lines = new ArrayList<>(messages.list("admin-inspect",
                Messages.p("owner", AdminLog.name(c.owner())),
                Messages.p("uuid", c.owner() == null ? "-" : c.owner().toString()),
                Messages.p("world", worldName(c)),
                Messages.p("x1", r.minX()), Messages.p("z1", r.minZ()),
                Messages.p("x2", r.maxX()), Messages.p("z2", r.maxZ()),
                Messages.p("width", r.width()), Messages.p("length", r.length()), Messages.p("area", r.area()),
                Messages.p("created", DATE.format(Instant.ofEpochMilli(c.createdAt()))),
                Messages.p("home", home),
                Messages.p("trusted", trusted.isEmpty() ? messages.raw("admin-none") : String.join(", ", trusted)),
                Messages.p("subclaims", c.children().size())));
        // For a subclaim whose main claim can no longer be found, mainOf returns null here and the
        // parent line is left out.
        Claim main = claims.mainOf(c);
        if (c.isSubclaim() && main != null) {
            lines.add(messages.get("admin-inspect-parent",
                    Messages.p("id", main.id()), Messages.p("name", main.name())));
        }
        return lines;
    }

    // --- Transfer (admin) -----------------------------------------------

    /** Pick who receives the claim: any online player other than the owner, or the server. */
    public void pickTransferTarget(Player player, long claimId, int page) {
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(player, "admin-no-claim", Messages.p("id", claimId));
            return;
        }
        MenuAddon.AdminScreens screens = adminScreens();
        if (screens != null && screens.transferPicker(player, claimId, page)) return;
        // A null owner means the claim belongs to the server.
        UUID owner = claim.owner();
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        online.sort((first, second) -> first.getName().compareToIgnoreCase(second.getName()));
        List<MenuService.Button> items = new ArrayList<>();
        // The transfer-to-server option appears only when a player currently owns the claim, since
        // a server claim cannot be given to the server.
        if (owner != null) {
            items.add(new MenuService.Button(messages.get("admin-transfer-server"),
                    clicker -> confirmTransfer(clicker, claimId, owner, null)));
        }
        for (Player other : online) {
            UUID otherId = other.getUniqueId();
            // Comparing against a null owner is always false, so for a server claim every online
            // player is listed. Otherwise only the current owner is skipped.
            if (otherId.equals(owner)) continue;
            String name = other.getName();
            // These buttons do not check permission, because transfer() checks MODIFY at the end
            // of the flow. Each button captures the owner seen now as expectedOwner for the stale
            // check.
            items.add(new MenuService.Button(messages.get("trust-menu-player", Messages.p("name", name)),
                    clicker -> confirmTransfer(clicker, claimId, owner, otherId)));
        }
        List<Component> body = List.of(messages.get("admin-transfer-body",
                Messages.p("name", claim.name()), Messages.p("id", claimId)));
        menus.showPaged(player, messages.get("menu-transfer-title", Messages.p("name", claim.name())), body, items, page,
                (clicker, pageNo) -> pickTransferTarget(clicker, claimId, pageNo),
                List.of(new MenuService.Button(messages.get("menu-back"), clicker -> inspect(clicker, claimId))));
    }

    /**
     * This is the second step of the transfer flow. The confirm button carries the owner seen in
     * the picker, so transfer() can refuse if ownership changed while the screens were open.
     */
    public void confirmTransfer(Player player, long claimId, @Nullable UUID expectedOwner, @Nullable UUID newOwner) {
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(player, "admin-no-claim", Messages.p("id", claimId));
            return;
        }
        MenuAddon.AdminScreens screens = adminScreens();
        if (screens != null && screens.confirmTransfer(player, claimId, expectedOwner, newOwner)) return;
        List<Component> body = List.of(messages.get("admin-transfer-confirm",
                Messages.p("name", claim.name()), Messages.p("id", claimId),
                Messages.p("owner", AdminLog.name(expectedOwner)), Messages.p("target", AdminLog.name(newOwner)),
                Messages.p("area", claim.area())));
        menus.show(player, messages.get("admin-transfer-title", Messages.p("name", claim.name())), body, List.of(
                new MenuService.Button(messages.get("admin-btn-confirm"),
                        clicker -> transfer(clicker, claimId, expectedOwner, newOwner)),
                new MenuService.Button(messages.get("menu-cancel"), clicker -> inspect(clicker, claimId))));
    }

    public void transfer(CommandSender sender, long claimId, @Nullable UUID expectedOwner, @Nullable UUID newOwner) {
        // The permission is checked here rather than in the picker or confirm screen, so every
        // path that ends in a transfer is gated at the point where the change happens.
        if (!allowed(sender, MODIFY)) return;
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(sender, "admin-no-claim", Messages.p("id", claimId));
            return;
        }
        if (claim.isSubclaim()) {
            messages.send(sender, "admin-transfer-main-only");
            return;
        }
        // This is the stale check. If another admin changed the owner since the picker was shown,
        // the transfer is refused with admin-changed. Objects.equals also matches two nulls, which
        // covers a server-owned claim.
        if (!Objects.equals(claim.owner(), expectedOwner)) {
            messages.send(sender, "admin-changed", Messages.p("id", claimId));
            return;
        }
        // Both names are resolved before the transfer, so the message and the log still name the
        // previous owner.
        String oldName = AdminLog.name(expectedOwner);
        String newName = AdminLog.name(newOwner);
        // The result decides the reply. OK informs the sender, writes the log and notifies the new
        // owner if they are online. SAME_OWNER means the target already owns the claim. Every
        // other status is reported as cancelled, with no log entry.
        switch (claims.transfer(claim, newOwner, Long.MAX_VALUE)) {
            case OK -> {
                // The transfer may rename the claim for its new owner, so the name is read again.
                Claim moved = claims.byId(claimId);
                String claimName = moved == null ? claim.name() : moved.name();
                messages.send(sender, "admin-transferred",
                        Messages.p("id", claimId), Messages.p("name", claimName),
                        Messages.p("owner", oldName), Messages.p("target", newName));
                log.record(sender, "transfer", claimId, expectedOwner, oldName, newName,
                        "transferred claim #" + claimId + " '" + claimName + "' from " + oldName + " to " + newName);
                // A transfer to the server (null) or to an offline player sends no personal
                // notice.
                Player target = newOwner == null ? null : Bukkit.getPlayer(newOwner);
                if (target != null) {
                    messages.send(target, "admin-transferred-you", Messages.p("name", claimName));
                }
            }
            case SAME_OWNER -> messages.send(sender, "admin-transfer-same", Messages.p("name", newName));
            default -> messages.send(sender, "claim-failed",
                    Messages.pc("reason", messages.get("reason-cancelled")));
        }
    }

    // --- Resize ----------------------------------------------------------

    /** Arms the player's wand to resize this claim as an admin. */
    public void armResize(Player player, long claimId) {
        // Only checks that the claim exists; the inspect button checks MODIFY before calling. The
        // resize itself happens later through WandService; this call only arms the wand and tells
        // the player.
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(player, "admin-no-claim", Messages.p("id", claimId));
            return;
        }
        wand.armAdminResize(player, claimId);
        messages.send(player, "admin-resize-armed", Messages.p("id", claimId), Messages.p("name", claim.name()));
    }

    // --- Delete ----------------------------------------------------------

    public void confirmDelete(Player player, long claimId) {
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(player, "admin-no-claim", Messages.p("id", claimId));
            return;
        }
        MenuAddon.AdminScreens screens = adminScreens();
        if (screens != null && screens.confirmDelete(player, claimId)) return;
        // Captures the owner and rectangle as shown on this screen. The Delete button passes them
        // to delete(), which refuses if either has changed.
        UUID owner = claim.owner();
        Rect rect = claim.rect();
        // The setting is read fresh from the supplier, so a reloaded config applies. A value above
        // zero warns that the claim goes to the bin for that many days; zero or less uses the
        // permanent-deletion wording.
        int days = settings.get().adminRecycleDays();
        List<Component> body = new ArrayList<>();
        body.add(messages.get(claim.isSubclaim() ? "admin-delete-sub-body" : "admin-delete-body",
                Messages.p("id", claimId), Messages.p("name", claim.name()),
                Messages.p("owner", AdminLog.name(owner)),
                Messages.p("width", rect.width()), Messages.p("length", rect.length()),
                Messages.p("subclaims", claim.children().size())));
        body.add(days > 0
                ? messages.get("admin-delete-bin", Messages.p("days", days))
                : messages.get("admin-delete-forever"));
        menus.show(player, messages.get("admin-delete-title", Messages.p("name", claim.name())), body, List.of(
                new MenuService.Button(messages.get("admin-btn-delete"),
                        clicker -> delete(clicker, claimId, owner, rect)),
                new MenuService.Button(messages.get("menu-cancel"), clicker -> inspect(clicker, claimId))));
    }

    /**
     * This is the final step of deletion and re-checks DELETE. Passing a null expectedRect skips
     * the owner and area check. With a rectangle given, a claim resized, for example from 10x10 to
     * 12x10, after the confirm screen was shown is refused with admin-changed-any.
     */
    public void delete(CommandSender sender, long claimId, @Nullable UUID expectedOwner, @Nullable Rect expectedRect) {
        if (!allowed(sender, DELETE)) return;
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(sender, "admin-no-claim", Messages.p("id", claimId));
            return;
        }
        // Refuse if the owner or area changed since the confirm screen was shown.
        if (expectedRect != null
                && (!Objects.equals(claim.owner(), expectedOwner) || !claim.rect().equals(expectedRect))) {
            messages.send(sender, "admin-changed-any", Messages.p("id", claimId));
            return;
        }
        String owner = AdminLog.name(claim.owner());
        Rect r = claim.rect();
        // Builds a summary before removal, for example "16x20 at -32,48 'Base' +2 subclaims",
        // which becomes the log entry's before value.
        String before = r.width() + "x" + r.length() + " at " + r.minX() + "," + r.minZ()
                + " '" + claim.name() + "'" + (claim.children().isEmpty() ? "" : " +" + claim.children().size() + " subclaims");
        // A false result from remove is reported as cancelled, and then nothing is logged.
        if (!claims.remove(claim, ClaimDeleteEvent.Reason.ADMIN)) {
            messages.send(sender, "claim-failed",
                    Messages.pc("reason", messages.get("reason-cancelled")));
            return;
        }
        // The reply chooses the bin or permanent wording from the current setting; it does not
        // check where the claim actually went.
        int days = settings.get().adminRecycleDays();
        messages.send(sender, days > 0 ? "admin-deleted-bin" : "admin-deleted",
                Messages.p("id", claimId), Messages.p("name", claim.name()),
                Messages.p("owner", owner), Messages.p("days", days));
        // The claim object still holds its owner after removal, so the log entry records whose
        // claim was deleted.
        log.record(sender, "delete", claimId, claim.owner(), before, null,
                "deleted claim #" + claimId + " '" + claim.name() + "' of " + owner);
    }

    // --- Recycle bin -----------------------------------------------------

    public void showBin(CommandSender to, @Nullable UUID owner) {
        // Opens the first page.
        showBin(to, owner, 0);
    }

    /** Lists recycle bin entries, optionally only those of one owner. */
    public void showBin(CommandSender to, @Nullable UUID owner, int page) {
        // The sender is kept only as a UUID, with null standing for the console, so the reply can
        // find the player again after the asynchronous lookup.
        UUID viewer = to instanceof Player player ? player.getUniqueId() : null;
        // listDeleted completes off the main thread. The callback only schedules a task, so every
        // Bukkit, message and menu call below runs on the main thread.
        storage.listDeleted(owner, LIST_LIMIT).whenComplete((rows, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            // The player is looked up again by UUID. If they logged off meanwhile, getPlayer
            // returns null and the reply is dropped.
            CommandSender target = viewer == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(viewer);
            if (target == null) return;
            if (error != null) {
                messages.send(target, "admin-db-error");
                return;
            }
            // The current time is taken once, so every entry's age on this screen is measured from
            // the same moment.
            long now = System.currentTimeMillis();
            MenuAddon.AdminScreens screens = adminScreens();
            // The addon receives rows that have already been fetched, together with the owner
            // filter and the page.
            if (target instanceof Player targetPlayer && screens != null
                    && screens.bin(targetPlayer, owner, rows, page)) return;
            if (target instanceof Player player) {
                List<MenuService.Button> items = new ArrayList<>();
                for (DeletedClaim row : rows) {
                    long id = row.id();
                    String name = row.name() == null ? "?" : row.name();
                    String ownerName = AdminLog.name(row.owner());
                    Component line = binLine(row, now);
                    // Each entry button re-checks DELETE and passes along the bin's owner filter,
                    // so the entry screen's Back button returns to the same filtered list.
                    items.add(new MenuService.Button(line, clicker -> {
                        if (allowed(clicker, DELETE)) showBinEntry(clicker, owner, id, name, ownerName, line);
                    }));
                }
                List<Component> body = List.of(
                        messages.get(rows.isEmpty() ? "admin-bin-empty" : "admin-bin-body",
                                Messages.p("days", settings.get().adminRecycleDays())));
                // The purge buttons appear only when the list has rows. They start with a count
                // query and a confirm step rather than purging directly.
                List<MenuService.Button> extra = rows.isEmpty() ? List.of() : List.of(
                        new MenuService.Button(messages.get("admin-bin-purge-admin"),
                                clicker -> askPurgeGroup(clicker, "ADMIN")),
                        new MenuService.Button(messages.get("admin-bin-purge-expired"),
                                clicker -> askPurgeGroup(clicker, "EXPIRED")),
                        new MenuService.Button(messages.get("admin-bin-purge-all"),
                                clicker -> askPurgeGroup(clicker, null)));
                menus.showPaged(player, messages.get("admin-bin-title"), body, items, page,
                        (clicker, pageNo) -> showBin(clicker, owner, pageNo), extra);
                return;
            }
            // The console gets the header, or the empty notice, followed by every fetched row,
            // without paging.
            messages.send(target, rows.isEmpty() ? "admin-bin-empty" : "admin-bin-header",
                    Messages.p("days", settings.get().adminRecycleDays()));
            for (DeletedClaim row : rows) target.sendMessage(binLine(row, now));
        }));
    }

    private Component binLine(DeletedClaim row, long now) {
        // The type text shows admin-bin-sub only when parentId is zero or more; any other entry
        // gets an empty string. A missing name shows as "?".
        return messages.get("admin-bin-entry", Messages.p("id", row.id()),
                Messages.p("name", row.name() == null ? "?" : row.name()),
                Messages.p("owner", AdminLog.name(row.owner())), Messages.p("ago", ago(now - row.deletedAt())),
                Messages.p("reason", row.reason().toLowerCase(Locale.ROOT)),
                Messages.p("type", row.parentId() >= 0 ? messages.raw("admin-bin-sub") : ""));
    }

    /** Restore or purge one bin entry; purging goes through the confirm screen. */
    private void showBinEntry(Player player, @Nullable UUID filter, long id, String name, String ownerName,
                              Component line) {
        // The Restore button needs no check here because restore() checks DELETE itself. Purge
        // opens the confirm screen using the name and owner already known, so no extra lookup is
        // needed.
        menus.show(player, messages.get("admin-bin-entry-title", Messages.p("id", id), Messages.p("name", name)),
                List.of(line, messages.get("admin-bin-entry-body")),
                List.of(new MenuService.Button(messages.get("admin-btn-restore"), clicker -> restore(clicker, id)),
                        new MenuService.Button(messages.get("admin-btn-purge"),
                                clicker -> { if (allowed(clicker, DELETE)) confirmPurgeOne(clicker, id, name, ownerName); }),
                        new MenuService.Button(messages.get("menu-back"), clicker -> showBin(clicker, filter))));
    }

    // --- Purge (recycle bin maintenance) ---------------------------------

    /** Group keys: ADMIN, EXPIRED, or null for the whole bin. */
    private static String groupKey(@Nullable String reason) {
        // Any non-null reason other than "ADMIN" maps to "expired". For example, null gives "all",
        // "ADMIN" gives "admin" and "EXPIRED" gives "expired". The key completes message keys such
        // as admin-purge-group-all.
        return reason == null ? "all" : reason.equals("ADMIN") ? "admin" : "expired";
    }

    public String groupLabel(@Nullable String reason) {
        return messages.raw("admin-purge-group-" + groupKey(reason));
    }

    /** Looks the entry up and asks for confirmation before anything is purged. */
    public void askPurgeOne(CommandSender sender, long id) {
        // Confirms that the entry exists before anything is removed. Players then get the confirm
        // menu, and the console gets the admin-purge-ask-one message with the entry's id, name and
        // owner.
        if (!allowed(sender, DELETE)) return;
        UUID actor = sender instanceof Player player ? player.getUniqueId() : null;
        storage.loadDeleted(id).whenComplete((row, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            CommandSender to = actor == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(actor);
            if (to == null) return;
            if (error != null) {
                messages.send(to, "admin-db-error");
                return;
            }
            // An empty Optional means there is no bin entry with this id, for example because it
            // was already purged or restored.
            if (row.isEmpty()) {
                messages.send(to, "admin-purge-missing", Messages.p("id", id));
                return;
            }
            String name = row.get().name() == null ? "?" : row.get().name();
            String ownerName = AdminLog.name(row.get().owner());
            if (to instanceof Player player) {
                confirmPurgeOne(player, id, name, ownerName);
            } else {
                messages.send(to, "admin-purge-ask-one", Messages.p("id", id), Messages.p("name", name),
                        Messages.p("owner", ownerName));
            }
        }));
    }

    public void askPurgeGroup(CommandSender sender, @Nullable String reason) {
        if (!allowed(sender, DELETE)) return;
        UUID actor = sender instanceof Player player ? player.getUniqueId() : null;
        // countDeleted receives the same reason string used later by deleteBinGroup, and null
        // counts the whole bin.
        storage.countDeleted(reason).whenComplete((count, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            CommandSender to = actor == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(actor);
            if (to == null) return;
            if (error != null) {
                messages.send(to, "admin-db-error");
                return;
            }
            // A zero count stops here with admin-purge-none, so no confirm screen is ever shown
            // for an empty group.
            if (count == 0) {
                messages.send(to, "admin-purge-none", Messages.p("group", groupLabel(reason)));
                return;
            }
            if (to instanceof Player player) {
                confirmPurgeGroup(player, reason, count);
            } else {
                // The console reply includes the group key as arg, alongside the count and the
                // label.
                messages.send(to, "admin-purge-ask-group", Messages.p("count", count),
                        Messages.p("group", groupLabel(reason)), Messages.p("arg", groupKey(reason)));
            }
        }));
    }

    /**
     * Shows a confirm screen only; the Purge button calls purgeOne, which removes the entry. The
     * addon gets a null reason and a count of 1 to mark a single-entry purge, and Cancel returns
     * to the unfiltered bin.
     */
    public void confirmPurgeOne(Player player, long id, String name, String ownerName) {
        MenuAddon.AdminScreens screens = adminScreens();
        if (screens != null && screens.confirmPurge(player, id, name, ownerName, null, 1)) return;
        menus.show(player, messages.get("admin-purge-title"),
                List.of(messages.get("admin-purge-one-body", Messages.p("id", id),
                        Messages.p("name", name), Messages.p("owner", ownerName))),
                List.of(new MenuService.Button(messages.get("admin-btn-purge"), clicker -> purgeOne(clicker, id)),
                        new MenuService.Button(messages.get("menu-cancel"), clicker -> showBin(clicker, null))));
    }

    public void confirmPurgeGroup(Player player, @Nullable String reason, int count) {
        MenuAddon.AdminScreens screens = adminScreens();
        // For a group purge, the addon gets id -1 and empty name and owner strings, since no
        // single entry is involved.
        if (screens != null && screens.confirmPurge(player, -1, "", "", reason, count)) return;
        menus.show(player, messages.get("admin-purge-title"),
                List.of(messages.get("admin-purge-group-body", Messages.p("count", count),
                        Messages.p("group", groupLabel(reason)))),
                List.of(new MenuService.Button(messages.get("admin-btn-purge"), clicker -> purgeGroup(clicker, reason)),
                        new MenuService.Button(messages.get("menu-cancel"), clicker -> showBin(clicker, null))));
    }

    /**
     * Removes the entry without asking again. DELETE is re-checked here because the confirm
     * screens do not check it.
     */
    public void purgeOne(CommandSender sender, long id) {
        if (!allowed(sender, DELETE)) return;
        UUID actor = sender instanceof Player player ? player.getUniqueId() : null;
        // deleteBinEntry yields the removed row, which supplies the name and owner for the reply
        // and the log. An empty result means the entry was already gone.
        storage.deleteBinEntry(id).whenComplete((row, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            CommandSender to = actor == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(actor);
            if (to == null) return;
            if (error != null) {
                messages.send(to, "admin-db-error");
                return;
            }
            if (row.isEmpty()) {
                messages.send(to, "admin-purge-missing", Messages.p("id", id));
                return;
            }
            String name = row.get().name() == null ? "?" : row.get().name();
            UUID owner = row.get().owner();
            messages.send(to, "admin-purged-one", Messages.p("id", id), Messages.p("name", name));
            // The log entry is recorded against the looked-up sender, with the entry's name as the
            // before value and no after value.
            log.record(to, "purge", id, owner, name, null,
                    "removed claim #" + id + " '" + name + "' of " + AdminLog.name(owner) + " from the recycle bin for good");
            // After purging, a player is shown the refreshed, unfiltered bin.
            if (to instanceof Player player) showBin(player, null);
        }));
    }

    public void purgeGroup(CommandSender sender, @Nullable String reason) {
        if (!allowed(sender, DELETE)) return;
        UUID actor = sender instanceof Player player ? player.getUniqueId() : null;
        // The label is resolved on the calling thread before the asynchronous delete, and the
        // callback reuses it.
        String label = groupLabel(reason);
        storage.deleteBinGroup(reason).whenComplete((count, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            CommandSender to = actor == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(actor);
            if (to == null) return;
            if (error != null) {
                messages.send(to, "admin-db-error");
                return;
            }
            messages.send(to, "admin-purged-group", Messages.p("count", count), Messages.p("group", label));
            // A log entry is written only when something was removed. It uses claim id -1, which
            // logLine shows as "-".
            if (count > 0) {
                log.record(to, "purge", -1, null, null, count + " " + label,
                        "removed " + count + " " + label + " from the recycle bin for good");
            }
            if (to instanceof Player player) showBin(player, null);
        }));
    }

    /**
     * Put a deleted claim back from the recycle bin. The lookup completes
     * asynchronously; the restore itself runs on the main thread.
     */
    public void restore(CommandSender sender, long claimId) {
        // DELETE is checked before the lookup and checked again after it completes.
        if (!allowed(sender, DELETE)) return;
        UUID actor = sender instanceof Player player ? player.getUniqueId() : null;
        storage.loadDeleted(claimId).whenComplete((row, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            CommandSender to = actor == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(actor);
            if (to == null) return;
            if (error != null) {
                messages.send(to, "admin-db-error");
                return;
            }
            if (row.isEmpty()) {
                // With no bin row, the reply reports "exists" if a live claim now has this id, and
                // "missing" otherwise.
                messages.send(to, claims.byId(claimId) != null
                        ? "admin-restore-exists-plain" : "admin-restore-missing", Messages.p("id", claimId));
                return;
            }
            // The permission is checked again after the asynchronous wait because it may have been
            // revoked meanwhile. In that case the method returns without a message.
            if (!to.hasPermission(DELETE)) return;
            // ClaimManager decides the outcome. The conflicting claim is used only for OVERLAP,
            // and a null conflict shows "?" for its name and owner.
            ClaimManager.RestoreResult result = claims.restore(row.get());
            Claim conflict = result.conflict();
            switch (result.status()) {
                case OK -> {
                    Claim c = result.claim();
                    String owner = AdminLog.name(c.owner());
                    messages.send(to, "admin-restored",
                            Messages.p("id", c.id()), Messages.p("name", c.name()), Messages.p("owner", owner));
                    log.record(to, "restore", c.id(), c.owner(), null, c.name(),
                            "restored claim #" + c.id() + " '" + c.name() + "' of " + owner);
                }
                case EXISTS ->
                        messages.send(to, "admin-restore-exists-plain", Messages.p("id", claimId));
                case OVERLAP -> messages.send(to, "admin-restore-overlap", Messages.p("id", claimId),
                        Messages.p("other", conflict == null ? "?" : "#" + conflict.id() + " " + conflict.name()),
                        Messages.p("owner", conflict == null ? "?" : AdminLog.name(conflict.owner())));
                case NO_PARENT ->
                        messages.send(to, "admin-restore-no-parent", Messages.p("id", claimId));
                case OUTSIDE_PARENT ->
                        messages.send(to, "admin-restore-outside", Messages.p("id", claimId));
                case BROKEN ->
                        messages.send(to, "admin-restore-broken", Messages.p("id", claimId));
                // Any other status produces no reply.
                default -> {
                }
            }
        }));
    }

    // --- Audit log --------------------------------------------------------

    public void showLog(CommandSender to, @Nullable UUID owner, long claimId) {
        // Opens the first page.
        showLog(to, owner, claimId, 0);
    }

    /** Paged; the scope line names the filter, a player menu gets one screen per ten entries. */
    public void showLog(CommandSender to, @Nullable UUID owner, long claimId, int page) {
        UUID viewer = to instanceof Player player ? player.getUniqueId() : null;
        // Reads at most LIST_LIMIT entries, filtered by owner and claim id as passed to storage.
        storage.readAdminLog(owner, claimId, LIST_LIMIT).whenComplete((rows, error) ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    CommandSender target = viewer == null ? Bukkit.getConsoleSender() : Bukkit.getPlayer(viewer);
                    if (target == null) return;
                    if (error != null) {
                        messages.send(target, "admin-db-error");
                        return;
                    }
                    // The scope label prefers the owner, then the claim id if it is zero or more,
                    // and otherwise the everyone text. For example, a null owner with claimId 42
                    // gives "#42".
                    String scope = owner != null ? AdminLog.name(owner)
                            : claimId >= 0 ? "#" + claimId : messages.raw("admin-log-everyone");
                    MenuAddon.AdminScreens screens = adminScreens();
                    if (target instanceof Player targetPlayer && screens != null
                            && screens.log(targetPlayer, owner, claimId, scope, rows, page)) return;
                    List<Component> lines = new ArrayList<>();
                    for (AdminLogEntry e : rows) lines.add(logLine(e));
                    // Players get pages built here from the fetched lines. The page buttons keep
                    // those same lines, so turning pages never queries storage again.
                    if (target instanceof Player player) {
                        showLogPage(player, scope, lines, page);
                        return;
                    }
                    messages.send(target, rows.isEmpty() ? "admin-log-empty" : "admin-log-header", Messages.p("scope", scope));
                    lines.forEach(target::sendMessage);
                }));
    }

    private void showLogPage(Player player, String scope, List<Component> lines, int page) {
        int pages = Math.max(1, (lines.size() + LOG_PAGE - 1) / LOG_PAGE);
        int current = Math.clamp(page, 0, pages - 1);
        List<Component> body = new ArrayList<>();
        // An empty log still produces one page, which holds only the empty notice.
        if (lines.isEmpty()) body.add(messages.get("admin-log-empty", Messages.p("scope", scope)));
        body.addAll(lines.subList(current * LOG_PAGE, Math.min(lines.size(), (current + 1) * LOG_PAGE)));
        if (pages > 1) {
            body.add(messages.get("menu-page", Messages.p("page", current + 1), Messages.p("pages", pages)));
        }
        List<MenuService.Button> buttons = new ArrayList<>();
        if (current > 0) {
            buttons.add(new MenuService.Button(messages.get("menu-previous"),
                    clicker -> showLogPage(clicker, scope, lines, current - 1)));
        }
        if (current < pages - 1) {
            buttons.add(new MenuService.Button(messages.get("menu-next"),
                    clicker -> showLogPage(clicker, scope, lines, current + 1)));
        }
        menus.show(player, messages.get("admin-log-title", Messages.p("scope", scope)), body, buttons);
    }

    private Component logLine(AdminLogEntry e) {
        // Builds the change text. If only one side is present it is shown alone, if both are
        // present they are joined as "before → after", and if neither is present the text is
        // empty. A delete therefore shows its size summary, and a group purge shows its count.
        String change = e.before() == null && e.after() == null ? ""
                : e.before() == null ? e.after() : e.after() == null ? e.before() : e.before() + " → " + e.after();
        return messages.get("admin-log-entry",
                Messages.p("when", DATE.format(Instant.ofEpochMilli(e.at()))),
                Messages.p("admin", e.admin() == null ? "Console" : AdminLog.name(e.admin())),
                Messages.p("action", e.action()),
                Messages.p("claim", e.claimId() < 0 ? "-" : "#" + e.claimId()),
                Messages.p("owner", AdminLog.name(e.owner())),
                Messages.p("change", change));
    }

    // --- Teleport & shared helpers ----------------------------------------

    public void teleport(Player player, long claimId, boolean center) {
        // The claim and its world are looked up again at call time, since the button that leads
        // here may be clicked long after the menu was built.
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(player, "admin-no-claim", Messages.p("id", claimId));
            return;
        }
        World world = Bukkit.getWorld(claim.worldId());
        if (world == null) {
            messages.send(player, "tp-no-world");
            return;
        }
        // The teleport is recorded in the log before adminTeleport is started, with no before or
        // after values.
        log.record(player, "tp", claim.id(), claim.owner(), null, null,
                "teleported to claim #" + claim.id() + " '" + claim.name() + "' of " + AdminLog.name(claim.owner()));
        teleport.adminTeleport(player, claim.id(), center);
    }

    /** Permission gate shared by the admin actions; tells the sender when denied. */
    public boolean allowed(CommandSender sender, String permission) {
        // Sends no-permission on denial, so callers only need to return when this reports false.
        if (sender.hasPermission(permission)) return true;
        messages.send(sender, "no-permission");
        return false;
    }

    private String worldName(Claim c) {
        // When getWorld returns null, for a world that is not loaded, the admin-world-missing text
        // is shown instead of a name.
        World w = Bukkit.getWorld(c.worldId());
        return w == null ? messages.raw("admin-world-missing") : w.getName();
    }

    /** Online status of the owner, or how long ago they were last seen. */
    public String seen(UUID owner) {
        // An online owner always reports as online, before the last-seen time is consulted.
        if (Bukkit.getPlayer(owner) != null) return messages.raw("admin-seen-online");
        OfflinePlayer off = Bukkit.getOfflinePlayer(owner);
        long last = off.getLastSeen();
        // A last-seen value of zero or less, such as for an owner who was never seen, gives the
        // unknown text.
        if (last <= 0) return messages.raw("admin-seen-unknown");
        return messages.raw("admin-seen-ago").replace("<time>", ago(System.currentTimeMillis() - last));
    }

    /** Coarse age in minutes, hours or days, as words. */
    public static String ago(long ms) {
        // Ages are floored to whole minutes and negative values count as zero. For example, 90,000
        // ms gives "1 minute", 47 hours gives "47 hours", and 71 hours gives 71 / 24 = "2 days".
        long minutes = Math.max(0, ms / 60000);
        if (minutes < 60) return minutes + (minutes == 1 ? " minute" : " minutes");
        long hours = minutes / 60;
        if (hours < 48) return hours + (hours == 1 ? " hour" : " hours");
        long days = hours / 24;
        return days + " days";
    }
}
