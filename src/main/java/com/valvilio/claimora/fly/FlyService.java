/*
 * Tracks timed flight sessions per player and drives them from a repeating tick(). toggle()
 * creates a Session and grants flight where the spot allows it. tick() books airborne time, grants
 * or withdraws flight as the player moves, and runs the grace countdown, while the event handlers
 * end sessions on PvP or death and cancel protected fall damage. Usage is stored per period
 * through ClaimBlockService, and commit() is the only path that adds flown time to that record;
 * usedToday() adds the open stretch on top. setOthers() must be called before the timer bar can
 * yield to the wand and teleport warm-ups; until then both are null and ignored.
 */
package com.valvilio.claimora.fly;

import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.FlySettings;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.ClaimOption;
import com.valvilio.claimora.model.PlayerData;
import com.valvilio.claimora.protect.ProtectionService;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.wand.WandService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongUnaryOperator;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Time-limited flight, allotted per permission tier and usable only inside
 * claims where the player is allowed to fly.
 *
 * <ul>
 *   <li>Flight is only withdrawn if it was granted here; flight the player
 *       already had is left alone ({@link #hasOwnFlight}).</li>
 *   <li>Leaving permitted land or running out of time while airborne starts a
 *       grace countdown; when flight is dropped mid-air, the following fall is
 *       protected for a limited time.</li>
 *   <li>Death ends the session without fall protection; PvP ends it with fall
 *       protection and locks flying for a cooldown.</li>
 * </ul>
 */
public final class FlyService implements Listener {

    /** How long fall protection stays armed after flight is dropped. */
    private static final long FALL_PROTECTION_MS = 30_000;

    /**
     * Looks up the claim and sub-claim at a location for allowedAt().
     */
    private final ClaimManager claims;
    /**
     * Holds the cached PlayerData whose flyUsed/flyPeriod pair is the stored usage; every write
     * here goes through update().
     */
    private final ClaimBlockService blocks;
    private final Messages messages;
    /**
     * Read through cfg() on every use rather than cached, so reloaded settings apply on the next
     * call.
     */
    private final Supplier<Settings> settings;

    private FlySettings cfg() {
        return settings.get().fly();
    }

    /** Every player with an active fly session, keyed by player. */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /** player -> expiry of the pending fall protection. */
    private final Map<UUID, Long> fallProtectedUntil = new HashMap<>();

    /** player -> end of a PvP lock. */
    private final Map<UUID, Long> pvpLockedUntil = new HashMap<>();

    /**
     * Counts tick() calls so the slower work runs only when the count is a multiple of ten.
     */
    private int calls = 0;

    /** Services that may hold the action bar; the fly timer yields to them. */
    private WandService wand;

    /**
     * Null until setOthers(); busyActionBar() treats a null service as not holding the bar.
     */
    private TeleportService teleport;

    /**
     * Leaves wand and teleport unset; setOthers() wires them afterwards.
     */
    public FlyService(ClaimManager claims, ClaimBlockService blocks, Messages messages,
                      Supplier<Settings> settings) {
        this.claims = claims;
        this.blocks = blocks;
        this.messages = messages;
        this.settings = settings;
    }

    /** Wires in the services whose action-bar use takes precedence over the fly timer. */
    public void setOthers(WandService wand, TeleportService teleport) {
        this.wand = wand;
        this.teleport = teleport;
    }

    // ----------------------------------------------------------------------
    // The state of a session
    // ----------------------------------------------------------------------

    /**
     * Everything tracked per player with an active session.
     *
     * <p>{@link #granted} and {@link #flyingSince} are volatile because they may be
     * read outside the tick (e.g. by {@link #usedToday}).
     */
    private static final class Session {
        /** Flight was turned on by this service, so it may be taken back. */
        volatile boolean granted;

        /** Start of the current uncommitted stretch of flight; 0 = not counting. */
        volatile long flyingSince;

        /** When flight ends for good; 0 = not in grace. */
        long graceEnds;

        /** Whether the current grace period was started because time ran out. */
        boolean outOfTime;

        /** The last whole grace-second shown, so the bar changes once a second. */
        int lastGraceSecond = -1;

        /** The lowest warning threshold already delivered. {@code MAX} until the first. */
        long warnedBelow = Long.MAX_VALUE;

        /** The period this session's time is booked against. */
        long period;
    }

    // ----------------------------------------------------------------------
    // Commands
    // ----------------------------------------------------------------------

    /**
     * {@code /claimfly} toggles.
     *
     * <p>Turning it on requires the feature to be enabled, a tier, no PvP lock and
     * time left. Players in creative, spectator or with their own flight are
     * told they already can fly.
     */
    public void toggle(Player player) {
        UUID id = player.getUniqueId();
        // An existing session makes this a toggle-off, which ends the session with fall protection
        // armed because the player may be mid-air.
        if (sessions.containsKey(id)) {
            end(player, /*protect=*/ true);
            messages.send(player, "fly-off");
            return;
        }

        // The checks run in a fixed order, so the player hears the first reason that applies:
        // disabled, no tier, already able to fly, PvP lock, then no time.
        FlySettings cfg = cfg();
        if (!cfg.enabled()) {
            messages.send(player, "fly-disabled");
            return;
        }

        String tier = tier(player);
        if (tier == null) {
            messages.send(player, "fly-no-tier");
            return;
        }

        // Refusing here, before any session exists, keeps grant() and revoke() away from flight
        // this service did not give.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR
                || hasOwnFlight(player)) {
            messages.send(player, "fly-already");
            return;
        }

        long now = System.currentTimeMillis();

        // An expired entry may still sit in the map until the tick's cleanup, so the expiry is
        // compared here too.
        Long locked = pvpLockedUntil.get(id);
        if (locked != null && locked > now) {
            // Rounds up to whole seconds: 1,001 ms left shows as 2, and 1 ms shows as 1, never 0.
            messages.send(player, "fly-pvp-locked", Messages.p("seconds", (locked - now + 999) / 1000));
            return;
        }

        // Zero also covers a player whose allowance is used up; an unlimited tier returns
        // MAX_VALUE and always passes.
        long left = remaining(player, now);
        if (left <= 0) {
            // untilReset(now) is shown so the player knows how long until the next period restores
            // time.
            messages.send(player, "fly-no-time", Messages.p("reset", duration(cfg.untilReset(now))));
            return;
        }

        Session s = new Session();
        // Stored so tick() can notice a period change and reset the usage once.
        s.period = cfg.period(now);

        // Thresholds already passed are not worth an alarm you can do nothing about.
        for (long t : cfg.warnAt()) {
            // Pre-marks thresholds at or above the time left, so warn() fires only for those
            // crossed later. The last qualifying value in warnAt order is kept. Example: warnAt
            // [600000, 60000] with 300,000 ms left stores 600000, and the 60000 warning stays
            // armed.
            if (left <= t) s.warnedBelow = t;
        }

        // Stored before grant() so the tick also manages a session started outside permitted land.
        sessions.put(id, s);

        // MAX_VALUE is the unlimited marker from remaining() and is shown as a phrase instead of a
        // duration.
        String time = left == Long.MAX_VALUE
                ? messages.raw("fly-unlimited")
                : duration(left);

        // Turning it on outside permitted land isn't an error: the tick grants
        // flight once the player enters land where it is allowed.
        if (allowedAt(player, player.getLocation())) {
            // grant() does nothing if flight is already allowed, in which case granted stays false
            // and the tick never counts this player's time.
            grant(player, s);
            messages.send(player, "fly-on", Messages.p("time", time));
        } else {
            messages.send(player, "fly-on-outside", Messages.p("time", time));
        }
    }

    /** {@code /claimfly info}. */
    public void info(Player player) {
        long now = System.currentTimeMillis();
        String tier = tier(player);
        // Reflects the current spot only, whether or not a session is running.
        boolean here = allowedAt(player, player.getLocation());

        // Without a tier remaining() would also give 0, because allowance() is 0; the check just
        // avoids the work.
        long left = tier == null ? 0 : remaining(player, now);

        messages.send(player, "fly-info",
                Messages.p("state", messages.raw(sessions.containsKey(player.getUniqueId()) ? "fly-state-on" : "fly-state-off")),
                Messages.p("tier", tier == null ? messages.raw("fly-tier-none") : tier),
                Messages.p("here", messages.raw(here ? "fly-here-yes" : "fly-here-no")),
                Messages.p("time", left == Long.MAX_VALUE ? messages.raw("fly-unlimited") : duration(left)),
                Messages.p("reset", duration(cfg().untilReset(now))),
                Messages.p("at", cfg().resetLabel()));
    }

    /**
     * The player's tier: the one with the largest allowance they hold a permission
     * for. Null = no fly.
     */
    @Nullable
    public String tier(Player player) {
        // A strict greater-than keeps the first tier met in map order on a tie. Example: tiers
        // {basic: 600000, vip: 3600000} with both permissions gives vip.
        String best = null;
        // Starts below zero so even a tier with a 0 ms allowance can be chosen.
        long bestMs = -1;
        for (Map.Entry<String, Long> e : cfg().tiers().entrySet()) {
            if (e.getValue() > bestMs && player.hasPermission("claimora.fly.tier." + e.getKey())) {
                bestMs = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    /** The allowance per period of the player's tier; 0 without a tier. */
    public long allowance(Player player) {
        String tier = tier(player);
        // A Long.MAX_VALUE allowance is the unlimited marker that remaining() passes straight
        // through.
        return tier == null ? 0 : cfg().tiers().get(tier);
    }

    /** Time used in the current period, including a live session not yet committed. */
    private long usedToday(UUID id, long now) {
        PlayerData d = blocks.cached(id);
        // No cached data, or data tagged with another period, counts as 0, so a rollover resets
        // usage before the record is rewritten.
        long stored = d == null || d.flyPeriod() != cfg().period(now) ? 0 : d.flyUsed();

        // If they're flying, count the running stretch too.
        Session s = sessions.get(id);
        // flyingSince is volatile and read once, so the check and the subtraction below use the
        // same value.
        long since = s == null ? 0 : s.flyingSince;
        // Example: 1,200,000 ms stored plus a stretch that began 90 s ago gives 1,290,000 ms.
        return stored + (since > 0 ? now - since : 0);
    }

    /** Time left in the current period. {@code MAX_VALUE} = unlimited tier. */
    public long remaining(Player player, long now) {
        long allowance = allowance(player);
        if (allowance == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Clamped at zero because stored usage can exceed the allowance, e.g. after adjust() or a
        // move to a smaller tier. Example: 3,600,000 minus 1,290,000 leaves 2,310,000.
        return Math.max(0, allowance - usedToday(player.getUniqueId(), now));
    }

    /** Whether the player holds any of the configured permissions that give flight elsewhere. */
    private boolean hasOwnFlight(Player player) {
        // Returns on the first matching permission; an empty list means no player counts as having
        // their own flight.
        for (String perm : cfg().ownFlightPermissions()) {
            if (player.hasPermission(perm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether flying is permitted at this spot.
     *
     * <p>Outside any claim: never. If the {@code CLAIM_FLY} option is enabled and
     * takes effect here, no. Admin claims follow {@code admin-claims}; owners may
     * always fly on their own claims; elsewhere {@code trusted-claims} must be on
     * and the player needs the minimum trust in the claim or the sub-claim.
     */
    public boolean allowedAt(Player player, Location loc) {
        // A null result means no claim reaches this location, so flight is refused there.
        Claim main = claims.claimReachingAt(loc);
        if (main == null) {
            return false;                       // wild: never
        }

        // The sub-claim may be null; both the CLAIM_FLY check and the trust check accept that.
        Claim sub = main.childAt(loc.getBlockX(), loc.getBlockZ());
        // CLAIM_FLY applies only when the option is enabled in settings; when it takes effect here
        // it refuses everyone, owners included, because it is checked before ownership.
        if (settings.get().optionEnabled(ClaimOption.CLAIM_FLY)
                && ClaimOption.CLAIM_FLY.effective(main, sub)) {
            return false;
        }

        // Trust in the sub-claim counts as well as trust in the main claim.
        UUID id = player.getUniqueId();
        FlySettings cfg = cfg();
        // Admin claims skip the owner test and go to the trust check once admin-claims is on;
        // owners of normal claims return true with no trust lookup.
        if (main.isAdminClaim()) {
            if (!cfg.adminClaims()) return false;
        } else if (!main.isOwner(id)) {
            if (!cfg.trustedClaims()) return false;
        } else {
            return true;
        }
        // Trust at minTrust in either claim suffices; && binds tighter than ||, so a null sub
        // simply fails the second half.
        return main.has(id, cfg.minTrust()) || sub != null && sub.has(id, cfg.minTrust());
    }

    // ----------------------------------------------------------------------
    // The tick
    // ----------------------------------------------------------------------

    /**
     * The heartbeat. Every call checks sessions; every tenth call also expires
     * timers, delivers warnings and refreshes the timer bar.
     */
    public void tick() {
        calls++;
        long now = System.currentTimeMillis();
        // The slower work, marked by this flag, runs only on every tenth call.
        boolean second = calls % 10 == 0;

        if (second) {
            if (!fallProtectedUntil.isEmpty()) {
                // Expired timers are purged here so the maps do not keep entries for players who
                // never fall or fight again.
                fallProtectedUntil.values().removeIf(until -> until < now);
            }
            if (!pvpLockedUntil.isEmpty()) {
                pvpLockedUntil.values().removeIf(until -> until < now);
            }
        }

        // The timer maps are purged before this early return, so they still expire when nobody has
        // a session.
        if (sessions.isEmpty()) {
            return;
        }

        FlySettings cfg = cfg();
        // The ConcurrentHashMap iterator allows it.remove() inside the loop and tolerates sessions
        // added or removed during it.
        Iterator<Map.Entry<UUID, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> e = it.next();
            Player player = Bukkit.getPlayer(e.getKey());
            Session s = e.getValue();

            // The player is gone: the record is stale, drop it.
            if (player == null) {
                it.remove();
                continue;
            }
            UUID id = player.getUniqueId();

            // Creative or spectator: the session ends and the time flown stays spent.
            GameMode mode = player.getGameMode();
            // The session is dropped without revoke(), so allow-flight stays as the game mode set
            // it.
            if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
                commit(id, s, now);
                it.remove();
                messages.send(player, "fly-off");
                continue;
            }
            // Something else took away the flight this service granted.
            if (s.granted && !player.getAllowFlight()) {
                commit(id, s, now);
                it.remove();
                messages.send(player, "fly-taken");
                continue;
            }

            // A new period began: start the stored usage clean.
            long period = cfg.period(now);
            // The session's period is compared to the current one and updated here, so each
            // rollover is handled once per player.
            if (period != s.period) {
                s.period = period;
                s.warnedBelow = Long.MAX_VALUE;
                if (s.flyingSince > 0) {
                    // Airtime before the rollover is not booked; only the part from now on counts
                    // in the new period.
                    s.flyingSince = now;        // count the running stretch in the new period
                }
                // Writes zero usage tagged with the new period, so the old period's usage stops
                // counting.
                blocks.update(id, d -> d.setFly(0, period));
                // Unlimited tiers get no reset message because their time left never changes.
                if (allowance(player) != Long.MAX_VALUE) {
                    messages.send(player, "fly-reset");
                }
            }

            // Time only counts while actually flying on granted flight outside grace.
            boolean counting = s.granted && player.isFlying() && s.graceEnds == 0;

            // Opening a stretch on the first counting call and committing it on the first
            // non-counting one books each stretch once, since commit() sets flyingSince back to 0.
            if (counting && s.flyingSince == 0) {
                s.flyingSince = now;
            } else if (!counting && s.flyingSince > 0) {
                commit(id, s, now);             // the stretch that just ended is now booked
            }

            // Computed after the commit above, so it includes all time flown up to now.
            long left = remaining(player, now);
            boolean hasTime = left > 0;

            // Warnings apply only to limited tiers with time left, and only on every tenth call.
            if (second && hasTime && left != Long.MAX_VALUE) {
                warn(player, s, left);
            }

            // Disabling the feature in settings makes every spot disallowed, so active sessions
            // wind down through the same path as leaving permitted land.
            boolean allowed = cfg.enabled() && hasTime && allowedAt(player, player.getLocation());

            // Allowed requires time left, so an out-of-time grace is cancelled here only if time
            // comes back, for instance through adjust().
            if (allowed) {
                // Back on permitted land during grace: cancel the countdown.
                if (s.graceEnds != 0) {
                    s.graceEnds = 0;
                    s.lastGraceSecond = -1;
                    player.sendActionBar(messages.get("fly-back"));
                }

                // Grants flight for a session started outside permitted land, or one whose flight
                // was revoked on the ground earlier.
                if (!s.granted) {
                    grant(player, s);
                }
            } else if (s.granted) {
                // On the ground the flight is revoked at once; the session survives so flight
                // returns on permitted land, unless time has run out.
                if (!player.isFlying()) {
                    // Not in the air: flight can end at once, nothing to bridge.
                    commit(id, s, now);
                    revoke(player, s);
                    // Landing during a countdown also arrives here, ending grace early with no
                    // fall protection needed.
                    s.graceEnds = 0;
                    s.lastGraceSecond = -1;

                    if (!hasTime) {
                        // Out of time on the ground ends the session; the player must toggle again
                        // after the reset.
                        it.remove();
                        messages.send(player, "fly-time-up", Messages.p("reset", duration(cfg.untilReset(now))));
                        continue;
                    }
                } else if (s.graceEnds == 0) {
                    // In the air: start the grace countdown; grace time isn't counted.
                    commit(id, s, now);
                    // Example: graceMs 5000 at time T ends grace at T + 5000; counting stops while
                    // graceEnds is non-zero.
                    s.graceEnds = now + cfg.graceMs();
                    // Remembers why grace began: the bar text differs, and out of time ends the
                    // session while leaving land keeps it.
                    s.outOfTime = !hasTime;
                }
            }

            // The countdown, and the protected drop at its end.
            if (s.graceEnds != 0) {
                // drop() withdraws flight and arms fall protection unless the player is already on
                // the ground.
                if (now >= s.graceEnds) {
                    s.graceEnds = 0;
                    s.lastGraceSecond = -1;
                    drop(player, s);
                    if (s.outOfTime) {
                        it.remove();
                        messages.send(player, "fly-time-up", Messages.p("reset", duration(cfg.untilReset(now))));
                        continue;
                    }
                    // The session stays and waits for permitted land.
                    player.sendActionBar(messages.get("fly-grace-ended"));
                    continue;
                }

                // Rounds up, so the bar counts down to 1 and never shows 0 before the drop.
                // Example: 4,200 ms left gives 5.
                int secs = (int)((s.graceEnds - now + 999) / 1000);
                // This branch runs on every call, but the bar and sound change only when the whole
                // second changes.
                if (secs != s.lastGraceSecond) {
                    s.lastGraceSecond = secs;
                    player.sendActionBar(messages.get(
                            s.outOfTime ? "fly-grace-time" : "fly-grace",
                            Messages.p("seconds", secs)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1.4f);
                }
                // Skipping the timer bar keeps it from overwriting the countdown.
                continue;       // grace owns the action bar
            }

            // The optional timer bar while flying, unless another feature holds the bar.
            if (second && cfg.showTimer() && s.granted && player.isFlying() && !busyActionBar(player)) {
                String time = left == Long.MAX_VALUE
                        ? messages.raw("fly-unlimited")
                        : messages.raw("fly-left").replace("<time>", clock(left));
                player.sendActionBar(messages.get("fly-timer", Messages.p("time", time)));
            }
        }
    }

    /** Warns the first time inside a threshold, and not again until it's re-armed. */
    private void warn(Player player, Session s, long left) {
        // At most one threshold fires per call, the first in warnAt order that is reached and
        // still armed; lowering warnedBelow to it disarms it and every larger one. Example:
        // warnedBelow MAX, warnAt [300000, 60000], 250,000 ms left: 300000 fires; 60000 fires
        // later at 60,000 ms left.
        for (long t : cfg().warnAt()) {
            if (left <= t && s.warnedBelow > t) {
                s.warnedBelow = t;
                messages.send(player, "fly-warn", Messages.p("time", duration(t)));
                return;
            }
        }
    }

    /** Books the current stretch of air against the player, and closes it. */
    private void commit(UUID id, Session s, long now) {
        long since = s.flyingSince;
        // No open stretch means nothing to book.
        if (since <= 0) {
            return;
        }
        // Cleared before booking so a second commit of the same stretch books nothing.
        s.flyingSince = 0;

        long elapsed = now - since;
        // A clock stepping backwards books nothing instead of negative time.
        if (elapsed <= 0) {
            return;
        }

        // The whole stretch is booked to the current period, even if it began in the previous one.
        long period = cfg().period(now);
        // An offline player's tier can't be checked, so the usage isn't capped.
        Player player = Bukkit.getPlayer(id);
        long allowance = player == null ? Long.MAX_VALUE : allowance(player);

        blocks.update(id, d -> {
            // Usage tagged with an older period restarts at 0 before the elapsed time is added.
            long used = d.flyPeriod() == period ? d.flyUsed() : 0;
            long next = used + elapsed;

            // Never book more than the allowance, but never lower what was already stored.
            if (allowance != Long.MAX_VALUE && next > allowance) {
                // Example: allowance 3,600,000, stored 3,500,000, elapsed 200,000 gives 3,700,000,
                // capped to 3,600,000; a stored 3,700,000 from adjust() stays 3,700,000.
                next = Math.max(used, allowance);
            }
            d.setFly(next, period);
        });
    }

    /** Whether the wand or a teleport warm-up currently holds the action bar. */
    private boolean busyActionBar(Player player) {
        // Before setOthers() both services are null and never count as holding the bar.
        return (wand != null && wand.isHolding(player))
                || (teleport != null && teleport.isWarmingUp(player.getUniqueId()));
    }

    /** Turns flight on and marks it as ours. No-op if the player already has it. */
    private void grant(Player player, Session s) {
        if (player.getAllowFlight()) {
            return;        // someone else turned it on: not ours
        }
        // granted is set only when this service turned flight on, so revoke() and the tick's
        // taken-away check apply only to flight it gave.
        player.setAllowFlight(true);
        s.granted = true;
    }

    /** Withdraws flight, but only if it was ours. */
    private void revoke(Player player, Session s) {
        if (!s.granted) {
            return;
        }
        // Cleared so later ticks neither count this player's time nor report the flight as taken
        // away.
        s.granted = false;
        player.setFlying(false);
        player.setAllowFlight(false);
    }

    /** Withdraws flight and arms fall protection if the player is in the air. */
    private void drop(Player player, Session s) {
        // Read before revoke() stops the flight, since afterwards it no longer tells whether the
        // player was in the air.
        boolean wasFlying = player.isFlying();
        revoke(player, s);

        // Already on the ground: there is no fall to protect.
        if (wasFlying || !isOnGround(player)) {
            // Example: dropped at T, the first fall damage before T + 30,000 ms is cancelled by
            // onFall().
            fallProtectedUntil.put(player.getUniqueId(), System.currentTimeMillis() + FALL_PROTECTION_MS);
        }
    }

    private static boolean isOnGround(Player player) {
        return player.isOnGround();
    }

    /**
     * Ends a session, booking the time flown.
     *
     * @param protect arm fall protection when dropping the player (toggle-off and
     *                PvP); false on death and when forgetting the player.
     */
    private void end(Player player, boolean protect) {
        // Removing first means a second end() for the same player returns early and books nothing.
        Session s = sessions.remove(player.getUniqueId());
        if (s == null) {
            return;
        }
        // Airtime is booked up to this moment before the flight is changed.
        commit(player.getUniqueId(), s, System.currentTimeMillis());
        if (protect) {
            drop(player, s);
        } else {
            revoke(player, s);
        }
    }

    // ----------------------------------------------------------------------
    // Clock text
    // ----------------------------------------------------------------------

    /** One admin line describing the player's tier, usage and time left. */
    public String describe(Player player) {
        long now = System.currentTimeMillis();
        String tier = tier(player);
        long left = remaining(player, now);
        // Filled by plain replacement of <tier>, <used> and <left>; <left> shows "-" without a
        // tier.
        return messages.raw("fly-admin-line")
                .replace("<tier>", tier == null ? messages.raw("fly-tier-none") : tier)
                .replace("<used>", duration(Math.max(0, usedToday(player.getUniqueId(), now))))
                .replace("<left>", tier == null ? "-"
                        : left == Long.MAX_VALUE ? messages.raw("fly-unlimited") : duration(left));
    }

    /**
     * Changes the stored usage of the current period with {@code change}.
     *
     * <p>Ongoing air is committed first, so the change applies to the full usage.
     */
    public void adjust(UUID id, LongUnaryOperator change) {
        long now = System.currentTimeMillis();

        // Committing closes the open stretch so its time is in the value passed to change; the
        // tick opens a new stretch next call if the player is still flying.
        Session s = sessions.get(id);
        if (s != null) {
            commit(id, s, now);
        }

        long period = cfg().period(now);
        // change receives 0 when the stored usage belongs to an older period, and its result is
        // stored as returned. Example: used 1,200,000 with u -> u - 600000 stores 600,000.
        blocks.update(id, d -> {
            long used = d.flyPeriod() == period ? d.flyUsed() : 0;
            d.setFly(change.applyAsLong(used), period);
        });

        // The pool changed: warnings are re-armed.
        if (s != null) {
            // Re-armed thresholds that the new usage has already passed fire on the next warning
            // round.
            s.warnedBelow = Long.MAX_VALUE;
        }
    }

    // ----------------------------------------------------------------------
    // Events
    // ----------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFall(EntityDamageEvent event) {
        // Only fall damage to players is handled; ignoreCancelled skips falls another handler
        // already cancelled.
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL
                || !(event.getEntity() instanceof Player player)) return;
        // remove() makes protection single use: the first fall after a drop consumes it, expired
        // or not.
        Long until = fallProtectedUntil.remove(player.getUniqueId());
        // Expiry is checked here too because the tick purges only on every tenth call.
        if (until != null && until >= System.currentTimeMillis()) {
            event.setCancelled(true);
        }
    }

    /** PvP between two players ends both sessions and locks flying for the cooldown. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent event) {
        // Runs at MONITOR with ignoreCancelled, so only hits that went through end sessions.
        if (!cfg().disableOnPvp()) {
            return;
        }
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        // A null result is treated as not PvP.
        Player attacker = ProtectionService.responsiblePlayer(event.getDamager());
        // Hurting oneself is not PvP.
        if (attacker == null || attacker.equals(victim)) {
            return;
        }

        // Both sides are locked, even a player who had no session.
        pvpHit(victim);
        pvpHit(attacker);
    }

    private void pvpHit(Player player) {
        long cooldown = cfg().pvpCooldownMs();

        if (sessions.containsKey(player.getUniqueId())) {
            end(player, true);
            // Seconds are truncated: a 1,500 ms cooldown reads as 1.
            messages.send(player, "fly-pvp", Messages.p("seconds", cooldown / 1000));
        }

        // A cooldown of 0 or less ends the session but sets no lock.
        if (cooldown > 0) {
            pvpLockedUntil.put(player.getUniqueId(), System.currentTimeMillis() + cooldown);
        }
    }

    /** Death ends the session without fall protection and clears any pending one. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        // end() revokes without arming protection, and the removal after it clears protection left
        // by an earlier drop.
        end(event.getPlayer(), /*protect=*/ false);
        fallProtectedUntil.remove(event.getPlayer().getUniqueId());
    }

    // ----------------------------------------------------------------------
    // Plumbing
    // ----------------------------------------------------------------------

    /** Ends everything, booking what was flown. */
    public void forget(UUID id) {
        // An online player goes through end(); for an offline one the session is only removed and
        // booked, since flight cannot be changed without a Player.
        Player player = Bukkit.getPlayer(id);
        if (player != null) {
            end(player, /*protect=*/ false);
        } else {
            Session s = sessions.remove(id);
            if (s != null) {
                // With no Player online, commit() books the stretch without the allowance cap.
                commit(id, s, System.currentTimeMillis());
            }
        }
        fallProtectedUntil.remove(id);
        pvpLockedUntil.remove(id);
    }

    /** Called on disable. Books the time flown and takes back the flight we granted. */
    public void shutdown() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Session> e : sessions.entrySet()) {
            // Each session is booked before flight is withdrawn, and flight is taken back only
            // where granted is set.
            commit(e.getKey(), e.getValue(), now);
            Player player = Bukkit.getPlayer(e.getKey());
            if (player != null && e.getValue().granted) {
                player.setFlying(false);
                player.setAllowFlight(false);
            }
        }
        // All maps are cleared, so pending fall protection and PvP locks are dropped too.
        sessions.clear();
        fallProtectedUntil.clear();
        pvpLockedUntil.clear();
    }

    /** Drops records for players no longer online, and expired timers. */
    public void sweep(Set<UUID> online) {
        long now = System.currentTimeMillis();
        // Expects every online player's id; anyone absent loses their session and timers.
        sessions.keySet().retainAll(online);
        // Timer entries go when the player is offline or the entry has expired.
        fallProtectedUntil.entrySet().removeIf(e -> !online.contains(e.getKey()) || e.getValue() < now);
        pvpLockedUntil.entrySet().removeIf(e -> !online.contains(e.getKey()) || e.getValue() < now);
    }

    public int sessionCount() {
        return sessions.size();
    }

    public int timerCount() {
        // Both timer maps together, including expired entries not yet purged.
        return fallProtectedUntil.size() + pvpLockedUntil.size();
    }

    /**
     * Placeholder for remaining time: "" for no tier, the clock for a limited one,
     * and the unlimited phrase for an unlimited tier.
     */
    public String placeholderRemaining(Player player) {
        if (tier(player) == null) {
            return "";
        }
        long left = remaining(player, System.currentTimeMillis());
        return left == Long.MAX_VALUE ? messages.raw("fly-unlimited") : clock(left);
    }

    // ----------------------------------------------------------------------
    // Durations
    // ----------------------------------------------------------------------

    /**
     * A countdown clock with seconds: {@code m:ss}, or {@code h:mm:ss} from one
     * hour on.
     */
    static String clock(long ms) {
        // Negative input counts as 0 and milliseconds are truncated. Example: 3,725,000 ms gives
        // 1:02:05; 59,999 ms gives 0:59.
        long total = Math.max(0, ms) / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long sec = total % 60;

        // Locale.ROOT keeps the digits ASCII whatever the default locale.
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    /**
     * A human duration: {@code 45m}, {@code 2h 30m}, {@code 3h}. Seconds only when
     * there's nothing larger.
     */
    public static String duration(long ms) {
        // Truncates to whole seconds and drops seconds whenever a larger unit exists. Example:
        // 9,000,000 ms is 2h 30m; 5,430,000 ms is 1h 30m; 90,000 ms is 1m; 999 ms is 0s.
        long total = Math.max(0, ms) / 1000;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long sec = total % 60;

        if (h > 0) return m > 0 ? h + "h " + m + "m" : h + "h";
        if (m > 0) return m + "m";
        return sec + "s";
    }

}
