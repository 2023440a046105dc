/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerChangedWorldEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player has moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
