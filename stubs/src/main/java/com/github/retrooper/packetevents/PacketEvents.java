/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.PacketEvents, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents;

/** Entry point of the packet library. */
public final class PacketEvents {

    private PacketEvents() {}

    /** The library's API, which sends packets to players. */
    public static PacketEventsAPI<?> getAPI() {
        return standin.Packets.API;
    }
}
