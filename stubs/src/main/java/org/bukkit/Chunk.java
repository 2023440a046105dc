/*
 * Stand-in for the outside API type org.bukkit.Chunk, written from the plugin's calls; not the real library.
 */
package org.bukkit;

/** A 16 by 16 column of a world. */
public interface Chunk {

    /** Chunk x (block x >> 4). */
    int getX();

    /** Chunk z (block z >> 4). */
    int getZ();

    /** The world of this chunk. */
    World getWorld();

    /** Whether it is loaded. */
    boolean isLoaded();
}
