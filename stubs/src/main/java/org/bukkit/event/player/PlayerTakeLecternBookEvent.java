/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerTakeLecternBookEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player takes the book from a lectern. */
public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Lectern lectern;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public PlayerTakeLecternBookEvent(Player player, Lectern lectern) {
        super(player);
        this.lectern = lectern;
    }

    /** The lectern. */
    public Lectern getLectern() {
        return lectern;
    }
}
