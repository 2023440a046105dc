/*
 * Stand-in for the outside API type com.github.retrooper.packetevents.util.Vector3d, written from the plugin's calls; not the real library.
 */
package com.github.retrooper.packetevents.util;

/** Three doubles. */
public final class Vector3d {

    private final double x;
    private final double y;
    private final double z;

    /** The vector (x, y, z). */
    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The x part. */
    public double getX() {
        return x;
    }

    /** The y part. */
    public double getY() {
        return y;
    }

    /** The z part. */
    public double getZ() {
        return z;
    }
}
