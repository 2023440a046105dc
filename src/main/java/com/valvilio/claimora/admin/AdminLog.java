/*
 * The audit trail of admin actions. record() stores one AdminLogEntry through Storage.logAdmin,
 * which queues the write on the storage thread itself, and writes the summary sentence to the
 * server log with the actor's name. The log is read back through Storage.readAdminLog, not here.
 * name() turns a UUID into a display name for log lines and admin screens: null is the server
 * (admin claims, log rows without an owner), and a UUID the server never saw keeps a short form.
 */
package com.valvilio.claimora.admin;

import com.valvilio.claimora.ban.BanService;
import com.valvilio.claimora.storage.AdminLogEntry;
import com.valvilio.claimora.storage.Storage;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Records admin actions to storage and to the server log. */
public final class AdminLog {

    /** The name shown for a null UUID: claims and rows that belong to the server. */
    private static final String SERVER = "Server";

    private final Storage storage;
    private final Logger logger;

    public AdminLog(Storage storage, Logger logger) {
        this.storage = storage;
        this.logger = logger;
    }

    /**
     * Stores one entry, stamped now in epoch milliseconds, and logs {@code summary} after the
     * actor's name. A claimId of -1 means the action concerns no single claim.
     */
    public void record(CommandSender actor, String action, long claimId, @Nullable UUID owner,
                       @Nullable String before, @Nullable String after, String summary) {
        UUID admin = actor instanceof Player player ? player.getUniqueId() : null;
        storage.logAdmin(new AdminLogEntry(System.currentTimeMillis(), admin, action, claimId,
                owner, before, after));
        logger.info("[admin] " + actor.getName() + " " + summary);
    }

    /**
     * A player's name; "Server" for null, and a short id fragment for a player the server has no
     * name for.
     */
    public static String name(@Nullable UUID uuid) {
        return uuid == null ? SERVER : BanService.name(uuid);
    }
}
