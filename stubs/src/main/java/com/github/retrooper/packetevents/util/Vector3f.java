/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.util.Vector3f, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.util;

/** Three floats. */
public final class Vector3f {

    private final float x;
    private final float y;
    private final float z;

    /** The vector (x, y, z). */
    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
