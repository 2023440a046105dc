/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.PacketEventsAPI, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;

/**
 * The packet library's API for one platform.
 *
 * @param <P> the platform's plugin type
 */
public abstract class PacketEventsAPI<P> {

    /** Sends packets to players. */
    public abstract PlayerManager getPlayerManager();
}
