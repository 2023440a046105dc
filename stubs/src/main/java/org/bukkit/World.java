/*
 * Stand-in for the outside API type org.bukkit.World, written from the plugin's calls; not the real library.
 */
package org.bukkit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world: blocks, chunks and its spawn. */
public interface World {

    /** The kind of a world. */
    enum Environment { NORMAL, NETHER, THE_END }

    /** The world's name. */
    String getName();

    /** The world's unique id. */
    UUID getUID();

    /** The kind of this world. */
    Environment getEnvironment();

    /** The lowest block y (inclusive). */
    int getMinHeight();

    /** The height limit (exclusive). */
    int getMaxHeight();

    /** The block at a position. */
    Block getBlockAt(int x, int y, int z);

    /** The block at a location. */
    Block getBlockAt(Location location);

    /** The type of the block at a position. */
    Material getType(int x, int y, int z);

    /** The y of the highest block of the column counted by the given height map. */
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    /** The y of the highest non-air block of the column. */
    int getHighestBlockYAt(int x, int z);

    /** The highest block of the column counted by the given height map. */
    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    /** Whether the chunk is loaded. */
    boolean isChunkLoaded(int chunkX, int chunkZ);

    /** The chunk, once loaded. */
    CompletableFuture<Chunk> getChunkAtAsync(int chunkX, int chunkZ);

    /** Drops an item stack at a location, as an item entity. */
    Item dropItem(Location location, ItemStack item);

    /** Where players spawn. */
    Location getSpawnLocation();
}
