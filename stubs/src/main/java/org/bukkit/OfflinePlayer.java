/*
 * Stand-in for the outside API type org.bukkit.OfflinePlayer, written from the plugin's calls; not the real library.
 */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** A player the server knows, online or not. */
public interface OfflinePlayer {

    /** The last known name, or null when unknown. */
    @Nullable String getName();

    /** The player's unique id. */
    UUID getUniqueId();

    /** Whether the player is online now. */
    boolean isOnline();

    /** The online player, or null. */
    @Nullable Player getPlayer();

    /** Whether the player is an operator. */
    boolean isOp();

    /** Whether the player joined this server before. */
    boolean hasPlayedBefore();

    /** When the player was last seen, in epoch milliseconds; 0 if never. */
    long getLastSeen();
}
