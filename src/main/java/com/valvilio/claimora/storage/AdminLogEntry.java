package com.valvilio.claimora.storage;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** One row of the admin log. */
public record AdminLogEntry(long at, @Nullable UUID admin, String action, long claimId,
        @Nullable UUID owner, @Nullable String before, @Nullable String after) {}
