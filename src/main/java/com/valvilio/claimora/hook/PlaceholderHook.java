/*
 * Answers PlaceholderAPI requests for claim statistics and for the claim a player is standing in.
 * onRequest serves per-player totals from cached block counts and the claim manager, which work
 * for offline players too. Any other key falls through to underfoot, which needs the online
 * player's location and resolves the innermost claim there. The fly service is attached later
 * through setFly, so fly_remaining is empty until it has been set.
 */
package com.valvilio.claimora.hook;

import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.fly.FlyService;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.protect.ProtectionService;

import java.util.Locale;
import java.util.OptionalLong;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides placeholders under the {@code %claimora_*%} namespace. Where a
 * placeholder depends on a location (claim_name, claim_owner, can_build) it
 * describes the claim underfoot.
 */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final String version;
    private final ClaimManager claims;
    private final ClaimBlockService blocks;
    private final ProtectionService protection;
    private final Messages messages;
    /**
     * Volatile so that a value set by setFly on one thread is seen by placeholder requests on
     * another thread; it stays null until then.
     */
    private volatile FlyService fly;

    /**
     * Wires in the fly service once it has been created, so the expansion can
     * be registered before the fly service exists.
     */
    public void setFly(final FlyService fly) {
        this.fly = fly;
    }

    public PlaceholderHook(final String version, final ClaimManager claims, final ClaimBlockService blocks,
                           final ProtectionService protection, final Messages messages) {
        this.version = version;
        this.claims = claims;
        this.blocks = blocks;
        this.protection = protection;
        this.messages = messages;
    }

    @Override
    public @NotNull String getIdentifier() { return "claimora"; }

    @Override
    public @NotNull String getAuthor() { return "example-author"; }

    @Override
    public @NotNull String getVersion() { return version; }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public @Nullable String onRequest(final OfflinePlayer offline, @NotNull final String params) {
        // An empty string rather than null, so the placeholder is replaced with nothing instead of
        // being left unresolved.
        if (offline == null) return "";
        // Lowercasing with Locale.ROOT makes key matching case-insensitive and independent of the
        // server's default locale.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "blocks_available" -> text(blocks.cachedAvailable(offline.getUniqueId()));
            case "blocks_total"     -> text(blocks.cachedTotal(offline.getUniqueId()));
            case "blocks_used"      -> String.valueOf(claims.usedBlocks(offline.getUniqueId()));
            case "claims"           -> String.valueOf(claims.claimsOf(offline.getUniqueId()).size());
            // Unmatched keys go on to underfoot, which matches the location-based keys and returns
            // null for anything still unknown.
            default -> underfoot(offline, params);
        };
    }

    private String underfoot(final OfflinePlayer offline, final String params) {
        final Player player = offline.getPlayer();
        if (player == null) return ""; // location-based placeholders need an online player
        // A null result means no claim reaches this spot, which each case below treats as
        // wilderness.
        final Claim here = claims.innermostReachingAt(player.getLocation());
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "claim_name"     -> here == null ? messages.raw("papi-wilderness") : here.name();
            case "claim_owner"    -> here == null ? "" : ownerName(here);
            // The claim is passed even when it is null, so canBuild also decides the wilderness
            // case.
            case "can_build"      -> protection.canBuild(player, here) ? messages.raw("papi-yes") : messages.raw("papi-no");
            case "fly_remaining"  -> fly == null ? "" : fly.placeholderRemaining(player);
            default -> null; // unknown placeholder
        };
    }

    private static String text(final OptionalLong value) {
        // An empty OptionalLong is shown as 0 rather than as a blank.
        return value.isPresent() ? String.valueOf(value.getAsLong()) : "0";
    }

    private String ownerName(final Claim c) {
        // A claim with no owner UUID is shown under the configured admin owner name.
        if (c.owner() == null) return messages.raw("admin-owner-name");
        final String n = Bukkit.getOfflinePlayer(c.owner()).getName();
        // getName can return null for a UUID the server has no name for, so a configured fallback
        // is shown instead.
        return n == null ? messages.raw("unknown-name") : n;
    }
}
