/*
 * Runs the wand-based claim selection for each player. A per-player Session holds the selection
 * stage, the corners, any resize or subclaim target, armed admin actions and where borders were
 * last drawn. The server timer calls tick(). Every fifth tick it opens or drops sessions as the
 * wand enters or leaves the main hand, redraws borders when a session is dirty or its player has
 * moved, and refreshes the action bar; on every tick it follows the cursor during corner picking.
 * click() and auto() move a session through its stages. Confirmation goes to resize, subclaim,
 * admin creation or a paid claim in ClaimManager, after which reset() clears the selection and
 * marks the borders for redraw.
 */
package com.valvilio.claimora.wand;

import com.valvilio.claimora.admin.AdminLog;
import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimLimits;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.claim.ClaimNaming;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.Rect;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.visual.Segment;
import com.valvilio.claimora.visual.SegmentBuilder;
import com.valvilio.claimora.visual.Style;
import com.valvilio.claimora.visual.VisualService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The selection engine: per-player sessions (holding / selection stage /
 * auto-confirm), the preview border, corner selection, live action-bar
 * feedback, resize by grabbing a corner, and the player-facing messaging.
 *
 * <p>Borders follow the player — they are rebuilt whenever the viewer moves
 * far enough — so only what each player is near gets sent to them.
 */
public final class WandService implements ClaimManager.Listener {

    /**
     * Key for the selection preview in VisualService. Claim borders use CLAIM_PREFIX plus the
     * claim id, and the hideMatching filters in tick and releasedNow rely on exactly these two key
     * shapes.
     */
    private static final String PREVIEW = "preview";
    private static final String CLAIM_PREFIX = "claim:";
    /** Horizontal distance the player may move before borders are rebuilt. */
    private static final int RECULL_DISTANCE = 16;
    /** Clicks closer together than this many ticks are ignored. */
    private static final int CLICK_DEBOUNCE_TICKS = 4;
    /**
     * Window in which a second auto() call confirms the auto preview. tick also resets the
     * selection once this deadline passes.
     */
    private static final long AUTO_CONFIRM_MS = 30_000L;
    /** "No claim" marker for the claim id fields of a session. */
    private static final long NO_CLAIM = -1L;
    /** How long an armed admin action stays usable. */
    private static final long ADMIN_ARM_MS = 120_000L;
    /** "Unlimited available": an admin selection ignores the block balance. */
    private static final long UNLIMITED = Long.MAX_VALUE / 4;

    /**
     * NONE means no selection; FIRST means the anchor corner is set and the other corner follows
     * the cursor; SECOND means both corners are fixed and the next right click confirms.
     */
    private enum Stage { NONE, FIRST, SECOND }

    /**
     * One per player UUID, reused across selections. reset() returns the selection fields to idle
     * but keeps an armed admin resize unless that resize is the one being finished.
     */
    private static final class Session {
        Stage stage = Stage.NONE;
        UUID selectionWorld;
        /**
         * x1/z1 is the fixed anchor from the first click (or the corner opposite a grabbed one);
         * x2/z2 only has meaning at SECOND.
         */
        int x1, z1, x2, z2;
        /**
         * Block under the cursor while at FIRST. Until hasTarget becomes true, currentRect yields
         * null and the preview draws only a marker at the anchor.
         */
        boolean hasTarget; int targetX, targetZ;
        /** Claim being resized, or −1 while creating a new one. */
        long resizeId = NO_CLAIM;
        /** Parent claim id when selecting a subclaim, or −1 otherwise. */
        long subParentId = NO_CLAIM;
        /** Armed admin resize and when it expires. */
        long adminResizeId = NO_CLAIM;
        /**
         * Absolute deadline in System.currentTimeMillis() terms, set by armAdminResize.
         */
        long adminResizeExpires;
        /** Armed free admin claim and when it expires. */
        boolean adminCreate;
        long adminCreateExpires;
        /**
         * Zero means this is not an auto selection. Any other value is both the marker and the
         * deadline: tick resets the session after it, and stepBack treats left click as abort
         * while it is set.
         */
        long autoExpires;
        /**
         * Whether the wand was in the main hand at the last scan or click; the tick loop compares
         * it with the live state to detect pick-up and put-away.
         */
        boolean holding;
        /**
         * Starts true so the first scan after creation draws everything; refresh() clears it.
         */
        boolean dirty = true;

        /**
         * Position and world of the last refresh; movedFar measures against these to decide on a
         * redraw.
         */
        UUID shownWorld;
        double shownX, shownZ;
        /**
         * Integer.MIN_VALUE stands for "no follow height" in movedFar's comparison.
         */
        int shownFollowY = Integer.MIN_VALUE;
        /**
         * Starts far in the past so the very first click always passes the debounce, e.g. tick 0
         * minus -100 gives 100, which is at least 4.
         */
        int lastClickTick = -100;
    }

    private final WandItem wand;
    private final ClaimManager claims;
    private final ClaimBlockService blocks;
    private final VisualService visuals;
    private final Messages messages;
    /**
     * Read through the supplier at each use, so a replaced Settings object takes effect without
     * rewiring this service.
     */
    private final Supplier<Settings> settings;

    /**
     * Created lazily by tick (when the wand is held), click, auto and the arm methods. Removed
     * when idle and not holding, when the player is gone during cursor tracking, or through forget
     * and sweep.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Null until setNaming; both creation paths skip the naming hand-off while it is unset.
     */
    private ClaimNaming naming;
    /**
     * Counts calls to tick(); only its value modulo 5 is used, to pick the scan ticks.
     */
    private int tick;
    /**
     * Null until setTeleport; tick() and actionBar() check for it before use.
     */
    private TeleportService teleport;
    /**
     * Optional; every admin log call is skipped while it is null.
     */
    private @Nullable AdminLog adminLog;

    /**
     * Naming, teleport and the admin log are not constructor arguments and are attached afterwards
     * through their setters.
     */
    public WandService(WandItem wand, ClaimManager claims, ClaimBlockService blocks,
                       VisualService visuals, Messages messages,
                       Supplier<Settings> settings) {
        this.wand = wand;
        this.claims = claims;
        this.blocks = blocks;
        this.visuals = visuals;
        this.messages = messages;
        this.settings = settings;
    }

    /** Wired after construction. */
    public void setNaming(ClaimNaming naming) {
        this.naming = naming;
    }

    /** Wired after construction (teleport ticking hangs off this timer). */
    public void setTeleport(TeleportService teleport) {
        this.teleport = teleport;
    }

    /** Per-tick entry point. Sessions only exist for players holding the
     *  wand or with an open selection; the scan every 5 ticks manages session
     *  lifetimes, refreshes the borders and the action bar, while the cursor
     *  target of a first-corner selection is tracked every tick. */
    public void tick() {
        tick++;
        // Teleport ticking runs every tick and before the scan, so a warmup that starts here
        // already blocks this tick's action bar.
        if (teleport != null) teleport.tick();
        // Scans fall on ticks 5, 10, 15 and so on.
        boolean scan = tick % 5 == 0;
        if (scan) {
            long now = System.currentTimeMillis();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Only the main hand counts; a wand in the off hand does not open a session.
                boolean holding = wand.isWand(p.getInventory().getItemInMainHand());
                Session s = sessions.get(p.getUniqueId());
                // Sessions are created here only for holders; a player who neither holds the wand
                // nor has a session is skipped at once.
                if (holding && s == null) {
                    s = new Session();
                    sessions.put(p.getUniqueId(), s);
                }
                if (s == null) continue;
                // An expired auto preview is dropped before the holding checks, so a non-holder's
                // session falls to NONE and is removed further down in this same pass.
                if (s.autoExpires != 0 && now > s.autoExpires) reset(p, s);
                if (holding != s.holding) {
                    s.holding = holding;
                    s.dirty = true;
                    if (!holding) {
                        // Putting the wand away hides the preview and all claim borders. The
                        // session is kept while a stage is open, so picking the wand back up
                        // resumes the selection with a full redraw, because dirty is set.
                        visuals.hideMatching(p,
                                k -> k.equals(PREVIEW) || k.startsWith(CLAIM_PREFIX));
                        if (s.stage == Stage.NONE) sessions.remove(p.getUniqueId());
                        continue;
                    }
                }
                // Sessions of non-holders survive only while a selection stage is open. An admin
                // action armed on an idle session is therefore discarded at the next scan unless
                // the wand is in hand.
                if (!s.holding) {
                    if (s.stage == Stage.NONE) sessions.remove(p.getUniqueId());
                    continue;
                }
                // Moving far only sets dirty; the actual redraw is done by refresh on the next
                // line.
                if (movedFar(p, s)) s.dirty = true;
                if (s.dirty) refresh(p, s);
                actionBar(p, s);
            }
            // Particles are advanced once per scan, after every player has been processed.
            visuals.tickParticles();
        }

        // Cursor-follow selection: while picking a corner, track the targeted
        // block every tick for a responsive preview (skipped when the target
        // hasn't moved).
        Iterator<Map.Entry<UUID, Session>> it = sessions.entrySet().iterator();
        // Runs every tick, unlike the scan above, so the dragged corner tracks the cursor without
        // a five-tick lag.
        while (it.hasNext()) {
            Map.Entry<UUID, Session> e = it.next();
            Session s = e.getValue();
            if (!s.holding || s.stage != Stage.FIRST) continue;
            Player p = Bukkit.getPlayer(e.getKey());
            // The player has left; removing through the iterator is the only way to drop the entry
            // during this loop.
            if (p == null) { it.remove(); continue; }
            // Returns null when no block lies within the configured reach, in which case the
            // previous target stays in place.
            Block target = p.getTargetBlockExact(settings.get().wandReach());
            if (target == null
                    || (s.hasTarget && target.getX() == s.targetX && target.getZ() == s.targetZ)) {
                continue;
            }
            s.hasTarget = true;
            s.targetX = target.getX();
            s.targetZ = target.getZ();
            // The preview and the action bar are redrawn at once instead of waiting for the next
            // scan.
            showPreview(p, s);
            actionBar(p, s);
        }
    }

    /** A click while holding the wand. {@code block} may be null (clicked air). */
    public void click(Player p, boolean right, @Nullable Block block) {
        Session s = sessions.computeIfAbsent(p.getUniqueId(), k -> new Session());
        // Uses the server's own tick counter, not this service's tick field. For example, clicks
        // at server ticks 100 and 103 collapse into one (3 < 4), while a click at 104 is accepted.
        int now = Bukkit.getCurrentTick();
        if (now - s.lastClickTick < CLICK_DEBOUNCE_TICKS) return; // collapse the held-click repeat stream
        s.lastClickTick = now;
        s.holding = true; // the click event fires this tick, before our session scan

        // A left click steps back one stage, or cancels, whatever block was hit.
        if (!right) {
            stepBack(p, s);
            actionBar(p, s);
            return;
        }
        if (s.stage == Stage.SECOND) { // confirm doesn't need a block: works for air too
            confirm(p, s);
            actionBar(p, s);
            return;
        }
        // A right click on air before SECOND changes nothing except the action bar.
        if (block != null) {
            if (s.stage == Stage.NONE) startAt(p, s, block);
            else secondCorner(p, s, block);
        }
        actionBar(p, s);
    }

    /**
     * Begin a selection anchored at {@code block}:
     *
     * <ul>
     *   <li>near a corner of a manageable claim → a resize of that claim;</li>
     *   <li>outside any claim → creating an outer claim (limit-gated);</li>
     *   <li>inside a claim the holder can manage → a subclaim selection;</li>
     *   <li>inside someone else's claim → a denial naming the owner.</li>
     * </ul>
     */
    private void startAt(Player p, Session s, Block block) {
        // Resize has priority: a click near a manageable corner never starts a new or nested
        // selection.
        if (tryStartResize(p, s, block)) return;
        Claim inside = claims.claimAt(block);
        // Another player's claim blocks everything unless a resize was already started above.
        if (inside != null && !mayManage(p, inside)) {
            Rect r = inside.rect();
            messages.send(p, "inside-claim",
                    Messages.p("owner", ownerName(inside)),
                    Messages.p("width", r.width()), Messages.p("length", r.length()));
            return;
        }
        // Selections cannot start inside an existing subclaim, so subclaims are never nested.
        if (inside != null && inside.childAt(block.getX(), block.getZ()) != null) {
            messages.send(p, "inside-subclaim");
            return;
        }
        // The claim limit applies only to new outer claims. Subclaims and armed free admin
        // creation skip it.
        if (inside == null && !s.adminCreate && limitReached(p)) return;

        s.stage = Stage.FIRST;
        s.resizeId = NO_CLAIM;
        // A set parent id turns this into a subclaim selection; confirm and check branch on it.
        s.subParentId = inside == null ? NO_CLAIM : inside.id();
        // A manual start clears any pending auto selection, so it neither expires nor confirms it.
        s.autoExpires = 0;
        s.selectionWorld = block.getWorld().getUID();
        s.x1 = block.getX();
        s.z1 = block.getZ();
        // The preview starts as a single marker at the anchor until the cursor loop records a
        // target.
        s.hasTarget = false;
        // Pitches tell the actions apart: 1.4 for a first corner, 1.2 for a resize grab, 1.8 for a
        // second corner.
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 1.4f);
        if (inside != null) {
            messages.send(p, "subclaim-start", Messages.p("name", inside.name()));
        } else {
            messages.send(p, "corner-first", Messages.p("x", s.x1), Messages.p("z", s.z1));
        }
        showPreview(p, s);
    }

    /**
     * Resize entry: clicking within {@code ±1} of a corner of a claim the
     * player may manage starts a resize of that claim.
     *
     * @return true if this click started a resize.
     */
    private boolean tryStartResize(Player p, Session s, Block block) {
        int x = block.getX(), z = block.getZ();
        // A 3x3 window around the clicked block, so any claim with a corner within one block of
        // the click intersects it.
        Rect near = new Rect(x - 1, z - 1, x + 1, z + 1);
        // Candidates in priority order: an armed admin resize, then the
        // subclaims of nearby manageable claims, then those claims themselves.
        List<Claim> candidates = new ArrayList<>();
        if (s.adminResizeId != NO_CLAIM) {
            // An expired arm, or a claim that no longer exists, reads as null and disarms below.
            Claim armed = s.adminResizeExpires < System.currentTimeMillis()
                    ? null : claims.byId(s.adminResizeId);
            if (armed == null) {
                s.adminResizeId = NO_CLAIM;
            } else if (armed.worldId().equals(block.getWorld().getUID())) {
                candidates.add(armed);
            }
        }
        // Children are gathered before their parents, so where a subclaim corner lies within reach
        // of a parent corner, the subclaim is grabbed.
        for (Claim main : claims.intersecting(block.getWorld().getUID(), near)) {
            // Children of claims the player cannot manage are never candidates.
            if (!mayManage(p, main)) continue;
            candidates.addAll(main.children());
        }
        for (Claim main : claims.intersecting(block.getWorld().getUID(), near)) {
            if (mayManage(p, main)) candidates.add(main);
        }
        // The first candidate with a corner in reach wins; a claim near the click only along an
        // edge is skipped.
        for (Claim c : candidates) {
            Rect r = c.rect();
            // minX is tested first. With minX 0 and maxX 20, a click at x 19 misses minX (19 > 1)
            // and hits maxX (1), so cornerX is 20. For a claim only two blocks wide, the minX side
            // is always taken.
            int cornerX = Math.abs(x - r.minX()) <= 1 ? r.minX()
                    : Math.abs(x - r.maxX()) <= 1 ? r.maxX() : Integer.MIN_VALUE;
            int cornerZ = Math.abs(z - r.minZ()) <= 1 ? r.minZ()
                    : Math.abs(z - r.maxZ()) <= 1 ? r.maxZ() : Integer.MIN_VALUE;
            if (cornerX == Integer.MIN_VALUE || cornerZ == Integer.MIN_VALUE) continue;

            s.stage = Stage.FIRST;
            s.resizeId = c.id();
            s.subParentId = NO_CLAIM;
            s.autoExpires = 0;
            s.selectionWorld = block.getWorld().getUID();
            // Anchor the opposite (fixed) corner; the held corner follows the cursor.
            s.x1 = cornerX == r.minX() ? r.maxX() : r.minX();
            s.z1 = cornerZ == r.minZ() ? r.maxZ() : r.minZ();
            // The target starts on the grabbed corner, so the first preview is the claim's current
            // rectangle.
            s.hasTarget = true;
            s.targetX = cornerX; // show the dragged corner immediately
            s.targetZ = cornerZ;
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 1.2f);
            messages.send(p, "resize-start");
            showPreview(p, s);
            return true;
        }
        return false;
    }

    private void secondCorner(Player p, Session s, Block block) {
        // Both corners must lie in the world where the selection began; otherwise the stage stays
        // at FIRST.
        if (!block.getWorld().getUID().equals(s.selectionWorld)) {
            messages.send(p, "claim-failed", Messages.pc("reason", messages.get("reason-other-world")));
            return;
        }
        // The second corner is the clicked block, not the last cursor target, and may differ from
        // what the preview showed.
        s.stage = Stage.SECOND;
        s.x2 = block.getX();
        s.z2 = block.getZ();
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 1.8f);
        showPreview(p, s);
    }

    private void confirm(Player p, Session s) {
        // The selection's world has been unloaded or is otherwise unavailable, so the selection is
        // dropped without a message.
        World world = Bukkit.getWorld(s.selectionWorld);
        if (world == null) { reset(p, s); return; }
        Rect rect = Rect.of(s.x1, s.z1, s.x2, s.z2);
        // Read once, before branching; it feeds the ordinary resize and the paid creation below.
        long available = blocks.available(p.getUniqueId());

        // An armed admin resize takes its own path, which rechecks permission, not ownership.
        if (s.resizeId != NO_CLAIM && adminResizing(s)) {
            confirmAdminResize(p, s, world, rect); // free: no balance maths
            return;
        }
        if (s.resizeId != NO_CLAIM) {
            Claim claim = claims.byId(s.resizeId);
            // The claim was deleted, or the player lost the right to manage it, between the grab
            // and the confirm.
            if (claim == null || !mayManage(p, claim)) {
                messages.send(p, "selection-cancelled");
                reset(p, s);
                return;
            }
            // Admin claims are resized against the UNLIMITED balance, so the player's blocks are
            // not used up.
            boolean server = claim.isAdminClaim();
            Rect old = claim.rect();
            ClaimManager.Result result = claims.resize(claim, world, rect,
                    server ? UNLIMITED : available);
            // On failure the session stays at SECOND, so the player can step back or cancel.
            if (!result.ok()) {
                messages.send(p, "claim-failed", Messages.pc("reason", reason(result)));
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
                return;
            }
            if (server) {
                messages.send(p, "admin-resized",
                        Messages.p("id", claim.id()), Messages.p("name", claim.name()),
                        Messages.p("owner", ownerName(claim)),
                        Messages.p("width", rect.width()), Messages.p("length", rect.length()));
                if (adminLog != null) {
                    // Admin claims have no owner, hence the null owner in the log entry.
                    adminLog.record(p, "resize", claim.id(), null,
                            describe(old), describe(rect), "resized admin claim #" + claim.id()
                                    + " '" + claim.name() + "' from " + describe(old)
                                    + " to " + describe(rect));
                }
            } else {
                messages.send(p, "resized",
                        Messages.p("width", rect.width()), Messages.p("length", rect.length()),
                        Messages.p("available", blocks.available(p.getUniqueId())));
            }
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.4f);
            reset(p, s);
            return;
        }
        // Subclaims carry no block cost, so the balance read above is unused on this path.
        if (s.subParentId != NO_CLAIM) {
            Claim parent = claims.byId(s.subParentId);
            if (parent == null || !mayManage(p, parent)) { // gone or no longer manageable mid-selection
                messages.send(p, "selection-cancelled");
                reset(p, s);
                return;
            }
            ClaimManager.Result sub = claims.createSubclaim(parent, rect);
            if (!sub.ok()) {
                messages.send(p, "claim-failed", Messages.pc("reason", reason(sub)));
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
                return;
            }
            // Only subclaims of admin claims are logged.
            if (parent.isAdminClaim() && adminLog != null && sub.claim() != null) {
                adminLog.record(p, "create", sub.claim().id(), null,
                        null, describe(rect), "made subclaim #" + sub.claim().id()
                                + " in admin claim #"
                                + parent.id() + " '" + parent.name() + "'");
            }
            messages.send(p, "subclaim-created", Messages.p("name", parent.name()));
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.5f);
            reset(p, s);
            return; // subclaims get no naming prompt
        }
        // Free admin creation skips the claim limit.
        if (s.adminCreate) {
            confirmAdminCreate(p, s, world, rect);
            return;
        }
        // Checked again because claims may have been added since startAt; reaching the limit here
        // drops the whole selection.
        if (limitReached(p)) { reset(p, s); return; }

        ClaimManager.Result result = claims.create(p.getUniqueId(), world, rect, available);
        if (!result.ok()) {
            messages.send(p, "claim-failed", Messages.pc("reason", reason(result)));
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }
        // Balance after the purchase, for the title's remaining count.
        long left = blocks.available(p.getUniqueId());
        // Title timing: 200 ms fade-in, 2 s on screen, 500 ms fade-out.
        p.showTitle(Title.title(
                messages.get("claimed-title"),
                messages.get("claimed-subtitle",
                        Messages.p("cost", result.cost()),
                        Messages.p("left", left)),
                Title.Times.times(
                        Duration.ofMillis(200),
                        Duration.ofMillis(2_000),
                        Duration.ofMillis(500))));
        messages.send(p, "claimed-chat");
        int minY = settings.get().minimumY(world);
        // Integer.MIN_VALUE means this world reports no minimum depth, so no depth message is
        // sent.
        if (minY != Integer.MIN_VALUE) {
            messages.send(p, "claimed-depth", Messages.p("y", minY));
        }
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.2f);
        // Reset happens before the naming hand-off, so the preview is already cleared when naming
        // starts.
        reset(p, s);
        if (naming != null && result.claim() != null) naming.afterCreate(p, result.claim());
    }

    private boolean limitReached(Player p) {
        // Sends the limit message and sound itself, so callers only need to return when it reports
        // true.
        if (!ClaimLimits.atLimit(p, claims)) return false;
        messages.send(p, "claim-limit",
                Messages.p("count", claims.claimsOf(p.getUniqueId()).size()),
                Messages.p("max", ClaimLimits.max(p)));
        p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
        return true;
    }

    /** Your own claim, or (admins) the server's. */
    private static boolean mayManage(Player p, Claim c) {
        // Other players' claims never count as manageable here, even with the admin permission;
        // those are reached through an armed admin resize.
        return c.isOwner(p.getUniqueId())
                || (c.isAdminClaim() && p.hasPermission("claimora.admin.modify"));
    }

    /** The active selection deals in free blocks: an armed free admin
     *  creation, an armed admin resize, or a resize of an admin claim. */
    private boolean free(Session s) {
        // Admin creation is free only for a new outer claim; with a resize or subclaim in progress
        // the flag does not apply.
        if (s.adminCreate && s.resizeId == NO_CLAIM && s.subParentId == NO_CLAIM) {
            return true;
        }
        // Ordinary new claims pay from the balance.
        if (s.resizeId == NO_CLAIM) return false;
        if (adminResizing(s)) return true;
        // A resize of an admin claim by a permitted player is also free, as confirm's UNLIMITED
        // balance shows.
        Claim c = claims.byId(s.resizeId);
        return c != null && c.isAdminClaim();
    }

    private void confirmAdminCreate(Player p, Session s, World world, Rect rect) {
        // Expiry and permission are checked at confirm time, not when the selection starts.
        if (s.adminCreateExpires < System.currentTimeMillis()
                || !p.hasPermission("claimora.admin.modify")) {
            s.adminCreate = false;
            messages.send(p, "admin-claim-expired");
            reset(p, s);
            return;
        }
        ClaimManager.Result result = claims.createAdmin(world, rect);
        // On failure the arm and the selection are kept, so the player can adjust and confirm
        // again.
        if (!result.ok() || result.claim() == null) {
            messages.send(p, "claim-failed", Messages.pc("reason", reason(result)));
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }
        Claim claim = result.claim();
        // Disarmed only after a successful creation.
        s.adminCreate = false;
        messages.send(p, "admin-claim-created",
                Messages.p("id", claim.id()),
                Messages.p("name", claim.name()),
                Messages.p("width", rect.width()), Messages.p("length", rect.length()));
        if (adminLog != null) {
            adminLog.record(p, "create", claim.id(), null,
                    null, describe(rect), "made admin claim #" + claim.id()
                            + " (" + describe(rect) + ")");
        }
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.2f);
        reset(p, s);
        // Unlike the paid path, the claim is known to be non-null here because of the check above.
        if (naming != null) naming.afterCreate(p, claim);
    }

    /** Arm free admin creation: the next confirm within the time limit makes
     *  the selection an admin claim. */
    public void armAdminCreate(Player p) {
        Session s = sessions.computeIfAbsent(p.getUniqueId(), k -> new Session());
        // reset() clears adminCreate, so the flag is set only after it.
        reset(p, s); // fresh selection
        s.adminCreate = true;
        // For example, arming at time T allows confirms up to T + 120000 ms, two minutes.
        s.adminCreateExpires = System.currentTimeMillis() + ADMIN_ARM_MS;
    }

    private boolean adminResizing(Session s) {
        // True whenever the claim being resized is the armed one, even if it was grabbed as an
        // ordinary manageable corner.
        return s.resizeId != NO_CLAIM && s.resizeId == s.adminResizeId;
    }

    private void confirmAdminResize(Player p, Session s, World world, Rect rect) {
        // Expiry was already checked when the corner was grabbed; here only the claim's existence
        // and the permission are rechecked.
        Claim claim = claims.byId(s.resizeId);
        if (claim == null || !p.hasPermission("claimora.admin.modify")) {
            messages.send(p, claim == null ? "selection-cancelled" : "no-permission");
            // Whichever check failed, the arm is dropped along with the selection.
            s.adminResizeId = NO_CLAIM;
            reset(p, s);
            return;
        }
        Rect old = claim.rect();
        // Admin resizes ignore the owner's balance entirely.
        ClaimManager.Result result = claims.resize(claim, world, rect, UNLIMITED);
        // Failure keeps both the arm and the selection for another attempt.
        if (!result.ok()) {
            messages.send(p, "claim-failed", Messages.pc("reason", reason(result)));
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1f);
            return;
        }
        s.adminResizeId = NO_CLAIM;
        String owner = ownerName(claim);
        messages.send(p, "admin-resized",
                Messages.p("id", claim.id()), Messages.p("name", claim.name()),
                Messages.p("owner", owner),
                Messages.p("width", rect.width()), Messages.p("length", rect.length()));
        if (adminLog != null) {
            // The affected owner is recorded, unlike the admin-claim resize log in confirm.
            adminLog.record(p, "resize", claim.id(), claim.owner(),
                    describe(old), describe(rect), "resized claim #" + claim.id()
                            + " '" + claim.name() + "' of " + owner + " from "
                            + describe(old) + " to " + describe(rect));
        }
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.4f);
        reset(p, s);
    }

    private static String describe(Rect r) {
        // For example, a 10 by 20 rectangle with minX -5 and minZ 3 gives "10x20 at -5,3".
        return r.width() + "x" + r.length() + " at " + r.minX() + "," + r.minZ();
    }

    public void setAdminLog(AdminLog log) { this.adminLog = log; }

    /**
     * Arm an admin resize: clears the current selection and arms
     * {@code claimId} for {@link #ADMIN_ARM_MS} so the next corner grab
     * can resize it for free.
     */
    public void armAdminResize(Player p, long claimId) {
        Session s = sessions.computeIfAbsent(p.getUniqueId(), k -> new Session());
        // The claim id is not checked here; tryStartResize disarms it if byId finds nothing.
        reset(p, s); // fresh selection
        s.adminResizeId = claimId;
        s.adminResizeExpires = System.currentTimeMillis() + ADMIN_ARM_MS;
    }

    private void stepBack(Player p, Session s) {
        // Left click walks back: SECOND to FIRST, FIRST to cancelled; at NONE it does nothing.
        switch (s.stage) {
            case SECOND -> {
                if (s.autoExpires != 0) { // auto selection: back = abort
                    messages.send(p, "selection-cancelled");
                    reset(p, s);
                    return;
                }
                // The anchor is kept and only the second corner is released; the cursor loop
                // supplies a new target on the next tick.
                s.stage = Stage.FIRST;
                s.hasTarget = false;
                messages.send(p, "selection-back");
                showPreview(p, s);
            }
            case FIRST -> {
                messages.send(p, "selection-cancelled");
                reset(p, s);
            }
            case NONE -> { }
        }
    }

    private void reset(Player p, Session s) {
        // An arm for a different claim survives, so a cancelled ordinary selection leaves an armed
        // admin resize usable.
        if (adminResizing(s)) s.adminResizeId = NO_CLAIM; // finishing an armed resize
        // Any reset disarms free admin creation; armAdminCreate sets the flag again after its own
        // reset.
        s.adminCreate = false;
        s.stage = Stage.NONE;
        s.hasTarget = false;
        s.resizeId = NO_CLAIM;
        s.subParentId = NO_CLAIM;
        s.autoExpires = 0;
        // Only the preview is hidden here; claim borders are redrawn by the next scan's refresh.
        visuals.hide(p, PREVIEW);
        s.dirty = true; // redraw claim borders the preview may have replaced
    }

    // ---- auto selection ----

    public void auto(Player p) {
        // The first call proposes a square claim around the player; a second call within the
        // window confirms it.
        Session s = sessions.computeIfAbsent(p.getUniqueId(), k -> new Session());
        long now = System.currentTimeMillis();

        // Second use within the window confirms the preview.
        if (s.autoExpires > now && s.stage == Stage.SECOND
                && p.getWorld().getUID().equals(s.selectionWorld)) {
            confirm(p, s);
            // A player not holding the wand has no scan to clean up an idle session, so it is
            // removed here.
            if (s.stage == Stage.NONE && !s.holding) sessions.remove(p.getUniqueId());
            return;
        }

        // The limit is checked before anything is built, so nothing is previewed at the limit.
        if (limitReached(p)) return;
        int size = settings.get().autoSize();
        Location loc = p.getLocation();
        // Centres a square of autoSize blocks on the player. For size 10 at block x 100, minX is
        // 95 and maxX is 104, covering 10 blocks; for size 9, x runs from 96 to 104.
        int minX = loc.getBlockX() - size / 2;
        int minZ = loc.getBlockZ() - size / 2;
        Rect rect = new Rect(minX, minZ, minX + size - 1, minZ + size - 1);

        // Validated against the real balance; auto selection never uses free admin creation.
        ClaimManager.Result check = claims.validate(p.getWorld(), rect,
                blocks.available(p.getUniqueId()));
        // The selection jumps straight to SECOND, even when invalid, so the preview can show why.
        s.stage = Stage.SECOND;
        s.resizeId = NO_CLAIM;
        s.subParentId = NO_CLAIM;
        s.selectionWorld = p.getWorld().getUID();
        s.x1 = rect.minX(); s.z1 = rect.minZ();
        s.x2 = rect.maxX(); s.z2 = rect.maxZ();
        s.autoExpires = now + AUTO_CONFIRM_MS;

        List<Segment> segs = previewSegments(p, s);
        // Without the wand in hand no scan keeps the preview up to date, so it is shown with a
        // timeout instead.
        if (s.holding) visuals.show(p, PREVIEW, segs);
        else visuals.showTemporarily(p, PREVIEW, segs, 600L);
        if (check.ok()) {
            messages.send(p, "auto-preview",
                    Messages.p("width", rect.width()), Messages.p("length", rect.length()),
                    Messages.p("cost", check.cost()));
        } else {
            // Show the reason but keep the (invalid) preview for a short while.
            messages.send(p, "claim-failed", Messages.pc("reason", reason(check)));
            // An invalid auto preview lingers only 3 s before tick resets it, instead of the full
            // confirm window.
            s.autoExpires = now + 3_000;
        }
    }

    // ---- preview rendering ----

    /**
     * Rebuild everything the player needs and re-send it: the selection
     * preview and the border of every claim near the player.
     */
    private void refresh(Player p, Session s) {
        // Cleared first; redraw requests that arrive later set it again for the next scan.
        s.dirty = false;
        Location loc = p.getLocation();
        s.shownWorld = p.getWorld().getUID();
        s.shownX = loc.getX();
        s.shownZ = loc.getZ();
        // Stored so movedFar can detect changes in follow height as well as position.
        s.shownFollowY = SegmentBuilder.followY(p, claims.minimumY(p.getWorld()));

        // Checked on refresh rather than per tick, so a selection left in another world lasts
        // until the next scan redraw.
        if (s.stage != Stage.NONE && !p.getWorld().getUID().equals(s.selectionWorld)) {
            s.stage = Stage.NONE; // walked into another world mid-selection: drop it
            s.hasTarget = false;
            s.resizeId = NO_CLAIM;
            s.subParentId = NO_CLAIM;
            s.autoExpires = 0;
        }
        showPreview(p, s);

        Settings cfg = settings.get();
        int r = cfg.viewRadius();
        int bx = loc.getBlockX(), bz = loc.getBlockZ();
        // Square of side 2r+1 centred on the player's block; claims intersecting it get borders.
        Rect area = new Rect(bx - r, bz - r, bx + r, bz + r);
        SegmentBuilder builder = SegmentBuilder.forViewer(p, r, cfg.beamThickness(),
                claims.minimumY(p.getWorld()));
        // Collects every claim key drawn this pass, so stale keys can be removed at the end.
        Set<String> shown = new HashSet<>();
        for (Claim c : claims.intersecting(p.getWorld().getUID(), area)) {
            String key = CLAIM_PREFIX + c.id();
            shown.add(key);
            // Hidden rather than skipped, so that a border drawn before the resize started is
            // removed.
            if (c.id() == s.resizeId) { // being resized: the preview replaces it
                visuals.hide(p, key);
                continue;
            }
            List<Segment> segs = new ArrayList<>();
            // Outer borders are coloured by the viewer's relation to the claim, via styleFor.
            builder.border(c.rect(), styleFor(p, c), segs);
            visuals.show(p, key, segs);
            // Subclaim borders are only shown to players who may build in or
            // manage the parent claim.
            if (!c.canBuild(p.getUniqueId()) && !mayManage(p, c)) continue;
            // Subclaim borders all use the one subclaim style, whatever the viewer's relation to
            // them.
            for (Claim sub : c.children()) {
                String subKey = CLAIM_PREFIX + sub.id();
                shown.add(subKey);
                if (sub.id() == s.resizeId) {
                    visuals.hide(p, subKey);
                    continue;
                }
                List<Segment> subSegs = new ArrayList<>();
                builder.border(sub.rect(), cfg.styleSubclaim(), subSegs);
                visuals.show(p, subKey, subSegs);
            }
        }
        // Drop segments for claims that have left the view window.
        visuals.hideMatching(p, k -> k.startsWith(CLAIM_PREFIX) && !shown.contains(k));
    }

    /** (Re)draw just the player's selection preview; clears it when inactive. */
    private void showPreview(Player p, Session s) {
        // A selection from another world is hidden but not cleared here; refresh drops it on the
        // next redraw.
        if (s.stage == Stage.NONE || !p.getWorld().getUID().equals(s.selectionWorld)) {
            visuals.hide(p, PREVIEW);
            return;
        }
        // While resizing, the claim's own current border is replaced by the
        // preview so they don't flicker against each other.
        if (s.resizeId != NO_CLAIM) visuals.hide(p, CLAIM_PREFIX + s.resizeId);
        // The border is rebuilt from scratch on every call, using the current stage and target.
        visuals.show(p, PREVIEW, previewSegments(p, s));
    }

    private List<Segment> previewSegments(Player p, Session s) {
        Settings cfg = settings.get();
        // The view range includes the wand reach so a far dragged corner stays visible.
        SegmentBuilder builder = SegmentBuilder.forViewer(p,
                cfg.viewRadius() + cfg.wandReach(), cfg.beamThickness(),
                claims.minimumY(p.getWorld()));
        List<Segment> segs = new ArrayList<>();
        Rect rect = currentRect(s);
        if (rect == null) { // only the first corner is known so far
            builder.marker(s.x1, s.z1, cfg.stylePreviewValid(), segs);
        } else {
            // Validity is recomputed through check on every draw, so a preview turns invalid as
            // soon as claims or the balance change.
            boolean valid = check(p, s, rect).ok();
            builder.border(rect, valid ? cfg.stylePreviewValid() : cfg.stylePreviewInvalid(), segs);
        }
        return segs;
    }

    /** The rectangle the selection would enclose right now, if a corner is placed. */
    private @Nullable Rect currentRect(Session s) {
        return switch (s.stage) {
            case NONE -> null;
            // At FIRST, the rectangle runs from the anchor to the cursor target, or does not exist
            // yet.
            case FIRST -> s.hasTarget ? Rect.of(s.x1, s.z1, s.targetX, s.targetZ) : null;
            case SECOND -> Rect.of(s.x1, s.z1, s.x2, s.z2);
        };
    }

    /** Validates the candidate rect in the selection's context: a resize, a
     *  subclaim inside its parent, or a new claim; free selections get an
     *  unlimited balance. */
    private ClaimManager.Result check(Player p, Session s, Rect rect) {
        // Free selections validate against UNLIMITED, so block cost never makes them invalid.
        long available = free(s) ? UNLIMITED : blocks.available(p.getUniqueId());
        if (s.resizeId != NO_CLAIM) {
            Claim claim = claims.byId(s.resizeId);
            // If the resized claim is gone, validation falls through to the subclaim or new-claim
            // rules.
            if (claim != null) return claims.validateResize(claim, p.getWorld(), rect, available);
        }
        if (s.subParentId != NO_CLAIM) {
            Claim parent = claims.byId(s.subParentId);
            // Subclaims are validated without a balance, matching createSubclaim in confirm.
            if (parent != null) return claims.validateSubclaim(parent, rect, null);
        }
        // The default is a new outer claim, checked against the world and the balance.
        return claims.validate(p.getWorld(), rect, available);
    }

    /** Border color for a claim relative to the viewer. */
    private Style styleFor(Player p, Claim c) {
        Settings cfg = settings.get();
        // Admin claims take the admin style first, whether or not the viewer may build there.
        if (c.isAdminClaim()) return cfg.styleAdmin();
        return c.canBuild(p.getUniqueId()) ? cfg.styleOwn() : cfg.styleOther();
    }

    // ---- follow tracking ----

    private boolean movedFar(Player p, Session s) {
        // Changing world always counts as moving far, since stored coordinates from another world
        // mean nothing here.
        if (!p.getWorld().getUID().equals(s.shownWorld)) return true;
        Location l = p.getLocation();
        double dx = l.getX() - s.shownX, dz = l.getZ() - s.shownZ;
        // Squared distances avoid a square root. Moving 12 east and 11 north gives 144 + 121 =
        // 265, over 16 squared (256), so the borders are rebuilt.
        if (dx * dx + dz * dz > RECULL_DISTANCE * RECULL_DISTANCE) return true;
        // Also redraw when the follow height appears or disappears, or changes
        // by 2 or more blocks.
        int follow = SegmentBuilder.followY(p, claims.minimumY(p.getWorld()));
        // A follow height that appears or disappears forces a redraw even without movement.
        if ((follow == Integer.MIN_VALUE) != (s.shownFollowY == Integer.MIN_VALUE)) return true;
        // For example, shown at 70: a follow height of 71 keeps the border, 72 redraws it.
        return follow != Integer.MIN_VALUE
                && Math.abs(follow - s.shownFollowY) >= 2;
    }

    // ---- feedback ----

    /**
     * Live action-bar readout. Skipped while a teleport warmup owns the
     * action bar so its countdown isn't overwritten.
     */
    private void actionBar(Player p, Session s) {
        // Applies to every caller, including the per-tick cursor loop and click feedback.
        if (teleport != null && teleport.isWarmingUp(p.getUniqueId())) return;
        long available = blocks.available(p.getUniqueId());
        Rect rect = currentRect(s);
        if (s.stage == Stage.NONE) {
            // The idle bar differs while free admin creation is armed.
            messages.actionBar(p, s.adminCreate ? "bar-admin-claim-idle" : "bar-idle",
                    Messages.p("available", available));
            return;
        }
        if (rect == null) {
            // At FIRST without a target, there is no size or cost to report yet.
            messages.actionBar(p, "bar-first");
            return;
        }
        ClaimManager.Result check = check(p, s, rect);
        boolean resizing = s.resizeId != NO_CLAIM;
        if (s.subParentId != NO_CLAIM) { // no block economy for subclaims
            if (!check.ok()) {
                messages.actionBar(p, s.stage == Stage.FIRST
                                ? "bar-preview-invalid" : "bar-confirm-invalid",
                        Messages.p("width", rect.width()), Messages.p("length", rect.length()),
                        Messages.p("cost", 0), Messages.pc("reason", reason(check)));
                return;
            }
            messages.actionBar(p, s.stage == Stage.FIRST ? "bar-sub-preview" : "bar-sub-confirm",
                    Messages.p("width", rect.width()), Messages.p("length", rect.length()));
            return;
        }
        if (s.stage == Stage.FIRST) {
            if (!check.ok()) {
                // When invalid, the cost shown is the rectangle's area, not a cost from
                // validation.
                messages.actionBar(p, resizing ? "bar-resize-preview-invalid" : "bar-preview-invalid",
                        Messages.p("width", rect.width()), Messages.p("length", rect.length()),
                        Messages.p("cost", rect.area()), Messages.pc("reason", reason(check)));
            } else if (resizing && free(s)) {
                messages.actionBar(p, "bar-admin-resize-preview",
                        Messages.p("width", rect.width()), Messages.p("length", rect.length()));
            } else if (free(s)) {
                messages.actionBar(p, "bar-admin-claim-preview",
                        Messages.p("width", rect.width()), Messages.p("length", rect.length()));
            } else if (resizing) {
                messages.actionBar(p, "bar-resize-preview",
                        Messages.p("width", rect.width()), Messages.p("length", rect.length()),
                        Messages.pc("change", change(check.cost())),
                        Messages.p("left", available - check.cost()));
            } else {
                messages.actionBar(p, "bar-preview", Messages.p("width", rect.width()),
                        Messages.p("length", rect.length()), Messages.p("cost", check.cost()),
                        Messages.p("left", available - check.cost()));
            }
        } else if (!check.ok()) {
            messages.actionBar(p, "bar-confirm-invalid",
                    Messages.pc("reason", reason(check)));
        } else if (free(s)) {
            messages.actionBar(p, "bar-admin-confirm",
                    Messages.p("width", rect.width()), Messages.p("length", rect.length()));
        } else if (resizing) {
            messages.actionBar(p, "bar-resize-confirm",
                    Messages.p("width", rect.width()), Messages.p("length", rect.length()),
                    Messages.pc("change", change(check.cost())));
        } else {
            // Paid new claims show the cost but not the balance left.
            messages.actionBar(p, "bar-confirm", Messages.p("width", rect.width()),
                    Messages.p("length", rect.length()), Messages.p("cost", check.cost()));
        }
    }

    /** Net-change component: a cost, a refund, or no change. */
    private Component change(long delta) {
        // Refunds are shown as positive amounts: a delta of -40 displays 40.
        if (delta > 0) return messages.get("change-cost", Messages.p("amount", delta));
        if (delta < 0) return messages.get("change-refund", Messages.p("amount", -delta));
        return messages.get("change-none");
    }

    private Component reason(ClaimManager.Result r) {
        Settings cfg = settings.get();
        // The switch expression must cover every status constant, so a new status added to Result
        // will not compile until it is handled here.
        return switch (r.status()) {
            case TOO_SMALL -> messages.get("reason-too-small",
                    Messages.p("min-width", cfg.minWidth()), Messages.p("min-area", cfg.minArea()));
            case TOO_BIG -> messages.get("reason-too-big", Messages.p("max-width", cfg.maxWidth()));
            case NOT_ENOUGH_BLOCKS -> messages.get("reason-cost",
                    Messages.p("cost", r.cost()), Messages.p("available", r.available()));
            case OVERLAP -> messages.get("reason-overlap");
            case WORLD_DISABLED -> messages.get("reason-world");
            case OUTSIDE_PARENT -> messages.get("reason-outside-parent");
            case CUTS_SUBCLAIM -> messages.get("reason-cuts-subclaim");
            case REGION_PROTECTED -> messages.get("reason-region");
            case CANCELLED -> messages.get("reason-cancelled");
            case OK -> Component.empty();
        };
    }

    // ---- lifecycle hooks ----

    public boolean isHolding(Player p) {
        Session s = sessions.get(p.getUniqueId());
        // False for players without a session, including those whose session was removed while
        // idle.
        return s != null && s.holding;
    }

    /** The wand left the hand this tick, ahead of the 5-tick scan — hide the borders. */
    public void releasedNow(Player p) {
        Session s = sessions.get(p.getUniqueId());
        // Without a session there is nothing on screen to hide.
        if (s == null) return;
        // With holding already false, the next scan sees no pick-up or put-away and only removes
        // the session if it is idle.
        s.holding = false;
        visuals.hideMatching(p, k -> k.equals(PREVIEW) || k.startsWith(CLAIM_PREFIX));
    }

    public void markDirty(UUID player) {
        Session s = sessions.get(player);
        // Players without a session are ignored; their borders are built from scratch when one is
        // created.
        if (s != null) s.dirty = true;
    }

    public void forget(UUID player) {
        // Drops the session without hiding any visuals.
        sessions.remove(player);
    }

    public void sweep(Set<UUID> online) {
        // Removes the sessions of every player not in the given set.
        sessions.keySet().retainAll(online);
    }

    /** Number of active wand sessions. */
    public int sessionCount() {
        // Counts every stored session, including ones kept only for an open selection while the
        // wand is away.
        return sessions.size();
    }

    @Override
    public void onClaimsChanged(UUID worldId) {
        // Mark every session whose player is in that world dirty so the next
        // scan redraws its borders.
        for (var e : sessions.entrySet()) {
            // Offline players' sessions are skipped, because Bukkit.getPlayer returns null for
            // them.
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null && p.getWorld().getUID().equals(worldId)) e.getValue().dirty = true;
        }
    }

    public String ownerName(Claim c) {
        // A claim with no owner is an admin claim and shows the configured admin label.
        if (c.owner() == null) return messages.raw("admin-owner-name");
        OfflinePlayer op = Bukkit.getOfflinePlayer(c.owner());
        String name = op.getName();
        // getName can return null for a player the server has never seen, so the configured
        // unknown label is used instead.
        return name != null ? name : messages.raw("unknown-name");
    }
}
