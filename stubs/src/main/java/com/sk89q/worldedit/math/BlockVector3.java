/*
 * Stand-in for the outside API type com.sk89q.worldedit.math.BlockVector3, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldedit.math;

/** A block position. */
public record BlockVector3(int x, int y, int z) {

    /** The position (x, y, z). */
    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }
}
