/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Removes entities from the client. */
public final class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {

    private final int[] entityIds;

    /** Removes the entities with these ids. */
    public WrapperPlayServerDestroyEntities(int... entityIds) {
        this.entityIds = entityIds.clone();
    }

    /** The ids removed. */
    public int[] getEntityIds() {
        return entityIds.clone();
    }
}
