/*
 * Stand-in for the outside API type org.bukkit.Server, written from the plugin's calls (and bStats'
 * Metrics, and the stand-in itself); not the real library.
 */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.Nullable;

/** The running server. */
public interface Server {

    /** The server software's name. */
    String getName();

    /** The server software's version text. */
    String getVersion();

    /** The API version, such as {@code 26.1.2-R0.1-SNAPSHOT}. */
    String getBukkitVersion();

    /** True when the server checks accounts. */
    boolean getOnlineMode();

    /** A snapshot of the online players (bStats calls this by reflection too). */
    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this UUID, or null. */
    @Nullable Player getPlayer(UUID id);

    /** The online player with exactly this name (any case), or null. */
    @Nullable Player getPlayerExact(String name);

    /** The player with this UUID, online or not. */
    OfflinePlayer getOfflinePlayer(UUID id);

    /** The player known by this name, or null when the server never saw it. */
    @Nullable OfflinePlayer getOfflinePlayerIfCached(String name);

    /** The world with this UUID, or null. */
    @Nullable World getWorld(UUID id);

    /** The world with this name, or null. */
    @Nullable World getWorld(String name);

    /** The entity with this UUID, or null. */
    @Nullable Entity getEntity(UUID id);

    /** The task scheduler. */
    BukkitScheduler getScheduler();

    /** The plugin manager. */
    PluginManager getPluginManager();

    /** The services registry. */
    ServicesManager getServicesManager();

    /** The console as a command sender. */
    ConsoleCommandSender getConsoleSender();

    /** The command map. */
    CommandMap getCommandMap();

    /** The plugin command known by this name or alias, or null. */
    @Nullable PluginCommand getPluginCommand(String name);

    /** The number of the current tick. */
    int getCurrentTick();

    /** True on the server's main thread. */
    boolean isPrimaryThread();

    /** Block data of the given material in its default state. */
    BlockData createBlockData(Material material);

    /** Server internals. */
    UnsafeValues getUnsafe();

    /** A profile holding only this UUID. */
    PlayerProfile createProfile(UUID id);
}
