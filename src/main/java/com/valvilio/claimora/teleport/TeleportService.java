/*
 * Teleports players to claims they own or are trusted on, and moves them out of other players'
 * claims. A typed name is resolved through browsable and match. Then start checks access, the
 * cooldown and a cancellable ClaimTeleportEvent, and either lands at once or records a Warmup. An
 * external caller drives tick, which cancels a warmup on block movement or a world change;
 * onDamage cancels it on damage. At expiry finish calls land for a claim or escape for the TRAPPED
 * sentinel; both load a chunk asynchronously, scan for a standable column, teleport asynchronously
 * and record the cooldown on the main thread. forget and sweep prune the per-player maps.
 */
package com.valvilio.claimora.teleport;

import com.valvilio.claimora.api.ClaimTeleportEvent;
import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.menu.MenuService;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

import static com.valvilio.claimora.config.Messages.p;

/**
 * Teleporting to claims.
 *
 * <ul>
 *   <li>{@link #request} starts an animated warmup (moving to another block or
 *       taking damage cancels it); on success it lands on a <em>safe</em> spot — the
 *       claim's stored {@link Claim.Home}, or the centre column with a bounded search
 *       for solid ground, never lava or in a wall.</li>
 *   <li>Targets come from {@link #browsable} — your claims plus, when configured,
 *       claims you are trusted on — so a trusted player can warp there like the
 *       owner (cooldown included).</li>
 * </ul>
 */
public final class TeleportService implements Listener {

    /**
     * Used only by renderBar, to parse the configured bar format and the built bar string into
     * components.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Rings scanned by search around the landing column; radius 5 covers at most an 11×11 square
     * (121 columns), further limited to columns inside the claim.
     */
    private static final int SEARCH_RADIUS = 5;
    /**
     * Rejected both as ground and as feet or head space. Solid ones such as MAGMA_BLOCK and CACTUS
     * would pass the ground check and non-solid ones such as FIRE or COBWEB would pass free, so
     * both kinds must be listed here.
     */
    private static final Set<Material> DANGEROUS = Set.of(
            Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.MAGMA_BLOCK,
            Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.CACTUS,
            Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW, Material.COBWEB,
            Material.WITHER_ROSE);

    /** An in-progress warmup; {@code claimId} {@link #TRAPPED} means "escape". */
    private static final class Warmup {
        /**
         * The claim to land on at expiry, or TRAPPED, which makes finish run the escape route
         * instead.
         */
        final long claimId;
        final String claimName;
        /**
         * Epoch-ms bounds; renderBar turns them into progress and tick compares endMs with the
         * clock.
         */
        final long startMs;
        final long endMs;
        /**
         * World and block coordinates at the start; tick cancels as soon as any of them differs.
         */
        final UUID worldId;
        final int bx, by, bz;
        /**
         * The last whole-second countdown value for which the tick sound played, so the sound
         * fires once per second and not on every redraw.
         */
        int lastSecond;

        Warmup(long claimId, String claimName, long startMs, long endMs,
               UUID worldId, int bx, int by, int bz) {
            this.claimId = claimId;
            this.claimName = claimName;
            this.startMs = startMs;
            this.endMs = endMs;
            this.worldId = worldId;
            this.bx = bx;
            this.by = by;
            this.bz = bz;
            // MAX_VALUE makes the first renderBar call always see a smaller second count, so the
            // first tick sound plays immediately.
            this.lastSecond = Integer.MAX_VALUE;
        }
    }

    /**
     * Optional entry into the GUI layer, wired by the plugin once menus exist.
     * Bare {@code /claim tp} opens the home menu ({@link TeleportService#openHome});
     * a single match the player can't warp to opens that claim's menu
     * ({@link #openSharedClaim}) instead.
     */
    public interface ClaimMenusHook {

        /** Opens the main claim menu ({@code /claim tp} with no name). */
        void openMain(Player player);

        /** Opens another player's claim menu. */
        void openSharedClaim(Player player, long claimId);

        /**
         * Paged picker for many candidates. Default: not handled (the caller's
         * flat menu from {@link TeleportService#openPickList} is used).
         *
         * @return whether the hook showed its own picker
         */
        default boolean tryOpenPickPage(Player player, List<Claim> matches) {
            // Returning false makes openPickList fall through to its own flat MenuService list.
            return false;
        }
    }

    private final Plugin plugin;
    private final ClaimManager claims;
    private final Messages messages;
    /**
     * Every check calls get() again, so a different Settings returned later takes effect on the
     * next check or redraw, even mid-warmup.
     */
    private final Supplier<Settings> settings;
    private final MenuService menus;

    /** Player → in-progress warmup. */
    private final Map<UUID, Warmup> warmups = new HashMap<>();
    /**
     * Epoch ms until which start refuses this player; written only after a completed land that
     * applied player rules.
     */
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();
    /**
     * Shared by all warmups and advanced only while some exist. If it wraps past MAX_VALUE, odd
     * negatives give -1 and even ones 0 under %, so redraws still alternate.
     */
    private int frame;
    /**
     * Null until setMenus runs; every use checks for null and falls back.
     */
    private ClaimMenusHook menusHook;

    public TeleportService(Plugin plugin, ClaimManager claims, Messages messages,
                           MenuService menus, Supplier<Settings> settings) {
        this.plugin = plugin;
        this.menus = menus;
        this.claims = claims;
        this.messages = messages;
        this.settings = settings;
    }

    // --- starting a teleport -----------------------------------------------

    /**
     * {@code /claim tp [name]}: bare opens the home menu ({@link #openHome});
     * otherwise resolves against {@link #browsable targets} and either starts the
     * warmup directly — a unique warpable match, where your own claims outrank
     * shared ones and exact names outrank prefixes — leads to the claim's
     * <em>subclaims</em> via {@code name/sub}, or lists the rest. A single match
     * you can't warp to opens its claim menu instead
     * ({@link ClaimMenusHook#openSharedClaim}).
     */
    public void request(Player player, @Nullable String name) {
        // Checked before anything else, so even the bare home menu is refused while teleports are
        // off.
        if (!enabled()) {
            messages.send(player, "tp-disabled");
            return;
        }
        UUID id = player.getUniqueId();
        // A missing or blank name does no lookup at all and only opens the home menu.
        if (name == null || name.isBlank()) {
            openHome(player);
            return;
        }
        // Root-locale lower-casing keeps matching case-insensitive regardless of the server's
        // default locale.
        String q = name.strip().toLowerCase(Locale.ROOT);
        String subQuery = null;
        // Only the first slash splits: "Farm / Barn" gives q "farm" and subQuery "barn", "a/b/c"
        // gives subQuery "b/c", and "farm/" gives an empty subQuery that prefix-matches every
        // subclaim.
        int slash = q.indexOf('/');
        if (slash >= 0) {
            subQuery = q.substring(slash + 1).strip();
            q = q.substring(0, slash).strip();
        }
        // match returns a single priority bucket, so mains holds only the best class of match for
        // q.
        List<Claim> mains = match(id, browsable(id), q);
        if (mains.isEmpty()) {
            // Echoes what the player typed, with its original case, not the lower-cased query.
            messages.send(player, "tp-not-found", p("name", name.strip()));
            return;
        }
        if (subQuery == null) {
            // browsable can list roots surfaced only by trust on one of their subclaims, which
            // mayTeleport may still refuse, so they are filtered out here.
            List<Claim> reachable = mains.stream().filter(c -> mayTeleport(id, c)).toList();
            // Exactly one warpable claim starts at once even when unwarpable namesakes were also
            // matched.
            if (reachable.size() == 1) {
                start(player, reachable.getFirst());
            } else if (reachable.isEmpty()) {
                // Nothing warpable: a single match opens its claim menu; a name
                // collision lands on the picker instead.
                if (mains.size() == 1 && menusHook != null) {
                    menusHook.openSharedClaim(player, mains.getFirst().id());
                } else {
                    openPickList(player, mains);
                }
            } else {
                // With several warpable matches only those are listed, so unwarpable namesakes
                // stay hidden.
                openPickList(player, reachable);
            }
            return;
        }
        // "name/sub" — the subclaim's spot, when the typed name picked ONE
        // main (a multi-match lists mains first).
        if (mains.size() > 1) {
            openPickList(player, mains);
            return;
        }
        // Only the single main's direct children are searched, by prefix; no exact-beats-prefix
        // rule applies here, so "barn" with subclaims "barn" and "barn2" opens a list.
        List<Claim> subs = new ArrayList<>();
        for (Claim sub : mains.getFirst().children()) {
            if (mayTeleport(id, sub) && sub.name().toLowerCase(Locale.ROOT).startsWith(subQuery)) {
                subs.add(sub);
            }
        }
        if (subs.isEmpty()) {
            // A missing subclaim is reported with the full typed text, slash included.
            messages.send(player, "tp-not-found", p("name", name.strip()));
        } else if (subs.size() == 1) {
            start(player, subs.getFirst());
        } else {
            openPickList(player, subs);
        }
    }

    /** Claims offered to the caller: their own, plus others when policy allows. */
    public List<Claim> browsable(UUID player) {
        // Own claims come first in a new list, so the additions below never change the manager's
        // collection.
        List<Claim> out = new ArrayList<>(claims.claimsOf(player));
        // With the option off, only the player's own claims are offered.
        if (settings.get().trustedCanTeleport()) {
            // Shared root claims that list the player as a teleport target.
            for (Claim c : claims.teleportTargets(player, true)) {
                // Owned claims are skipped here so they don't appear twice.
                if (!c.isOwner(player)) {
                    out.add(c);
                }
            }
            // Trust on a subclaim surfaces its root claim; already-listed roots
            // are skipped.
            for (Claim c : claims.subclaimsTrusting(player)) {
                Claim main = claims.mainOf(c);
                // out.contains is a linear scan over the list built so far, so this loop is
                // quadratic in the number of listed claims.
                if (main != null && !main.isOwner(player) && !out.contains(main)) {
                    out.add(main);
                }
            }
        }
        // Order is own claims, then shared roots, then roots surfaced through subclaim trust;
        // match's buckets keep this order inside each bucket.
        return out;
    }

    /**
     * One best bucket per query: own-exact › own-prefix › shared-exact ›
     * shared-prefix — your claims beat a co-owned namesake, and a typed exact
     * name beats colliding prefixes.
     */
    private static List<Claim> match(UUID player, List<Claim> targets, String q) {
        // Each target goes into at most one bucket; the first non-empty bucket, in the order
        // below, is returned whole.
        List<Claim> ownExact = new ArrayList<>();
        List<Claim> ownPrefix = new ArrayList<>();
        List<Claim> sharedExact = new ArrayList<>();
        List<Claim> sharedPrefix = new ArrayList<>();
        for (Claim c : targets) {
            String name = c.name().toLowerCase(Locale.ROOT);
            boolean own = c.isOwner(player);
            // The exact test runs first, so an exact name never also lands in a prefix bucket. An
            // empty q, as from "/barn", prefix-matches every target.
            if (name.equals(q)) {
                (own ? ownExact : sharedExact).add(c);
            } else if (name.startsWith(q)) {
                (own ? ownPrefix : sharedPrefix).add(c);
            }
        }
        // Ownership outranks exactness: owning "base2" while a shared "base" exists makes the
        // query "base" return [base2].
        if (!ownExact.isEmpty()) {
            return ownExact;
        }
        if (!ownPrefix.isEmpty()) {
            return ownPrefix;
        }
        if (!sharedExact.isEmpty()) {
            return sharedExact;
        }
        // Can be empty, which request reports as not found.
        return sharedPrefix;
    }

    /**
     * Warpable entries as {@code /claim tp} arguments: {@code name} plus
     * {@code main/sub} for subclaims — for tab completion.
     */
    public List<String> names(UUID player) {
        // Root names are added only when warpable, but children are always checked on their own,
        // so a subclaim of an unwarpable root can still complete as "main/sub".
        List<String> out = new ArrayList<>();
        for (Claim c : browsable(player)) {
            if (mayTeleport(player, c)) {
                out.add(c.name());
            }
            for (Claim sub : c.children()) {
                if (mayTeleport(player, sub)) {
                    // Uses stored names with their original case; request lower-cases whatever is
                    // typed back, so the case doesn't matter.
                    out.add(c.name() + "/" + sub.name());
                }
            }
        }
        return out;
    }

    /** Whether {@code player} may teleport to {@code claim} (owners always may). */
    public boolean mayTeleport(UUID player, Claim claim) {
        // The owner check comes first, so owners pass even when trustedCanTeleport is off.
        if (claim.isOwner(player)) {
            return true;
        }
        // The required level comes from settings and is checked by Claim.has, so changing
        // teleportMinTrust changes who passes without any stored state.
        return settings.get().trustedCanTeleport()
                && claim.has(player, settings.get().teleportMinTrust());
    }

    public boolean enabled() {
        // Checked by request, start and setHome; trapped and adminTeleport don't consult it.
        return settings.get().teleportEnabled();
    }

    /** Called by the plugin once the GUI layer exists. */
    public void setMenus(ClaimMenusHook hook) {
        // Replaces any earlier hook; passing null returns every menu path to its fallback.
        this.menusHook = hook;
    }

    /**
     * Bare {@code /claim tp}: open the home/teleport menu. Without menus nothing
     * opens.
     */
    public void openHome(Player player) {
        // With no hook this does nothing and sends no message.
        if (menusHook != null) {
            menusHook.openMain(player);
        }
    }

    /**
     * The flat fallback picker for a name that matched several claims. Own
     * claims pick freely; shared mains you can't warp to open their claim menu
     * instead of warping.
     */
    public void openPickList(Player player, List<Claim> options) {
        openPickList(player, options, 0);
    }

    /** The flat picker at the given page. */
    private void openPickList(Player player, List<Claim> options, int page) {
        // A hook that returns true owns the display entirely, and the flat list below is never
        // built.
        if (menusHook != null && menusHook.tryOpenPickPage(player, options)) {
            return; // the hook's paged picker
        }
        UUID id = player.getUniqueId();
        List<MenuService.Button> items = new ArrayList<>();
        for (Claim c : options) {
            // Only the id is captured, so a click re-fetches the claim and sees its state at click
            // time, not at render time.
            final long claimId = c.id();
            // Subclaims show as "main/sub"; shared claims add their owner.
            Claim main = claims.mainOf(c);
            // A subclaim whose main no longer resolves is labelled by its own name alone.
            String label = c.isSubclaim() && main != null
                    ? main.name() + "/" + c.name()
                    : c.name();
            Component buttonLabel = c.isOwner(id)
                    ? messages.get("tp-list-own", p("name", label))
                    : messages.get("tp-list-shared",
                            p("name", label), p("owner", ownerName(c)));
            // A click opens the claim menu only for an existing root the clicker can't warp to
            // while a hook exists. Every other case, including a vanished claim or a subclaim,
            // goes to startById, whose checks report "tp-gone".
            items.add(new MenuService.Button(buttonLabel, pl -> {
                Claim picked = claims.byId(claimId);
                if (picked == null || picked.isSubclaim()
                        || mayTeleport(pl.getUniqueId(), picked)
                        || menusHook == null) {
                    startById(pl, claimId);
                } else {
                    // A MAIN you can't warp to (access may have changed since
                    // the list rendered): the click opens its menu.
                    menusHook.openSharedClaim(pl, claimId);
                }
            }));
        }
        // The paging callback calls openPickList again with the same options and the new page, so
        // labels and owner names are rebuilt from current data.
        menus.showPaged(player, messages.get("tp-pick-title"),
                List.of(messages.get("tp-pick-body")), items, page,
                (pl, pg) -> openPickList(pl, options, pg), List.of());
    }

    /** Pick-list click: the claim may have been unclaimed meanwhile — reported
     *  as gone. */
    public void startById(Player player, long claimId) {
        // Claims are looked up by id because the list may be stale by the time of the click.
        Claim claim = claims.byId(claimId);
        if (claim == null) {
            messages.send(player, "tp-gone");
            return;
        }
        start(player, claim);
    }

    private void start(Player player, Claim claim) {
        // Repeated here because menu clicks reach start without going through request.
        if (!enabled()) {
            messages.send(player, "tp-disabled");
            return;
        }
        UUID id = player.getUniqueId();
        // Access is checked again because trust may have changed since the list or menu was shown.
        if (!mayTeleport(id, claim)) {
            // Access revoked since the menu opened — reported as gone.
            messages.send(player, "tp-gone");
            return;
        }
        long now = System.currentTimeMillis();
        Long until = cooldownUntil.get(id);
        // Holders of the bypass permission skip the check, but land still records a cooldown for
        // them.
        if (until != null && until > now && !player.hasPermission("claimora.teleport.nocooldown")) {
            messages.send(player, "tp-cooldown",
                    p("seconds", (until - now + 999L) / 1000L));
            return;
        }
        // Fired after the access and cooldown checks, so listeners see only attempts that would
        // otherwise go ahead; a cancelled event gets no message from here.
        ClaimTeleportEvent event = new ClaimTeleportEvent(player, claim);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        Settings cfg = settings.get();
        // A zero or negative warmup lands through finish at once, the same path an expired warmup
        // takes.
        if (cfg.teleportWarmupMs() <= 0L) {
            finish(id, claim.id());
            return;
        }
        Location l = player.getLocation();
        // put replaces any warmup already running for this player, including an escape, so the new
        // target and timer win.
        warmups.put(id, new Warmup(claim.id(), claim.name(), now,
                now + cfg.teleportWarmupMs(), player.getWorld().getUID(),
                l.getBlockX(), l.getBlockY(), l.getBlockZ()));
        // Drawn immediately so the bar and first tick sound appear without waiting for the next
        // tick.
        renderBar(player, warmups.get(id), now);
    }

    // --- warmup ticking ------------------------------------------------------

    /** Advances all warmups; the bar is redrawn every other call. */
    public void tick() {
        // Returning early keeps frame still while no one is warming up.
        if (warmups.isEmpty()) {
            return;
        }
        frame++;
        long now = System.currentTimeMillis();
        // An explicit iterator allows removal mid-loop; finish runs only after it.remove(), and
        // neither land nor escape touches warmups.
        var it = warmups.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Warmup w = e.getValue();
            Player player = Bukkit.getPlayer(e.getKey());
            // A missing player is dropped with no message, and no cooldown is recorded.
            if (player == null) { // logged off — quiet, nobody to tell
                it.remove();
                continue;
            }
            Location l = player.getLocation();
            // Compares block coordinates: walking from x 10.9 to 11.0 cancels, while turning the
            // head or shifting within the block does not.
            if (!player.getWorld().getUID().equals(w.worldId)
                    || l.getBlockX() != w.bx || l.getBlockY() != w.by || l.getBlockZ() != w.bz) {
                it.remove(); // "stand still" is strict — block-level
                cancelled(player, "tp-cancel-moved");
                continue;
            }
            // Movement is checked before expiry, so the player must still be standing still on the
            // final tick.
            if (now >= w.endMs) {
                it.remove();
                finish(e.getKey(), w.claimId);
                continue;
            }
            // Drawn on even frames only; because frame is shared, all bars redraw on the same
            // calls, and the tick sound is detected only on those calls.
            if (frame % 2 == 0) {
                renderBar(player, w, now);
            }
        }
    }

    private void renderBar(Player player, Warmup w, long now) {
        Settings cfg = settings.get();
        // Example: a 5,000 ms warmup 2,000 ms in gives 0.4, and with barLength 20 that is 8 filled
        // and 12 empty. The denominator is always positive because warmups are created only for
        // positive durations.
        double progress = Math.clamp((now - w.startMs) / (double) (w.endMs - w.startMs), 0.0, 1.0);
        int filled = (int) Math.round(progress * cfg.barLength());
        // Colour settings are joined as raw text and parsed by MM below, so they take effect as
        // MiniMessage tags.
        String bar = cfg.barFilledColor() + cfg.barFilledChar().repeat(filled)
                + cfg.barEmptyColor() + cfg.barEmptyChar().repeat(cfg.barLength() - filled);
        long remaining = Math.max(0L, w.endMs - now);
        // The claim name is inserted unparsed, so tags in it show as text. "time" has one decimal
        // (3,000 ms shows "3.0s") and "seconds" is rounded up the same way as the cooldown
        // message.
        player.sendActionBar(MM.deserialize(cfg.barFormat(),
                Placeholder.component("bar", MM.deserialize(bar)),
                Placeholder.unparsed("claim", w.claimName),
                Placeholder.unparsed("time", String.format(Locale.ROOT, "%.1fs", remaining / 1000.0)),
                Placeholder.unparsed("seconds", String.valueOf((remaining + 999L) / 1000L))));
        // 2,999 ms gives 3 and 2,000 ms gives 2, so the sound plays on entering each new whole
        // second. Zero is never shown because tick finishes expired warmups before drawing.
        int second = (int) ((remaining + 999L) / 1000L);
        if (second < w.lastSecond) {
            w.lastSecond = second;
            play(player, cfg.soundTeleportTick());
        }
    }

    /**
     * MONITOR with ignoreCancelled reacts only to damage that went through after other listeners
     * decided; remove returns null for players without a warmup, so they get no message.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && warmups.remove(player.getUniqueId()) != null) {
            cancelled(player, "tp-cancel-damage");
        }
    }

    private void cancelled(Player player, String reasonKey) {
        // The reason replaces the progress bar in the action bar slot.
        player.sendActionBar(messages.get(reasonKey));
        play(player, settings.get().soundTeleportCancel());
    }

    /** Whether a player is mid-warmup right now. */
    public boolean isWarmingUp(UUID player) {
        // True for escape warmups as well as claim teleports.
        return warmups.containsKey(player);
    }

    private void finish(UUID playerId, long claimId) {
        // TRAPPED warmups go to the escape route. Any other id lands with player rules on, which
        // re-checks trust and records the cooldown.
        if (claimId == TRAPPED) {
            escape(playerId);
            return;
        }
        land(playerId, claimId, true, false);
    }

    // --- trapped in claim ------------------------------------------------

    /** Escape-route cooldowns — independent of `/claim tp`'s. */
    private final Map<UUID, Long> trappedUntil = new HashMap<>();
    /**
     * Escape search rings; radius 64 can scan up to 129×129 = 16,641 columns, all limited to
     * loaded chunks.
     */
    private static final int TRAPPED_RADIUS = 64;
    /** {@link #warmups} sentinel: the escape warmup shares the bar/cancel rules. */
    private static final long TRAPPED = -2L;

    /**
     * The escape route out of someone else's claim. Refuses where you have
     * build trust (pointless), then warms up like any teleport — via the same
     * {@link #warmups} machinery: bar, movement- and damage-cancel. Then lands
     * just outside the claim's edge: nearest free column outside every claim
     * within 64 blocks.
     */
    public void trapped(Player player) {
        UUID id = player.getUniqueId();
        // Trust is judged on the innermost claim at the player's spot, so build trust on a
        // subclaim refuses the escape there.
        Claim here = claims.innermostAt(player.getLocation());
        if (here == null) {
            messages.send(player, "trapped-not-in-claim");
            return;
        }
        if (here.has(id, TrustLevel.BUILD)) {
            messages.send(player, "trapped-can-build"); // own/trusted: you can build your way out
            return;
        }
        long now = System.currentTimeMillis();
        Long until = trappedUntil.get(id);
        if (until != null && until > now && !player.hasPermission("claimora.trapped.nocooldown")) {
            // Rounded up to whole minutes: 61 s left gives (61000+59999)/60000 = 2.
            messages.send(player, "trapped-cooldown", p("minutes", (until - now + 59_999L) / 60_000L));
            return;
        }
        Settings cfg = settings.get();
        // A zero or negative warmup escapes at once, with no start message and no bar.
        if (cfg.trappedWarmupMs() <= 0L) {
            escape(id);
            return;
        }
        Location l = player.getLocation();
        // TRAPPED as the claim id sends the expiry through finish to escape; the bar shows a
        // configured label in place of a claim name.
        warmups.put(id, new Warmup(TRAPPED, messages.raw("trapped-bar-name"),
                now, now + cfg.trappedWarmupMs(), player.getWorld().getUID(),
                l.getBlockX(), l.getBlockY(), l.getBlockZ()));
        // Seconds are truncated here: 2,500 ms shows as 2.
        messages.send(player, "trapped-start", p("seconds", cfg.trappedWarmupMs() / 1000L));
        renderBar(player, warmups.get(id), now);
    }

    /** Warmup expired: pick the nearest outside column, load its chunk
     *  asynchronously, move the player and start the cooldown. */
    private void escape(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return; // offline — nothing happened, nothing charged
        }
        Location l = player.getLocation();
        // Looked up again at expiry; the player may have left the claim during the warmup, and the
        // exit uses this claim's rect.
        Claim main = claims.claimAt(l);
        if (main == null) {
            messages.send(player, "trapped-free"); // no longer inside a claim
            return;
        }
        World world = player.getWorld();
        int[] exit = nearestOutside(main.rect(), l.getBlockX(), l.getBlockZ());
        float yaw = l.getYaw();
        // >> 4 maps a block to its chunk with floor semantics, so -1 falls in chunk -1, not 0.
        // Only the exit's chunk is loaded; searchOutside skips any other unloaded chunk.
        world.getChunkAtAsync(exit[0] >> 4, exit[1] >> 4).thenAccept(chunk -> {
            // The player is looked up again because they may have logged off while the chunk
            // loaded.
            Player p = Bukkit.getPlayer(playerId);
            if (p == null) {
                return;
            }
            Location spot = searchOutside(world, exit[0], exit[1], yaw);
            if (spot == null) {
                messages.send(p, "trapped-no-spot"); // no cooldown spent
                return;
            }
            p.teleportAsync(spot, PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(ok -> {
                // A refused teleport ends quietly, and no cooldown is recorded.
                if (!ok) {
                    return;
                }
                // teleportAsync may complete off the main thread — finish on it.
                Runnable done = () -> {
                    Player arrived = Bukkit.getPlayer(playerId);
                    if (arrived == null) {
                        return;
                    }
                    // The escape cooldown is recorded only after an actual arrival, on the main
                    // thread, so trappedUntil is written from that thread.
                    trappedUntil.put(playerId,
                            System.currentTimeMillis() + settings.get().trappedCooldownMs());
                    messages.send(arrived, "trapped-done");
                    play(arrived, settings.get().soundTeleportArrive());
                };
                if (Bukkit.isPrimaryThread()) {
                    done.run();
                } else {
                    Bukkit.getScheduler().runTask(plugin, done);
                }
            });
        });
    }

    /**
     * Moves {@code playerId} just outside {@code rect}'s nearest edge.
     *
     * <p>Cancels any in-flight warmup first. Targets the exit column on the
     * edge's outside, loads its chunk asynchronously, and scans with
     * {@link #searchOutside} for solid ground outside every claim. If none is
     * found, falls back to the player's respawn point, else the world spawn.
     *
     * @param forbidden where the fallback spot may not be; if the chosen
     *     fallback lies there, the player is not moved
     * @param arrived fired after the teleport succeeds, on the main thread
     */
    public void moveOutside(UUID playerId, Rect rect, Predicate<Location> forbidden,
                            Consumer<UUID> arrived) {
        // Checks no trust, permission or cooldown; the caller decides that the player must move.
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return;
        }
        // Dropped before any spot is known, so a pending warmup can't land the player elsewhere
        // after this move.
        warmups.remove(playerId); // drop any pending warmup
        Location l = player.getLocation();
        World world = player.getWorld();
        // The exit is measured from the player's current position against the given rect, not
        // against whichever claim is at that spot.
        int[] exit = nearestOutside(rect, l.getBlockX(), l.getBlockZ());
        float yaw = l.getYaw();
        world.getChunkAtAsync(exit[0] >> 4, exit[1] >> 4).thenAccept(chunk -> {
            Player p = Bukkit.getPlayer(playerId);
            if (p == null) {
                return;
            }
            Location spot = searchOutside(world, exit[0], exit[1], yaw);
            // Nothing free around the exit: the respawn point if allowed, else
            // the world spawn.
            if (spot == null) {
                // The player's respawn location is preferred when it exists and isn't forbidden;
                // otherwise the spawn of the player's current world is used.
                Location respawn = p.getRespawnLocation();
                spot = (respawn != null && !forbidden.test(respawn)) ? respawn
                        : world.getSpawnLocation();
                // The world spawn is forbidden too: no move.
                if (forbidden.test(spot)) {
                    return;
                }
            }
            p.teleportAsync(spot, PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(ok -> {
                if (ok) {
                    // arrived runs only after a successful teleport, always on the main thread.
                    Runnable done = () -> arrived.accept(playerId);
                    if (Bukkit.isPrimaryThread()) {
                        done.run();
                    } else {
                        Bukkit.getScheduler().runTask(plugin, done);
                    }
                }
            });
        });
    }

    /**
     * The column just beyond the rect edge nearest to ({@code x}, {@code z}).
     */
    static int[] nearestOutside(Rect r, int x, int z) {
        // Distances from the point to each edge. Ties resolve west, east, north, south, in that
        // order. Example: rect x 0..20, z 0..10, point (15, 3) gives 15, 5, 3 and 7, so north wins
        // and the exit is (15, -1).
        int west = x - r.minX(), east = r.maxX() - x;
        int north = z - r.minZ(), south = r.maxZ() - z;
        int min = Math.min(Math.min(west, east), Math.min(north, south));
        if (min == west) {
            // The exit is one past the bound, so the rect's min and max are treated as inclusive.
            return new int[]{r.minX() - 1, z};
        }
        if (min == east) {
            return new int[]{r.maxX() + 1, z};
        }
        if (min == north) {
            return new int[]{x, r.minZ() - 1};
        }
        return new int[]{x, r.maxZ() + 1};
    }

    /** Square spiral from the exit column for solid ground outside every claim,
     *  so the exit doesn't drop you into another claim. Columns in unloaded
     *  chunks are skipped. */
    @Nullable
    private Location searchOutside(World w, int cx, int cz, float yaw) {
        UUID worldId = w.getUID();
        for (int r = 0; r <= TRAPPED_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring at distance r is tested, since inner columns were tried on
                    // earlier rings. Within a ring, lower dx and then lower dz come first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = cx + dx;
                    int z = cz + dz;
                    // Columns inside any claim are skipped, so the exit never lands the player in
                    // another claim.
                    if (!w.isChunkLoaded(x >> 4, z >> 4)
                            || claims.claimAt(worldId, x, z) != null) {
                        continue;
                    }
                    int y = standY(w, x, z);
                    if (y != Integer.MIN_VALUE) {
                        // Centred in the block; keeps the player's yaw and levels the pitch.
                        return new Location(w, x + 0.5, y, z + 0.5, yaw, 0f);
                    }
                }
            }
        }
        return null;
    }

    /** Admin teleport: no warmup, no cooldown, no trust check. */
    public void adminTeleport(Player player, long claimId, boolean center) {
        // Drops any running warmup, then lands with player rules off, so no trust re-check and no
        // cooldown; center true ignores the stored home.
        warmups.remove(player.getUniqueId());
        land(player.getUniqueId(), claimId, false, center);
    }

    /**
     * Resolve everything at teleport time — the claim may have been unclaimed,
     * and the player may have logged out, during the warmup. Player and claim
     * are re-fetched by id after each asynchronous step.
     */
    private void land(UUID playerId, long claimId, boolean playerRules, boolean center) {
        Player player = Bukkit.getPlayer(playerId);
        // Both are resolved now because the player may have logged off, or the claim may have been
        // removed, during the warmup.
        Claim claim = claims.byId(claimId);
        if (player == null) {
            return; // logged off — nothing delivered, nothing charged
        }
        // With player rules off, only a missing claim stops the teleport.
        if (claim == null || (playerRules && !mayTeleport(playerId, claim))) {
            messages.send(player, "tp-gone");
            return;
        }
        // The claim's world may not be loaded, and then the player only gets a message.
        World world = Bukkit.getWorld(claim.worldId());
        if (world == null) {
            messages.send(player, "tp-no-world");
            return;
        }
        // Only chooses which chunk to load; safeSpot recomputes the target from the claim fetched
        // again after loading.
        int[] column = targetColumn(claim, center);
        // Captured here so the messages below use the name this landing started with.
        String claimName = claim.name(); // captured now for the messages below
        world.getChunkAtAsync(column[0] >> 4, column[1] >> 4).thenAccept(chunk -> {
            Player p = Bukkit.getPlayer(playerId);
            // Player and claim are fetched again after the asynchronous chunk load.
            Claim c = claims.byId(claimId);
            if (p == null || c == null) {
                return;
            }
            Location spot = safeSpot(world, c, center);
            if (spot == null) {
                // No charge: nothing was delivered.
                messages.send(p, "tp-unsafe", p("name", claimName));
                return;
            }
            p.teleportAsync(spot, PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(ok -> {
                if (!ok) {
                    return;
                }
                // The cooldown starts only on a completed warp. teleportAsync
                // may complete off the main thread — finish on it.
                Runnable done = () -> {
                    Player arrived = Bukkit.getPlayer(playerId);
                    if (arrived == null) {
                        return;
                    }
                    // Admin landings arrive without recording a cooldown.
                    if (playerRules) {
                        cooldownUntil.put(playerId,
                                System.currentTimeMillis() + settings.get().teleportCooldownMs());
                    }
                    messages.send(arrived, "tp-arrived", p("name", claimName));
                    play(arrived, settings.get().soundTeleportArrive());
                };
                if (Bukkit.isPrimaryThread()) {
                    done.run();
                } else {
                    Bukkit.getScheduler().runTask(plugin, done);
                }
            });
        });
    }

    /** The landing column: the stored home's block, else the centre column. */
    private static int[] targetColumn(Claim c, boolean center) {
        // Math.floor keeps negative coordinates correct: home x -3.2 gives block -4, where a plain
        // cast would give -3.
        Claim.Home h = center ? null : c.home();
        if (h != null) {
            return new int[]{(int) Math.floor(h.x()), (int) Math.floor(h.z())};
        }
        Rect r = c.rect();
        // Integer division truncates toward zero: x 0..9 gives 4, and x -10..-5 gives -15/2 = -7.
        return new int[]{(r.minX() + r.maxX()) / 2, (r.minZ() + r.maxZ()) / 2};
    }

    // --- landing safety ----------------------------------------------------

    /**
     * A standable spot for the target: a safe stored home exactly where set
     * (honoring its full position and facing), otherwise the nearest safe
     * column around the home, or around the centre when there is no home.
     * Null when no safe spot is found.
     */
    @Nullable
    private Location safeSpot(World w, Claim c, boolean center) {
        // When center is true the home is ignored and only the centre column is searched.
        Claim.Home h = center ? null : c.home();
        if (h != null) {
            int x = (int) Math.floor(h.x());
            int y = (int) Math.floor(h.y());
            int z = (int) Math.floor(h.z());
            // A safe home is used at its exact stored position and facing, fractions included.
            if (isSafe(w, x, y, z)) {
                return new Location(w, h.x(), h.y(), h.z(), h.yaw(), h.pitch());
            }
            // An unsafe home falls back to a column search that keeps the home's facing; standY
            // picks that column's Y, so the player may land at a different height from the home.
            return search(w, c, x, z, h.yaw(), h.pitch());
        }
        int[] col = targetColumn(c, true);
        // The centre search has no stored facing, so yaw and pitch are 0.
        return search(w, c, col[0], col[1], 0f, 0f);
    }

    /** Square spiral out from the starting column, bounded to the claim rect. */
    @Nullable
    private Location search(World w, Claim c, int cx, int cz, float yaw, float pitch) {
        // Ring 0 is the starting column itself, so it is always tried first.
        for (int r = 0; r <= SEARCH_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue; // ring only — inner columns were searched already
                    }
                    int x = cx + dx;
                    int z = cz + dz;
                    // Skip columns outside the claim and in unloaded chunks.
                    if (!c.contains(x, z) || !w.isChunkLoaded(x >> 4, z >> 4)) {
                        continue;
                    }
                    int y = standY(w, x, z);
                    if (y != Integer.MIN_VALUE) {
                        return new Location(w, x + 0.5, y, z + 0.5, yaw, pitch);
                    }
                }
            }
        }
        return null;
    }

    /** The feet-Y for a standable column, or {@code MIN_VALUE} when none. */
    private static int standY(World w, int x, int z) {
        if (w.getEnvironment() == World.Environment.NETHER) {
            // The nether has a roof — scan down for the first safe slot under
            // the ceiling (solid block with two free blocks above it).
            for (int y = Math.min(w.getMaxHeight() - 2, 120); y > w.getMinHeight() + 1; y--) {
                if (isSafe(w, x, y, z)) {
                    return y;
                }
            }
            return Integer.MIN_VALUE;
        }
        // Only the block above the motion-blocking surface, ignoring leaves, is tried; if that
        // single Y fails, the whole column is rejected.
        int y = w.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
        return isSafe(w, x, y, z) ? y : Integer.MIN_VALUE;
    }

    private static boolean isSafe(World w, int x, int y, int z) {
        // Keeps the ground block at or above the minimum height and the head block below the
        // maximum height.
        if (y <= w.getMinHeight() || y + 1 >= w.getMaxHeight()) {
            return false;
        }
        Material ground = w.getBlockAt(x, y - 1, z).getType();
        Material feet = w.getBlockAt(x, y, z).getType();
        Material head = w.getBlockAt(x, y + 1, z).getType();
        // Ground must be solid, so water or air below the feet fails too.
        return ground.isSolid() && !DANGEROUS.contains(ground)
                && free(feet) && free(head);
    }

    private static boolean free(Material m) {
        // Water is excluded here as well, so a player never lands with feet or head underwater.
        return !m.isSolid() && !DANGEROUS.contains(m) && m != Material.WATER;
    }

    // --- homes --------------------------------------------------------------

    /**
     * Sets the given claim's home to the player's current spot — only for the
     * owner, and only while standing inside that claim.
     */
    public void setHomeFor(Player player, Claim claim) {
        Location l = player.getLocation();
        // Only the owner may set it; trust of any level is not enough.
        if (!claim.isOwner(player.getUniqueId())) {
            messages.send(player, "not-owner");
            return;
        }
        // Checks only the world and the horizontal column, so any height inside the claim's
        // footprint is accepted.
        if (!player.getWorld().getUID().equals(claim.worldId()) || !claim.contains(l.getBlockX(), l.getBlockZ())) {
            messages.send(player, "tp-home-outside", p("name", claim.name()));
            return;
        }
        // Stores the exact fractional position and facing; safeSpot uses it unchanged as long as
        // it stays safe.
        claims.setHome(claim, new Claim.Home(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
        messages.send(player, "tp-home-set", p("name", claim.name()));
    }

    // --- sethome ------------------------------------------------------------

    /** {@code /claim sethome}: store the exact spot as the claim's arrival point. */
    public void setHome(Player player) {
        if (!enabled()) {
            messages.send(player, "tp-disabled");
            return;
        }
        // Uses the innermost claim, so standing in a subclaim sets that subclaim's home, and the
        // owner check below applies to it.
        Claim claim = claims.innermostAt(player.getLocation());
        if (claim == null) {
            messages.send(player, "not-in-claim");
            return;
        }
        if (!claim.isOwner(player.getUniqueId())) {
            messages.send(player, "not-owner");
            return;
        }
        Location l = player.getLocation();
        // No safety check happens here; safeSpot falls back to a search if the spot turns unsafe
        // later.
        claims.setHome(claim, new Claim.Home(l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
        messages.send(player, "tp-home-set", p("name", claim.name()));
    }

    // --- lifecycle ------------------------------------------------------------

    /** Player left: drop their warmup and teleport cooldown. */
    public void forget(UUID player) {
        // Escape cooldowns in trappedUntil are kept, so they still apply after the player rejoins.
        warmups.remove(player);
        cooldownUntil.remove(player);
    }

    /**
     * Prunes the per-player maps: warmups of players not in {@code online},
     * teleport cooldowns that are expired or belong to offline players, and
     * expired escape cooldowns.
     */
    public void sweep(Set<UUID> online) {
        long now = System.currentTimeMillis();
        // Warmups of offline players are dropped with no message.
        warmups.keySet().retainAll(online);
        cooldownUntil.entrySet().removeIf(e ->
                !online.contains(e.getKey()) || e.getValue() < now);
        // Escape cooldowns are pruned only when expired, whether the player is online or not.
        trappedUntil.values().removeIf(until -> until < now);
    }

    /** In-memory escape cooldown entries. */
    public int trappedCooldownCount() {
        // Counts entries still held, expired ones included until the next sweep.
        return trappedUntil.size();
    }

    /** In-progress warmups. */
    public int warmupCount() {
        return warmups.size();
    }

    /** Teleport cooldown entries. */
    public int cooldownCount() {
        return cooldownUntil.size();
    }

    /** Name of a claim's owner for menu labels. */
    private String ownerName(Claim c) {
        // A claim with no owner is labelled with the configured admin owner name.
        if (c.owner() == null) {
            return messages.raw("admin-owner-name"); // server-owned: the admin owner name
        }
        String n = Bukkit.getOfflinePlayer(c.owner()).getName();
        // getName can return null for a player the server has no record of, so the configured
        // unknown-name text is used instead.
        return n == null ? messages.raw("unknown-name") : n;
    }

    // --- sounds -------------------------------------------------------------

    private static void play(Player player, @Nullable Sound sound) {
        // A null sound skips playback, so each sound can be left out of the settings.
        if (sound != null) {
            // Sound.Emitter.self() makes the sound follow the player rather than stay at a fixed
            // spot.
            player.playSound(sound, Sound.Emitter.self());
        }
    }
}
