/*
 * Stand-in for the outside API type com.sk89q.worldedit.world.World, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldedit.world;

/** A world as the region plugin sees it. */
public interface World {

    /** The world's name. */
    String getName();
}
