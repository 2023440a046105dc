/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerTeleportEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player is teleported; cancelling keeps the player where they are. */
public class PlayerTeleportEvent extends PlayerMoveEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    /** What moves the player. */
    public TeleportCause getCause() {
        return cause;
    }

    /** What moves a player. */
    public enum TeleportCause {
        /** A thrown ender pearl lands. */
        ENDER_PEARL,
        /** An item's effect, such as a chorus fruit. */
        CONSUMABLE_EFFECT,
        /** Getting off a vehicle. */
        DISMOUNT,
        /** A command. */
        COMMAND,
        /** A plugin. */
        PLUGIN,
        /** Anything else. */
        UNKNOWN
    }
}
