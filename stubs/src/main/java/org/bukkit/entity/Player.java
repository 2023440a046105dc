/*
 * Stand-in for the outside API type org.bukkit.entity.Player, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.jetbrains.annotations.Nullable;

/** An online player. Messages, titles, sounds and dialogs come from the adventure audience. */
public interface Player extends LivingEntity, CommandSender, OfflinePlayer {

    /** The player's name. */
    @Override
    String getName();

    /** Whether the player is an operator. */
    @Override
    boolean isOp();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    /** Whether the player may fly. */
    boolean getAllowFlight();

    void setAllowFlight(boolean allow);

    boolean isFlying();

    void setFlying(boolean flying);

    /** Whether the player stands on a block. */
    boolean isOnGround();

    /** The player's inventory. */
    PlayerInventory getInventory();

    /** The first non-air block the player looks at within the distance, or null. */
    @Nullable Block getTargetBlockExact(int maxDistance);

    /** Where the player respawns (bed or anchor), or null when none is set. */
    @Nullable Location getRespawnLocation();

    /** Every permission set on the player. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();

    /** Plays a sound at a location, heard by this player only. */
    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Shows particles to this player only. */
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, @Nullable T data);
}
