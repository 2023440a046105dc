/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerArmorStandManipulateEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player takes or puts an item on an armour stand. */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public PlayerArmorStandManipulateEvent(Player player, ArmorStand stand) {
        super(player, stand);
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) clicked;
    }
}
