/*
 * Stand-in for the outside API type org.bukkit.HeightMap, written from the plugin's calls; not the real library.
 */
package org.bukkit;

/** Which blocks count as the top of a column. */
public enum HeightMap {
    /** Blocks that block motion, or hold a fluid. */
    MOTION_BLOCKING,
    /** As MOTION_BLOCKING, but leaves do not count. */
    MOTION_BLOCKING_NO_LEAVES,
    /** Any block but air. */
    WORLD_SURFACE
}
