/*
 * Stand-in for the outside API type org.bukkit.block.data.Directional, written from the plugin's calls; not the real library.
 */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data that faces a side, such as a dispenser. */
public interface Directional extends BlockData {

    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
