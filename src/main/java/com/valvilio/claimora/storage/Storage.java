/*
 * Declares every persistence operation the plugin uses and splits them three ways: startup calls
 * that throw checked exceptions (open, loadClaims, maxReservedClaimId), void mutations for claims,
 * trust, bans, players, the admin log and the recycle bin, and reads that complete later as
 * futures. The void mutators report no outcome, so the only view of outstanding work is through
 * the pending counters.
 */
package com.valvilio.claimora.storage;

import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.PlayerData;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * All persistence, abstracted behind one interface. Asynchronous reads come
 * back as futures.
 */
public interface Storage {

    void open() throws Exception;

    List<Claim> loadClaims() throws Exception;

    /**
     * An empty Optional stands for a player with no stored data, not for a failure.
     */
    CompletableFuture<Optional<PlayerData>> loadPlayer(UUID player);

    CompletableFuture<List<UUID>> findInactive(long cutoffMillis);

    void saveClaim(Claim claim);

    void saveClaimOptions(Claim claim);

    /** Options writes not yet flushed to storage. */
    int pendingOptionSaves();

    void deleteClaim(long claimId);

    /**
     * One trust row per player and claim, carrying a TrustLevel; removeTrust takes only the pair,
     * so the level plays no part in removal.
     */
    void addTrust(long claimId, UUID player, TrustLevel level);

    void removeTrust(long claimId, UUID player);

    void addBan(long claimId, UUID player, long bannedAt);

    void removeBan(long claimId, UUID player);

    void savePlayer(PlayerData.Snapshot data);

    void logAdmin(AdminLogEntry entry);

    void purgeAdminLog(long olderThanMillis);

    /**
     * owner is nullable, so callers can read the entries of one claim, or of every claim with a
     * negative claimId.
     */
    CompletableFuture<List<AdminLogEntry>> readAdminLog(@Nullable UUID owner, long claimId, int limit);

    /** Largest claim id reserved so far. */
    long maxReservedClaimId() throws Exception;

    // Recycle bin
    void binClaim(DeletedClaim deleted);

    /**
     * Completes with an empty Optional when the id has no bin entry.
     */
    CompletableFuture<Optional<DeletedClaim>> loadDeleted(long claimId);

    CompletableFuture<List<DeletedClaim>> listDeleted(@Nullable UUID filterByOwner, int limit);

    /**
     * Unlike deleteBinEntry, this returns nothing, so the caller cannot learn whether an entry was
     * there.
     */
    void removeDeleted(long claimId);

    /** How many recycle-bin entries share a reason. */
    CompletableFuture<Integer> countDeleted(@Nullable String reason);

    /** Remove one bin entry and return it. */
    CompletableFuture<Optional<DeletedClaim>> deleteBinEntry(long claimId);

    /** Remove every bin entry with a reason, returning how many went. */
    CompletableFuture<Integer> deleteBinGroup(@Nullable String reason);

    void purgeDeleted(long olderThanMillis);

    /** Snapshot the database to a file and return when it is complete. */
    CompletableFuture<Void> backup(File target);

    /** Mutations accepted but not yet flushed to storage. */
    int queuedWrites();

    /** Player-data saves not yet flushed to storage. */
    int pendingPlayerSaves();

    void close();
}
