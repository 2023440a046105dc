/*
 * Stand-in for the outside API type org.bukkit.event.player.AsyncPlayerPreLoginEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player is logging in; fired off the main thread before the player joins. */
public class AsyncPlayerPreLoginEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final String name;
    private final UUID uniqueId;

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    /** The name of the player logging in. */
    public String getName() {
        return name;
    }

    /** The UUID of the player logging in. */
    public UUID getUniqueId() {
        return uniqueId;
    }
}
