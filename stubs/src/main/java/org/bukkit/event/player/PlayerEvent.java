/*
 * Stand-in for the outside API type org.bukkit.event.player.PlayerEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about one player. */
public abstract class PlayerEvent extends Event {

    protected Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    /** The player the event is about. */
    public final Player getPlayer() {
        return player;
    }
}
