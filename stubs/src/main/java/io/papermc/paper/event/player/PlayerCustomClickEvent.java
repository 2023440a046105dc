/*
 * Stand-in for the outside API type io.papermc.paper.event.player.PlayerCustomClickEvent, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

/** Fired when a client sends a custom click, e.g. by pressing a dialog button. */
public class PlayerCustomClickEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Key identifier;
    private final @Nullable DialogResponseView response;
    private final PlayerCommonConnection connection;

    /** A click with its key, the dialog's input values (null when none came) and the connection it came on. */
    public PlayerCustomClickEvent(Key identifier, @Nullable DialogResponseView response,
                                  PlayerCommonConnection connection) {
        this.identifier = identifier;
        this.response = response;
        this.connection = connection;
    }

    /** The key of the click. */
    public Key getIdentifier() {
        return identifier;
    }

    /** The input values sent with the click, or null. */
    public @Nullable DialogResponseView getDialogResponseView() {
        return response;
    }

    /** The connection the click came on. */
    public PlayerCommonConnection getCommonConnection() {
        return connection;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
