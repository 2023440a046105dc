/*
 * Stand-in for the outside API type io.papermc.paper.connection.PlayerGameConnection, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.connection;

import org.bukkit.entity.Player;

/** The connection of a player who is in the game. */
public interface PlayerGameConnection extends PlayerCommonConnection {

    /** The player of this connection. */
    Player getPlayer();
}
