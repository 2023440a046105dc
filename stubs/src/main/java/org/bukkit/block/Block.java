/*
 * Stand-in for the outside API type org.bukkit.block.Block, written from the plugin's calls; not the real library.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position of a world. */
public interface Block {

    /** The block's type. */
    Material getType();

    /** Replaces the block with a fresh block of this type. */
    void setType(Material type);

    /** The block's data. */
    BlockData getBlockData();

    /** Replaces the block's data (and so its type). */
    void setBlockData(BlockData data);

    /** A snapshot of the block; a container's state holds its inventory. */
    BlockState getState();

    /** A state of the block; the stand-in makes no difference between snapshots and live states. */
    BlockState getState(boolean useSnapshot);

    /** The neighbour on a side. */
    Block getRelative(BlockFace face);

    /** The block at an offset. */
    Block getRelative(int dx, int dy, int dz);

    /** The block's world. */
    World getWorld();

    int getX();

    int getY();

    int getZ();

    /** The block's corner as a location. */
    Location getLocation();

    /** Whether the block is air. */
    boolean isEmpty();
}
