package com.valvilio.claimora.storage;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** A claim in the recycle bin. {@code data} holds the serialized claim. */
public record DeletedClaim(long id, long deletedAt, String reason, @Nullable UUID owner,
        String name, UUID worldId, long parentId, long maxId, String data) {}
