/*
 * Stand-in for the outside API type org.bukkit.Bukkit, written from the plugin's calls (and bStats'
 * Metrics); not the real library. Every static method hands the call to the running server.
 */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.Nullable;

/** Static access to the one running server. */
public final class Bukkit {

    /** The running server; set by the stand-in server when it starts. */
    private static Server server;

    private Bukkit() {}

    /** Sets the running server (a new stand-in server replaces the old one). */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    /** The running server. */
    public static Server getServer() {
        return server;
    }

    /** The server software's name. */
    public static String getName() {
        return server.getName();
    }

    /** The server software's version text. */
    public static String getVersion() {
        return server.getVersion();
    }

    /** True when the server checks accounts. */
    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    /** A snapshot of the online players. */
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** The online player with this UUID, or null. */
    public static @Nullable Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    /** The online player with exactly this name (any case), or null. */
    public static @Nullable Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    /** The player with this UUID, online or not. */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    /** The player known by this name, or null when the server never saw it. */
    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    /** The world with this UUID, or null. */
    public static @Nullable World getWorld(UUID id) {
        return server.getWorld(id);
    }

    /** The world with this name, or null. */
    public static @Nullable World getWorld(String name) {
        return server.getWorld(name);
    }

    /** The entity with this UUID, or null. */
    public static @Nullable Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    /** The task scheduler. */
    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** The plugin manager. */
    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** The services registry. */
    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    /** The console as a command sender. */
    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    /** The number of the current tick. */
    public static int getCurrentTick() {
        return server.getCurrentTick();
    }

    /** True on the server's main thread. */
    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    /** Block data of the given material in its default state. */
    public static BlockData createBlockData(Material material) {
        return server.createBlockData(material);
    }

    /** Server internals. */
    public static UnsafeValues getUnsafe() {
        return server.getUnsafe();
    }

    /** A profile holding only this UUID. */
    public static PlayerProfile createProfile(UUID id) {
        return server.createProfile(id);
    }
}
