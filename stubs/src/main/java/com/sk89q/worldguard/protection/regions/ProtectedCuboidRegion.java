/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

/** A box-shaped region. */
public class ProtectedCuboidRegion extends ProtectedRegion {

    /** The box between two corners, both included. */
    public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
        super(id, pt1, pt2);
    }
}
