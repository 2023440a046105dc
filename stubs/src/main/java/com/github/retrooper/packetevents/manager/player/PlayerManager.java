/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.manager.player.PlayerManager, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Sends packets to players. */
public interface PlayerManager {

    /** Sends one packet to a player (a platform player object). */
    void sendPacket(Object player, PacketWrapper<?> wrapper);
}
