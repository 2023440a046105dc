/*
 * Stand-in for the outside API type org.bukkit.block.BlockState, written from the plugin's calls; not the real library.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block's type and data at one position, which may differ from the world until updated. */
public interface BlockState {

    Material getType();

    BlockData getBlockData();

    /** The block at the position. */
    Block getBlock();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    /** Writes this state into the world; true if it was written. */
    boolean update(boolean force);
}
