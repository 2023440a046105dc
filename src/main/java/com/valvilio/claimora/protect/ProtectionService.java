/*
 * Holds the per-player bypass set and notice times, and answers every protection question the
 * listeners ask. Lookups first go through belowMinimum, so space under a world's minimum Y belongs
 * to no claim; claimAt picks the innermost claim for trust decisions and topClaimAt the outermost
 * one for boundary tests. canUse is the silent test, while the check overloads call it and, on
 * denial, send a rate-limited message, sound and border flash. setWand must be called before the
 * first denial notice, because the notice reads the owner name and the held-wand state from it.
 */
package com.valvilio.claimora.protect;

import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.visual.Segment;
import com.valvilio.claimora.visual.SegmentBuilder;
import com.valvilio.claimora.visual.VisualService;
import com.valvilio.claimora.wand.WandService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.sound.Sound;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.Nullable;

/**
 * Central judgment-maker: based on whether a block/location is within a claim,
 * the action that the player is performing, and his {@link TrustLevel}, determines
 * whether he is allowed. It also handles the admin bypass mode and presents the
 * feedback (message, short highlight, optional sound) that is displayed to the
 * player when an action is denied.
 */
public final class ProtectionService {

    /** Minimum interval between two consecutive notices to the player to avoid spam. */
    private static final long NOTICE_COOLDOWN_MS = 1000L;

    private final ClaimManager claims;
    private final Messages messages;
    private final VisualService visuals;
    /**
     * Read through get on each use, so changed settings take effect without rebuilding the
     * service.
     */
    private final Supplier<Settings> settings;
    private WandService wand;

    /** Players in admin bypass mode, who pass every claim check. */
    private final Set<UUID> bypass = new HashSet<>();
    /**
     * Time of the last denial notice per player, in milliseconds, used for the cooldown.
     */
    private final Map<UUID, Long> lastNotice = new HashMap<>();

    public ProtectionService(ClaimManager claims, Messages messages, VisualService visuals,
                             Supplier<Settings> settings) {
        this.claims = claims;
        this.messages = messages;
        this.visuals = visuals;
        this.settings = settings;
    }

    public void setWand(WandService wand) {
        this.wand = wand;
    }

    public Settings settings() {
        return settings.get();
    }

    /** True if this location is below the configured minimum Y in this world (claimless underground level). */
    public boolean belowMinimum(Block block) {
        int min = settings.get().minimumY(block.getWorld());
        // NO_MINIMUM_Y from the settings means no limit; e.g. with a minimum of 0, a block at
        // Y -5 is below it and so unclaimed.
        return min != Settings.NO_MINIMUM_Y && block.getY() < min;
    }

    /** Location version of {@link #belowMinimum(Block)}; used for entities. */
    public boolean belowMinimum(Location loc) {
        World w = loc.getWorld();
        // A location without a world is never treated as below the limit.
        if (w == null) return false;
        int min = settings.get().minimumY(w);
        return min != Settings.NO_MINIMUM_Y && loc.getBlockY() < min;
    }

    /**
     * The innermost claim that protects this location: {@code null} if it is
     * below the minimum Y limit of its world or if there is no claim.
     */
    public @Nullable Claim claimAt(Block block) {
        return belowMinimum(block) ? null : claims.innermostAt(block);
    }

    public @Nullable Claim claimAt(Location loc) {
        return belowMinimum(loc) ? null : claims.innermostAt(loc);
    }

    /** Always the outermost (parent) claim at this location; used for cross-boundary checks. */
    public @Nullable Claim topClaimAt(Block block) {
        return belowMinimum(block) ? null : claims.claimAt(block);
    }

    public @Nullable Claim topClaimAt(Location loc) {
        return belowMinimum(loc) ? null : claims.claimAt(loc);
    }

    /** Outermost claim at these block coordinates, without the minimum Y check. */
    public @Nullable Claim topClaimAt(UUID worldId, int x, int z) {
        // Column lookup with no Y, so it returns a claim even below the minimum.
        return claims.claimAt(worldId, x, z);
    }

    // --- Judgment --------------------------------------------------------------

    public boolean canBuild(Player player, @Nullable Claim claim) {
        return canUse(player, claim, TrustLevel.BUILD);
    }

    /**
     * Does the player have at least the given trust level in the claim (or bypass)?
     * Sends no notice.
     */
    public boolean canUse(Player player, @Nullable Claim claim, TrustLevel needed) {
        // Unclaimed ground needs no trust, and bypass players pass before the claim's trust is
        // consulted.
        if (claim == null) return true;
        UUID id = player.getUniqueId();
        return bypass.contains(id) || claim.has(id, needed);
    }

    // --- Guardian: judgment + warning (cancellation handled by the caller) -------

    /** Is the player allowed to use this level on this block/location? If it is not allowed, it will notify the player. */
    public boolean check(Player player, Block block, TrustLevel needed) {
        return check(player, claimAt(block), needed);
    }

    public boolean check(Player player, Location loc, TrustLevel needed) {
        return check(player, claimAt(loc), needed);
    }

    public boolean check(Player player, @Nullable Claim claim, TrustLevel needed) {
        if (canUse(player, claim, needed)) return true;
        // requireNonNull cannot throw, since canUse fails only for a non-null claim.
        notifyDenied(player, Objects.requireNonNull(claim));
        return false;
    }

    /** Shortcut for the {@link TrustLevel#BUILD} level. */
    public boolean check(Player player, Block block) {
        return check(player, claimAt(block));
    }

    public boolean check(Player player, Location loc) {
        return check(player, claimAt(loc));
    }

    public boolean check(Player player, @Nullable Claim claim) {
        // Same flow as the trust-level check, at BUILD level.
        if (canBuild(player, claim)) return true;
        notifyDenied(player, Objects.requireNonNull(claim));
        return false;
    }

    /**
     * Is a physical behavior (water/lava/piston/mob changes) from the {@code from}
     * block to the {@code to} block a border crossing?
     * Compares the outermost claims, so movement between subdivisions of the same
     * claim is not a crossing.
     */
    public boolean crossesInto(Block from, Block to) {
        // E.g. water flowing from unclaimed ground into claim A gives destination A and source
        // null, a crossing; flowing from A outward gives a null destination, not a crossing.
        Claim dest = topClaimAt(to);
        if (dest == null) return false; // Flowing outward is allowed
        return dest != topClaimAt(from);
    }

    public boolean crossesInto(@Nullable Claim source, @Nullable Claim dest) {
        // Claims are compared by reference, so repeated lookups of one claim must return the same
        // object for movement inside it to pass; a null source with any destination counts as a
        // crossing.
        return dest != null && dest != source;
    }

    /**
     * The player who is responsible for this entity (shooter of a projectile,
     * source of primed TNT, etc.). {@code null} in case of natural causes.
     */
    public static @Nullable Player responsiblePlayer(@Nullable Entity entity) {
        if (entity == null) return null;
        if (entity instanceof Player player) return player;
        if (entity instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            return shooter instanceof Player shooterPlayer ? shooterPlayer : null;
        }
        // The TNT's source entity is resolved by the same rules, so it may itself be a player or a
        // projectile.
        if (entity instanceof TNTPrimed tnt) return responsiblePlayer(tnt.getSource());
        if (entity instanceof AreaEffectCloud cloud) {
            ProjectileSource source = cloud.getSource();
            return source instanceof Player sourcePlayer ? sourcePlayer : null;
        }
        return null;
    }

    // --- Bypass --------------------------------------------------------------

    /** Switches admin bypass state and returns the state after switching. */
    public boolean toggleBypass(UUID player) {
        // remove returns true when the player was already in bypass, which turns it off; otherwise
        // the player is added and bypass is on.
        if (bypass.remove(player)) return false;
        bypass.add(player);
        return true;
    }

    /** Drops the state of players who are no longer online. */
    public void sweep(Set<UUID> online) {
        // Both collections keep only the given online ids.
        bypass.retainAll(online);
        lastNotice.keySet().retainAll(online);
    }

    public int trackedPlayers() {
        // A player with both a notice time and bypass is counted twice.
        return lastNotice.size() + bypass.size();
    }

    /** Drops all state kept for the player. */
    public void forget(UUID player) {
        bypass.remove(player);
        lastNotice.remove(player);
    }

    // --- Feedback ----------------------------------------------------------------

    private void notifyDenied(Player player, Claim claim) {
        long now = System.currentTimeMillis();
        Long last = lastNotice.get(player.getUniqueId());
        // E.g. a notice at 10000 ms suppresses another at 10500 ms (500 < 1000) but allows one at
        // 11000 ms.
        if (last != null && now - last < NOTICE_COOLDOWN_MS) return;
        // The time is stored before sending, so in a burst of denials only the first one produces
        // output.
        lastNotice.put(player.getUniqueId(), now);

        // Admin claims get a message without an owner name.
        if (claim.isAdminClaim()) messages.send(player, "protected-admin");
        else messages.send(player, "protected", Messages.p("owner", wand.ownerName(claim)));

        Sound sound = settings.get().soundDenied();
        // A null sound setting disables the sound.
        if (sound != null) player.playSound(sound, Sound.Emitter.self());

        // Unless the player holds the wand, briefly highlight the border of the claim
        // when it is in his world.
        if (!wand.isHolding(player) && player.getWorld().getUID().equals(claim.worldId())) {
            Settings s = settings.get();
            List<Segment> segs = new ArrayList<>();
            SegmentBuilder.forViewer(player, s.viewRadius(), s.beamThickness(), 
                    s.minimumY(player.getWorld()))
                    .border(claim.rect(), claim.isAdminClaim() ? s.styleAdmin() : s.styleOther(), segs);
            // flashSeconds is multiplied by 20 to give server ticks.
            visuals.showTemporarily(player, "flash", segs, s.flashSeconds() * 20L);
        }
    }
}
