/*
 * Stand-in for the outside API type io.papermc.paper.connection.PlayerCommonConnection, written from the plugin's calls; not the real library.
 */
package io.papermc.paper.connection;

/** A player's connection in any phase (configuration or game). */
public interface PlayerCommonConnection {
}
