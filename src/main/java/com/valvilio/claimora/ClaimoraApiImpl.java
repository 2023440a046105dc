/*
 * Adapts the internal claim manager, block service and protection service to the public
 * ClaimoraApi, mostly by wrapping nullable results in Optional and copying lists.
 */
package com.valvilio.claimora;

import com.valvilio.claimora.api.ClaimInfo;
import com.valvilio.claimora.api.ClaimoraApi;
import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.protect.ProtectionService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** The backing object behind the outside-facing {@link ClaimoraApi}. */
final class ClaimoraApiImpl implements ClaimoraApi {

    private final ClaimManager claims;
    private final ClaimBlockService blocks;
    private final ProtectionService protection;

    ClaimoraApiImpl(ClaimManager claims, ClaimBlockService blocks, ProtectionService protection) {
        this.claims = claims;
        this.blocks = blocks;
        this.protection = protection;
    }

    @Override
    public Optional<ClaimInfo> claimAt(Location location) {
        return Optional.ofNullable(claims.innermostAt(location));
    }

    @Override
    public boolean canBuild(Player player, Location location) {
        // The claim is looked up through ProtectionService, not ClaimManager, and whatever it
        // returns goes straight into canBuild.
        return protection.canBuild(player, protection.claimAt(location));
    }

    @Override
    public List<ClaimInfo> claimsOf(UUID owner) {
        // Callers get an unmodifiable snapshot, so they cannot change the manager's data through
        // it.
        return List.copyOf(claims.claimsOf(owner));
    }

    @Override
    public Optional<ClaimInfo> claimById(long id) {
        return Optional.ofNullable(claims.byId(id));
    }

    @Override
    public CompletableFuture<Long> giveClaimBlocks(UUID player, long amount) {
        // The future completes later with the new available balance, or exceptionally with the
        // modify failure, so it may still be pending when returned.
        CompletableFuture<Long> result = new CompletableFuture<>();
        blocks.modify(player,
                d -> blocks.give(d, amount),
                d -> result.complete(blocks.available(d)),
                result::completeExceptionally);
        return result;
    }

    @Override
    public Optional<Long> availableBlocks(UUID player) {
        // Online players only: an offline player always gets an empty result.
        return Bukkit.getPlayer(player) == null
                ? Optional.empty()
                : Optional.of(blocks.available(player));
    }

    @Override
    public boolean isBanned(long claimId, UUID player) {
        return claims.isBanned(claims.byId(claimId), player);
    }
}
