/*
 * Stand-in for the outside API type io.github.retrooper.packetevents.util.SpigotConversionUtil, written from the plugin's calls; not the real library.
 */
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

import org.bukkit.block.data.BlockData;

/** Converts server objects to packet-library ones. */
public final class SpigotConversionUtil {

    private SpigotConversionUtil() {}

    /** The block state of this block data; the stand-in's global id is the material's ordinal. */
    public static WrappedBlockState fromBukkitBlockData(BlockData blockData) {
        return new WrappedBlockState(blockData.getMaterial().ordinal());
    }
}
