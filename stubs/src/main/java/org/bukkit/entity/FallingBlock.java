/*
 * Stand-in for the outside API type org.bukkit.entity.FallingBlock, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.jetbrains.annotations.Nullable;

/** A block that falls, such as sand. */
public interface FallingBlock extends Entity {

    /** Where it started falling, or null. */
    @Nullable Location getOrigin();

    BlockData getBlockData();
}
