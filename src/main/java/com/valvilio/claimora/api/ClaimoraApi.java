/*
 * Defines what other plugins can ask of Claimora: claim lookup by location, owner or id, build
 * checks, claim-block balances and ban status, and it finds the live implementation through
 * Bukkit's services registry. Crediting blocks returns a CompletableFuture of Long, so callers
 * should not assume the balance has changed when the call returns.
 */
package com.valvilio.claimora.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.Nullable;

/**
 * The public entry point to Claimora.
 *
 * <p>Obtain an instance with {@link #get()} (or a {@code RegisteredServiceProvider}
 * via Bukkit's {@code ServicesManager}).</p>
 */
public interface ClaimoraApi {

    /** The claim covering a location, if any. */
    Optional<ClaimInfo> claimAt(Location location);

    /** True when the player may build/interact at the location. */
    boolean canBuild(Player player, Location location);

    /** All claims owned by a player. */
    List<ClaimInfo> claimsOf(UUID owner);

    /** The claim with the given id, if any. */
    Optional<ClaimInfo> claimById(long id);

    /** Credit the player's claim-block balance by {@code amount}. */
    CompletableFuture<Long> giveClaimBlocks(UUID player, long amount);

    /** The player's current claim-block balance, if available. */
    Optional<Long> availableBlocks(UUID player);

    /** True when {@code player} is banned from the claim; false unless overridden. */
    default boolean isBanned(long claimId, UUID player) { return false; }

    /** Resolve the API from the Bukkit service registry, or null if Claimora is absent. */
    @Nullable
    static ClaimoraApi get() {
        // Looked up on each call rather than cached, so the result follows whatever provider is
        // registered at that moment.
        RegisteredServiceProvider<ClaimoraApi> rsp =
                Bukkit.getServicesManager().getRegistration(ClaimoraApi.class);
        // Null here means no provider is registered.
        return rsp == null ? null : rsp.getProvider();
    }
}
