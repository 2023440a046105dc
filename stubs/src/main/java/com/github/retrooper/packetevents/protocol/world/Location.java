/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.protocol.world.Location, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.protocol.world;

import com.github.retrooper.packetevents.util.Vector3d;

/** A position with a yaw and a pitch. */
public final class Location {

    private final Vector3d position;
    private final float yaw;
    private final float pitch;

    /** A location at this position, facing yaw and pitch. */
    public Location(Vector3d position, float yaw, float pitch) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** The position. */
    public Vector3d getPosition() {
        return position;
    }
}
