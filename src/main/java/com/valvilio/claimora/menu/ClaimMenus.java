/*
 * Builds the claim browser's screens and hands them to MenuService, which shows either a fixed
 * button list or a paged item list. Each screen looks its claim up again by id, through owned for
 * owner-only screens, and offers the installed MenuAddon the first chance to draw it before
 * building the default buttons from Messages keys. The way back travels inside the closures: each
 * screen passes a Consumer<Player> back action or a page number forward, so a deeper screen can
 * return the player to exactly where they came from. The optional collaborators are set after
 * construction, and their buttons are hidden while they are null.
 */
package com.valvilio.claimora.menu;

import com.valvilio.claimora.api.ClaimDeleteEvent;
import com.valvilio.claimora.ban.BanService;
import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimLimits;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.claim.ClaimNaming;
import com.valvilio.claimora.command.TrustCommand;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.economy.Shop;
import com.valvilio.claimora.menu.MenuService.Button;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.Rect;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.wand.WandService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The claim browser menus: the main menu, the player's own and shared claims,
 * subclaims, the manage hub, transfers and abandoning. Each screen can be taken
 * over by an optional {@link MenuAddon}.
 */
public final class ClaimMenus implements TeleportService.ClaimMenusHook {

	private final ClaimManager claims;
	private final ClaimBlockService blocks;
	private final MenuService menus;
	private final Messages messages;
	private final TeleportService teleport;
	private final TrustCommand trust;
	private final ClaimNaming naming;
	private final WandService wand;
	/**
	 * Set through setOptions after construction; while null, the manage hub leaves out its options
	 * button.
	 */
	private OptionsMenu options;
	/** Optional shop entry on the main menu — {@code null} until one is set. */
	private Shop shop;
	/** Optional overrides for the menus; see {@link MenuAddon}. */
	private MenuAddon addon;
	/** What the "wand" button does — {@code null} hides the button. */
	private Consumer<Player> giveWand;
	/** Optional ban feature — see {@link BanService}. */
	private BanService bans;

	/**
	 * Only stores the required collaborators; shop, options, addon, wand action and bans stay null
	 * until their setters run.
	 */
	public ClaimMenus(ClaimManager claims, ClaimBlockService blocks, MenuService menus, Messages messages,
			TeleportService teleport, TrustCommand trust, ClaimNaming naming, WandService wand) {
		this.claims = claims;
		this.blocks = blocks;
		this.menus = menus;
		this.messages = messages;
		this.teleport = teleport;
		this.trust = trust;
		this.naming = naming;
		this.wand = wand;
	}

	/**
	 * The label is resolved once, when the menu is built, with the given placeholders, so counts
	 * and names on a button do not change until the screen is rebuilt.
	 */
	private Button button(String key, Consumer<Player> action, TagResolver... ph) {
		return new Button(messages.get(key, ph), action);
	}

	/**
	 * Every screen uses the same back label; only the action decides where the player lands.
	 */
	private Button back(Consumer<Player> action) {
		return button("menu-back", action);
	}

	/** Hand this service the shop menu, and with it the optional "buy claim blocks" entry on {@link #openMain}. */
	public void setShop(Shop shop) {
		this.shop = shop;
	}

	/** Wire the per-claim options menu — linked from the management panel. */
	public void setOptions(OptionsMenu options) {
		this.options = options;
	}

	/** Wire the banned-players action — {@code null}, or a disabled {@link BanService}, hides the entry point. */
	public void setBans(BanService bans) {
		this.bans = bans;
	}

	/** Whether the banned-players entry point should appear for this viewer/claim — shown to top-claim owners only. */
	private boolean showBans(Player player, Claim c) {
		// All five conditions must hold, so a subclaim never shows the entry, even to its owner,
		// and the permission is checked against the viewer each time the hub is built.
		return bans != null && bans.enabled() && !c.isSubclaim()
				&& c.isOwner(player.getUniqueId()) && player.hasPermission("claimora.ban");
	}

	/** What the "wand" button should do. */
	public void setWandAction(Consumer<Player> giveWand) {
		this.giveWand = giveWand;
	}

	/** The wand button's action ({@code null} until one is set). */
	public Consumer<Player> wandAction() {
		return giveWand;
	}

	/** Hand this service an addon — see {@link MenuAddon}. */
	public void setMenuAddon(MenuAddon addon) {
		this.addon = addon;
	}

	/**
	 * Every screen tests this before calling into the addon, so the addon is never called while it
	 * is null.
	 */
	private boolean addon() {
		return addon != null;
	}

	@Override
	public void openMain(Player player) {
		UUID id = player.getUniqueId();
		// Keeps only browsable claims the player does not own, the same filter openShared applies,
		// so this count matches the list the button opens.
		long shared = teleport.browsable(id).stream().filter(c -> !c.isOwner(id)).count();

		// An addon that returns true has shown its own screen, and the default one is skipped;
		// false falls through to the screen built below.
		if (addon() && addon.main(player)) return;

		List<Button> buttons = new ArrayList<>();
		buttons.add(button("menu-your-claims", pl -> openOwn(pl, 0),
				Messages.p("count", claims.claimsOf(id).size())));
		buttons.add(button("menu-trusted-claims", pl -> openShared(pl, 0),
				Messages.p("count", shared)));
		// Shown only while a shop is set and reports itself available; the shop's presets screen
		// receives openMain as its way back.
		if (shop != null && shop.available()) {
			buttons.add(button("menu-buy-blocks", pl -> shop.openPresets(pl, this::openMain)));
		}
		buttons.add(button("menu-main-help", this::openHelp));
		if (giveWand != null) buttons.add(button("menu-main-wand", giveWand));

		// The single body line shows the viewer's spare claim blocks as read at build time.
		menus.show(player, messages.get("menu-main-title"),
				List.of(messages.get("menu-main-balance", Messages.p("available", blocks.available(id)))),
				buttons);
	}

	/** The in-game guide, built from the {@code help} message lines. */
	public void openHelp(Player player) {
		if (addon() && addon.help(player)) return;
		// The ban lines are only added while the ban feature is enabled.
		List<Component> help = new ArrayList<>(messages.list("help"));
		if (bans != null && bans.enabled()) help.addAll(messages.list("help-bans"));
		menus.show(player, messages.get("menu-main-help"), help, List.of(back(this::openMain)));
	}

	/** The player's own claims, alphabetically — paged like the trusted list. */
	public void openOwn(Player player, int page) {
		// Copied before sorting so the manager's collection keeps its own order; the comparison
		// ignores case, so "beta" and "Alpha" come out Alpha, beta.
		List<Claim> mine = new ArrayList<>(claims.claimsOf(player.getUniqueId()));
		mine.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));

		if (addon() && addon.ownClaims(player, page)) return;

		List<Button> items = new ArrayList<>();
		for (Claim c : mine) {
			// Only the id is captured, so a click reopens through owned and sees the claim's
			// current state, or the gone message if it was deleted in the meantime.
			long claimId = c.id();
			items.add(button("menu-claim-entry", pl -> openOwnClaim(pl, claimId, page),
					Messages.p("name", c.name())));
		}
		// No claims gives the empty text; otherwise the body text depends on whether teleporting
		// is enabled.
		List<Component> body = List.of(messages.get(mine.isEmpty() ? "menu-own-empty"
				: (teleport.enabled() ? "menu-own-body" : "menu-own-body-no-tp")));
		// The page callback is openOwn itself, so moving between pages rebuilds and re-sorts the
		// whole list.
		menus.showPaged(player, messages.get("tp-own-title"), body, items, page,
				this::openOwn, List.of(back(this::openMain)));
	}

	/** One of the player's own claims — its shape, with the owner's actions folded in. */
	public void openOwnClaim(Player player, long claimId, int backPage) {
		Claim c = owned(player, claimId);
		// owned has already told the player the claim is gone or not theirs, so returning is
		// enough.
		if (c == null) return;

		// Reopens this exact screen, including the list page to return to, and is handed down as
		// the back action of the deeper screens.
		Consumer<Player> self = pl -> openOwnClaim(pl, claimId, backPage);
		if (addon() && addon.claim(player, claimId, backPage)) return;

		List<Button> buttons = new ArrayList<>();
		if (teleport.enabled()) {
			buttons.add(button("menu-teleport", pl -> teleportOrChoose(pl, claimId, self)));
		}
		buttons.add(button("menu-manage", pl -> openManage(pl, claimId, self)));
		buttons.add(back(pl -> openOwn(pl, backPage)));

		menus.show(player, messages.get("menu-claim-title", Messages.p("name", c.name())), describe(c), buttons);
	}

	/**
	 * Let the addon open its rename view for a claim the viewer owns. Returns
	 * whether it did; without an addon, or for someone else's claim, nothing opens.
	 */
	public boolean tryOpenRename(Player player, Claim claim) {
		// The ownership check short-circuits first, so the addon is only asked about claims the
		// viewer owns.
		return addon() && claim.isOwner(player.getUniqueId())
				&& addon.rename(player, claim.id(), pl -> {}, false);
	}

	/** Open the rename keypad for one of the player's OWN claims, returning to {@code back} afterwards. */
	public void openRename(Player player, long claimId, Consumer<Player> back) {
		Claim c = owned(player, claimId);
		if (c == null) return;
		// If there is no addon or it declines, ClaimNaming's prompt is used, so a rename always
		// starts for an owned claim.
		if (!addon() || !addon.rename(player, claimId, back, true)) {
			naming.prompt(player, c, true);
		}
	}

	/**
	 * Hand {@code matches} to the addon's paged teleport picker, opening on its
	 * first page. Returns whether the addon took it; {@code false} leaves the caller
	 * a place to fall back to.
	 */
	@Override
	public boolean tryOpenPickPage(Player player, List<Claim> matches) {
		return addon() && addon.teleportPicker(player, matches, 0);
	}

	/**
	 * Subclaims get a chooser; a claim without any teleports straight away, so
	 * the common case costs no extra click.
	 */
	public void teleportOrChoose(Player player, long claimId, Consumer<Player> back) {
		teleportOrChoose(player, claimId, 0, back);
	}

	/** Same, opening the chooser at {@code page}. */
	public void teleportOrChoose(Player player, long claimId, int page, Consumer<Player> back) {
		Claim c = owned(player, claimId);
		if (c == null) return;
		// A claim without subclaims teleports at once; this check runs before the addon, so the
		// addon's chooser is only consulted when subclaims exist.
		if (c.children().isEmpty()) {
			teleport.startById(player, claimId);
			return;
		}

		List<Claim> subs = new ArrayList<>(c.children());
		subs.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));

		if (addon() && addon.teleportChooser(player, claimId, page, back)) return;

		List<Button> items = new ArrayList<>();
		// The parent claim comes first, ahead of the sorted subclaims, so the first item on page 0
		// is always the main claim.
		items.add(button("menu-teleport-main", pl -> teleport.startById(pl, claimId),
				Messages.p("name", c.name())));
		for (Claim sub : subs) {
			long subId = sub.id();
			items.add(button("menu-subclaim-entry", pl -> teleport.startById(pl, subId),
					Messages.p("name", sub.name())));
		}
		// The page callback keeps claimId and back, so paging inside the chooser still returns to
		// the same caller.
		menus.showPaged(player, messages.get("menu-teleport-title", Messages.p("name", c.name())),
				List.of(messages.get("menu-teleport-body")), items, page,
				(pl, pg) -> teleportOrChoose(pl, claimId, pg, back), List.of(back(back)));
	}

	/** Manage hub — everything an owner does to a claim, on one menu. */
	public void openManage(Player player, long claimId, Consumer<Player> back) {
		Claim c = owned(player, claimId);
		if (c == null) return;

		Consumer<Player> self = pl -> openManage(pl, claimId, back);
		List<Button> buttons = new ArrayList<>();
		// The trusted count is read now; after trust changes it stays stale until the hub is
		// reopened through self.
		buttons.add(button("menu-trusted-players", pl -> trust.openTrustedMenu(pl, claimId, 0, self),
				Messages.p("count", c.trusted().size())));
		if (showBans(player, c)) {
			buttons.add(button("menu-banned-players", pl -> bans.openBanned(pl, claimId, 0, self),
					Messages.p("count", c.bans().size())));
		}
		// The subclaims button and the transfer button below are both left out for subclaims.
		if (!c.isSubclaim()) {
			buttons.add(button("menu-subclaims", pl -> openSubclaims(pl, claimId, 0, self),
					Messages.p("count", c.children().size())));
		}
		buttons.add(button("menu-rename", pl -> {
			// Looks the claim up again at click time, because it may have been deleted or given
			// away since the hub was built.
			Claim fresh = owned(pl, claimId);
			if (fresh != null) naming.prompt(pl, fresh, true);
		}));
		// Decided by where the player stands when the hub is built, not when they click.
		if (teleport.enabled() && standingIn(player, c)) {
			buttons.add(button("menu-set-home", pl -> {
				Claim fresh = owned(pl, claimId);
				if (fresh != null) teleport.setHomeFor(pl, fresh);
			}));
		}
		if (options != null) {
			buttons.add(button("menu-options", pl -> options.open(pl, claimId, self)));
		}
		if (!c.isSubclaim()) {
			buttons.add(button("menu-transfer", pl -> openTransferPicker(pl, claimId, 0, self)));
		}
		buttons.add(button("menu-abandon", pl -> confirmAbandon(pl, claimId, self)));
		buttons.add(back(back));

		menus.show(player,
				messages.get(c.isSubclaim() ? "menu-manage-sub-title" : "menu-manage-title",
						Messages.p("name", c.name())),
				describe(c), buttons);
	}

	/**
	 * A claim's subclaims, alphabetically — paged like every other menu here.
	 * Each opens a {@link #openOwnSubclaim management view} of its own.
	 */
	public void openSubclaims(Player player, long mainId, int page, Consumer<Player> back) {
		Claim main = owned(player, mainId);
		if (main == null) return;

		List<Claim> subs = new ArrayList<>(main.children());
		subs.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));

		if (addon() && addon.subclaims(player, mainId, page, back)) return;

		List<Button> items = new ArrayList<>();
		for (Claim sub : subs) {
			long subId = sub.id();
			// Each entry carries this page and back action, so the subclaim view can return to
			// this same page of the list.
			items.add(button("menu-subclaim-entry",
					pl -> openOwnSubclaim(pl, subId, mainId, page, back), Messages.p("name", sub.name())));
		}
		List<Component> body = List.of(messages.get(subs.isEmpty() ? "menu-subclaims-empty"
				: (teleport.enabled() ? "menu-subclaims-body" : "menu-subclaims-body-no-tp")));
		menus.showPaged(player, messages.get("menu-subclaims-title", Messages.p("name", main.name())),
				body, items, page, (pl, pg) -> openSubclaims(pl, mainId, pg, back),
				List.of(back(back)));
	}

	/** One of the player's own subclaims: teleport to it or open the shared manage hub. */
	public void openOwnSubclaim(Player player, long subId, long mainId, int backPage, Consumer<Player> mainBack) {
		Claim sub = owned(player, subId);
		if (sub == null) return;
		Consumer<Player> toList = pl -> openSubclaims(pl, mainId, backPage, mainBack);

		if (addon() && addon.subclaim(player, subId, mainId, backPage, mainBack)) return;

		List<Button> buttons = new ArrayList<>();
		if (teleport.enabled()) {
			buttons.add(button("menu-teleport", pl -> teleport.startById(pl, subId)));
		}
		buttons.add(button("menu-manage",
				pl -> openManage(pl, subId, p2 -> openOwnSubclaim(p2, subId, mainId, backPage, mainBack))));
		buttons.add(back(toList));

		menus.show(player, messages.get("menu-subclaim-title", Messages.p("name", sub.name())),
				describe(sub), buttons);
	}

	/** Every browsable claim that somebody ELSE owns, alphabetically as a flat list. */
	public void openShared(Player player, int page) {
		UUID id = player.getUniqueId();

		List<Claim> shared = new ArrayList<>();
		// No ownership lookup is made: browsable decides what the player may see, and only claims
		// owned by someone else are kept.
		for (Claim c : teleport.browsable(id)) {
			if (!c.isOwner(id)) shared.add(c);
		}
		shared.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));

		if (addon() && addon.sharedClaims(player, page)) return;

		List<Button> items = new ArrayList<>();
		for (Claim c : shared) {
			long claimId = c.id();
			items.add(button("menu-shared-entry", pl -> openSharedClaim(pl, claimId, page),
					Messages.p("name", c.name()), Messages.p("owner", wand.ownerName(c))));
		}
		List<Component> body = List.of(messages.get(shared.isEmpty() ? "menu-shared-empty" : "menu-shared-body"));
		menus.showPaged(player, messages.get("tp-shared-title"), body, items, page,
				this::openShared, List.of(back(this::openMain)));
	}

	/** One shared claim — teleport to it or to any of its subclaims. */
	@Override
	public void openSharedClaim(Player player, long claimId) {
		// The hook entry point always returns to the first page of the trusted-claims list.
		openSharedClaim(player, claimId, 0);
	}

	/** Same, returning to the trusted-claims list at {@code backPage}. */
	public void openSharedClaim(Player player, long claimId, int backPage) {
		openSharedClaim(player, claimId, backPage, 0);
	}

	/** Same, with the subclaim page handed on to the addon. */
	public void openSharedClaim(Player player, long claimId, int backPage, int subclaimPage) {
		// Uses byId rather than owned, because the viewer is not expected to own a shared claim; a
		// missing claim sends tp-gone.
		Claim c = claims.byId(claimId);
		UUID id = player.getUniqueId();
		if (c == null) {
			messages.send(player, "tp-gone");
			return;
		}

		List<Button> buttons = new ArrayList<>();
		boolean tpOn = teleport.enabled();
		// The teleport button needs both teleporting enabled and mayTeleport's consent; with
		// teleporting off, no subclaims are collected either.
		if (tpOn && teleport.mayTeleport(id, c)) {
			buttons.add(button("menu-teleport", pl -> teleport.startById(pl, claimId)));
		}
		List<Claim> subs = new ArrayList<>();
		if (tpOn) {
			for (Claim sub : c.children()) {
				if (teleport.mayTeleport(id, sub)) subs.add(sub);
			}
		}
		subs.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));

		if (addon() && addon.sharedClaim(player, claimId, backPage, subclaimPage)) return;

		for (Claim sub : subs) {
			long subId = sub.id();
			buttons.add(button("menu-subclaim-entry", pl -> teleport.startById(pl, subId),
					Messages.p("name", sub.name())));
		}
		buttons.add(back(pl -> openShared(pl, backPage)));

		List<Component> body = new ArrayList<>();
		body.add(messages.get("menu-shared-claim-owner", Messages.p("owner", wand.ownerName(c))));
		// Only the back button is present exactly when nothing can be teleported to. For example,
		// with teleporting disabled, buttons holds just back, so its size is 1 and the nothing
		// line is added.
		if (buttons.size() == 1) body.add(messages.get("menu-shared-nothing"));

		menus.show(player, messages.get("menu-claim-title", Messages.p("name", c.name())), body, buttons);
	}

	/** Pick a player online to transfer the claim to — paged, alphabetical, the viewer excluded. */
	public void openTransferPicker(Player player, long claimId, int page, Consumer<Player> back) {
		Claim c = owned(player, claimId);
		if (c == null) return;

		// A snapshot of who is online when the picker opens; anyone who leaves afterwards is
		// caught by the offline checks in confirmTransfer and doTransfer.
		List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
		online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

		if (addon() && addon.transferPicker(player, claimId, page, back)) return;

		List<Button> items = new ArrayList<>();
		for (Player other : online) {
			// The viewer is skipped, so with nobody else online the list is empty and the nobody
			// text is shown.
			if (other.getUniqueId().equals(player.getUniqueId())) continue;
			UUID otherId = other.getUniqueId();
			items.add(button("trust-menu-player", pl -> confirmTransfer(pl, claimId, otherId, back),
					Messages.p("name", other.getName())));
		}
		List<Component> body = List.of(messages.get(
				items.isEmpty() ? "menu-transfer-nobody" : "menu-transfer-body",
				Messages.p("name", c.name()),
				Messages.p("cost", c.area())));
		menus.showPaged(player, messages.get("menu-transfer-title", Messages.p("name", c.name())),
				body, items, page, (pl, pg) -> openTransferPicker(pl, claimId, pg, back),
				List.of(back(back)));
	}

	/** Final say-so before a transfer goes through, showing the block cost. */
	public void confirmTransfer(Player player, long claimId, UUID targetId, Consumer<Player> back) {
		Claim claim = owned(player, claimId);
		// Both the claim and the target are looked up again by id because time passes between
		// picking and confirming; an offline target has no name here, hence the "?".
		Player target = Bukkit.getPlayer(targetId);
		if (claim == null) return;
		if (target == null) {
			messages.send(player, "transfer-offline", Messages.p("name", "?"));
			return;
		}
		String name = target.getName();

		if (addon() && addon.confirmTransfer(player, claimId, targetId, back)) return;

		List<Component> body = List.of(
				messages.get("transfer-body",
						Messages.p("name", claim.name()),
						Messages.p("player", name),
						Messages.p("cost", claim.area())),
				messages.get("abandon-body-final"));
		menus.show(player,
				messages.get("transfer-title",
						Messages.p("name", claim.name()),
						Messages.p("player", name)),
				body,
				List.of(button("transfer-confirm-button", pl -> doTransfer(pl, claimId, targetId)),
						button("menu-cancel", back == null ? (pl -> {}) : back)));
	}

	/** The actual transfer — checks the recipient's claim limit, then reports {@link ClaimManager#transfer}'s result. */
	public void doTransfer(Player player, long claimId, UUID targetId) {
		Claim claim = owned(player, claimId);
		Player target = Bukkit.getPlayer(targetId);
		if (claim == null) return;
		if (target == null) {
			messages.send(player, "transfer-offline", Messages.p("name", "?"));
			return;
		}
		// Checked before ClaimManager.transfer, so a target already at its claim cap is refused
		// before any transfer is tried.
		if (ClaimLimits.atLimit(target, claims)) {
			messages.send(player, "transfer-limit",
					Messages.p("player", target.getName()),
					Messages.p("max", ClaimLimits.max(target)));
			return;
		}
		// Name and area are saved before the transfer; the recipient's message uses the name
		// looked up after the move and falls back to the saved one if the id no longer resolves.
		String oldName = claim.name();
		long cost = claim.area();
		// The recipient's spare blocks are read here and passed to the manager, whose result picks
		// one of the messages below.
		switch (claims.transfer(claim, targetId, blocks.available(targetId))) {
			case OK -> {
				Claim moved = claims.byId(claimId);
				messages.send(player, "transfer-done",
						Messages.p("name", oldName),
						Messages.p("player", target.getName()),
						Messages.p("available", blocks.available(player.getUniqueId())));
				messages.send(target, "transfer-received",
						Messages.p("name", moved == null ? oldName : moved.name()),
						Messages.p("player", player.getName()),
						Messages.p("cost", cost),
						Messages.p("available", blocks.available(targetId)));
			}
			case NOT_ENOUGH_BLOCKS -> messages.send(player, "transfer-no-blocks",
					Messages.p("player", target.getName()),
					Messages.p("cost", cost));
			case SAME_OWNER -> messages.send(player, "trust-self");
			case CANCELLED -> messages.send(player, "claim-failed",
					Messages.pc("reason", messages.get("reason-cancelled")));
			default -> {
			}
		}
	}

	/** Final say-so before a claim is abandoned, with the refund spelled out for main claims. */
	public void confirmAbandon(Player player, long claimId, Consumer<Player> back) {
		Claim claim = owned(player, claimId);
		if (claim == null) return;

		// The rectangle supplies width, length and area for the main-claim body.
		Rect r = claim.rect();

		if (addon() && addon.confirmAbandon(player, claimId, back)) return;

		List<Component> body = new ArrayList<>();
		// Subclaims get a body without size or refund; main claims show their size and area and,
		// if they have subclaims, how many.
		if (claim.isSubclaim()) {
			body.add(messages.get("abandon-sub-body", Messages.p("name", claim.name())));
		} else {
			body.add(messages.get("abandon-body",
					Messages.p("width", r.width()),
					Messages.p("length", r.length()),
					Messages.p("cost", r.area())));
			if (!claim.children().isEmpty()) {
				body.add(messages.get("abandon-body-subclaims",
						Messages.p("count", claim.children().size())));
			}
		}
		body.add(messages.get("abandon-body-final"));

		menus.show(player,
				messages.get(claim.isSubclaim() ? "abandon-sub-title" : "abandon-title",
						Messages.p("name", claim.name())),
				body,
				List.of(button("abandon-confirm-button", pl -> doAbandon(pl, claimId)),
						button("menu-cancel", back == null ? (pl -> {}) : back)));
	}

	public void doAbandon(Player player, long claimId) {
		Claim claim = owned(player, claimId);
		if (claim == null) return;

		// Worked out before removal, while the claim still reports its area; a subclaim reports 0,
		// and a 10 by 12 main claim reports 120.
		long refund = claim.isSubclaim() ? 0 : claim.area();
		// false means the deletion did not happen; it is reported as cancelled and nothing else is
		// sent.
		if (!claims.remove(claim, ClaimDeleteEvent.Reason.ABANDONED)) {
			messages.send(player, "claim-failed",
					Messages.pc("reason", messages.get("reason-cancelled")));
			return;
		}

		// The removed Claim object is still read for its flag and name after removal.
		if (claim.isSubclaim()) {
			messages.send(player, "subclaim-removed", Messages.p("name", claim.name()));
		} else {
			messages.send(player, "abandoned",
					Messages.p("cost", refund),
					Messages.p("available", blocks.available(player.getUniqueId())));
		}
	}

	/** The given claim if the player owns it, telling them it's gone otherwise. */
	public Claim owned(Player player, long claimId) {
		Claim c = claims.byId(claimId);
		// A missing claim and one owned by someone else get the same tp-gone message, so callers
		// only need a null check, and a null result means the player was already told.
		if (c == null || !c.isOwner(player.getUniqueId())) {
			messages.send(player, "tp-gone");
			return null;
		}
		return c;
	}

	/**
	 * Whether the player is standing inside this claim right now, in this world.
	 * The gate before offering the home button.
	 */
	public static boolean standingIn(Player player, Claim c) {
		// The world is compared first, so contains only runs for the claim's own world; only block
		// X and Z are tested, never Y.
		return player.getWorld().getUID().equals(c.worldId())
				&& c.contains(player.getLocation().getBlockX(), player.getLocation().getBlockZ());
	}

	/** Where the claim is, how big, its trusted and subclaim counts, and its depth floor if one is set. */
	private List<Component> describe(Claim c) {
		// getWorld returns null for a world that is not loaded; the name then shows as "?", and
		// the same world value is passed to minimumY.
		World w = Bukkit.getWorld(c.worldId());
		Rect r = c.rect();
		List<Component> lines = new ArrayList<>();
		// The centre shown is the integer midpoint of the bounds, rounded toward zero: minX -5 and
		// maxX 10 give 5 / 2 = 2.
		lines.add(messages.get("menu-claim-where",
				Messages.p("width", r.width()),
				Messages.p("length", r.length()),
				Messages.p("world", w == null ? "?" : w.getName()),
				Messages.p("x", (r.minX() + r.maxX()) / 2),
				Messages.p("z", (r.minZ() + r.maxZ()) / 2)));
		lines.add(c.isSubclaim()
				? messages.get("menu-subclaim-stats", Messages.p("trusted", c.trusted().size()))
				: messages.get("menu-claim-stats",
						Messages.p("trusted", c.trusted().size()),
						Messages.p("subclaims", c.children().size())));

		// With a floor configured, say how deep this claim goes; without one,
		// nothing mentions depth at all.
		int minY = claims.minimumY(w);
		// NO_MINIMUM_Y is the value minimumY returns when no floor applies.
		if (minY != Settings.NO_MINIMUM_Y) {
			lines.add(messages.get("menu-claim-depth", Messages.p("y", minY)));
		}
		return lines;
	}
}
