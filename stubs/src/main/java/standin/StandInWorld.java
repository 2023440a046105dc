/*
 * Stand-in server part (not the real library): the one flat world. Bedrock at y -64, stone up to
 * y 63, grass at y 64 and air above; blocks that differ from that are kept in a map. Every chunk is
 * loaded. Entities spawned into it get numeric ids.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** A flat world held in memory. */
public final class StandInWorld implements World {

    /** The lowest block y. */
    public static final int MIN_HEIGHT = -64;
    /** The height limit (exclusive). */
    public static final int MAX_HEIGHT = 320;
    /** The y of the grass surface. */
    public static final int SURFACE = 64;

    /** A block position. */
    record Pos(int x, int y, int z) {}

    private final String name;
    private final UUID uid;
    private final Map<Pos, BlockData> changed = new ConcurrentHashMap<>();
    private final Map<Pos, StandInInventory> inventories = new ConcurrentHashMap<>();
    private final Map<Integer, StandInEntity> entities = new ConcurrentHashMap<>();

    /** A world of this name; its UID is derived from the name, so it stays the same across restarts. */
    public StandInWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("StandInWorld:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUID() { return uid; }

    @Override
    public Environment getEnvironment() { return Environment.NORMAL; }

    @Override
    public int getMinHeight() { return MIN_HEIGHT; }

    @Override
    public int getMaxHeight() { return MAX_HEIGHT; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Material getType(int x, int y, int z) { return data(x, y, z).getMaterial(); }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
            Material m = getType(x, y, z);
            boolean counts = switch (heightMap) {
                case WORLD_SURFACE -> !m.isAir();
                case MOTION_BLOCKING -> m.isSolid() || m.hasKind('f');
                case MOTION_BLOCKING_NO_LEAVES -> (m.isSolid() || m.hasKind('f')) && !m.hasKind('l');
            };
            if (counts) return y;
        }
        return MIN_HEIGHT - 1;
    }

    @Override
    public int getHighestBlockYAt(int x, int z) { return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING); }

    @Override
    public Block getHighestBlockAt(int x, int z, HeightMap heightMap) {
        return getBlockAt(x, getHighestBlockYAt(x, z, heightMap), z);
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(new StandInChunk(this, chunkX, chunkZ));
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
    }

    // --- blocks ---------------------------------------------------------------

    /** The block data the flat world has at a position before any change. */
    static Material base(int y) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return Material.AIR;
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        if (y < SURFACE) return Material.STONE;
        if (y == SURFACE) return Material.GRASS_BLOCK;
        return Material.AIR;
    }

    /** The data at a position (shared; callers copy before handing it out). */
    BlockData data(int x, int y, int z) {
        BlockData d = changed.get(new Pos(x, y, z));
        return d != null ? d : StandInBlockData.of(base(y));
    }

    /** Sets the data at a position; outside the height range nothing changes. */
    void setData(int x, int y, int z, BlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        Pos p = new Pos(x, y, z);
        BlockData copy = data.clone();
        if (copy.equals(StandInBlockData.of(base(y)))) changed.remove(p);
        else changed.put(p, copy);
        if (!copy.getMaterial().hasKind('c')) inventories.remove(p);
    }

    /** The inventory of the container block at a position (made when first asked). */
    StandInInventory inventory(int x, int y, int z) {
        return inventories.computeIfAbsent(new Pos(x, y, z),
                p -> new StandInInventory(27, new Location(this, x, y, z)));
    }

    /** Sets the block at a position to a fresh block of this material (a console helper). */
    public void setType(int x, int y, int z, Material type) {
        setData(x, y, z, StandInBlockData.of(type));
    }

    // --- entities -------------------------------------------------------------

    /** Makes an entity of a type (see {@link StandInEntity#TYPES}) at a location without adding it. */
    public StandInEntity create(String type, Location at) {
        Location l = at.clone();
        l.setWorld(this);
        return StandInEntity.create(type, l);
    }

    /** Adds an entity made by {@link #create} to this world. */
    public void add(StandInEntity entity) {
        entities.put(entity.getEntityId(), entity);
    }

    /** Makes and adds an entity of a type at a location; its id is {@code getEntityId()}. */
    public StandInEntity spawn(String type, Location at) {
        StandInEntity e = create(type, at);
        add(e);
        return e;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandInEntity.ItemEntity e = (StandInEntity.ItemEntity) create("item", location);
        e.setItemStack(item);
        add(e);
        return e;
    }

    /** The entity with this numeric id, or null. */
    public @Nullable StandInEntity entity(int id) { return entities.get(id); }

    /** The entity with this unique id, or null (players are not kept here). */
    public @Nullable StandInEntity entity(UUID id) {
        for (StandInEntity e : entities.values()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    /** Every entity of this world, by id. */
    public Collection<StandInEntity> entities() {
        List<StandInEntity> list = new ArrayList<>(entities.values());
        list.sort(Comparator.comparingInt(StandInEntity::getEntityId));
        return list;
    }

    /** Takes a removed entity out of the world. */
    void removeEntity(StandInEntity entity) { entities.remove(entity.getEntityId()); }

    @Override
    public String toString() { return "StandInWorld{" + name + "}"; }

    /** A chunk; every chunk is loaded. */
    record StandInChunk(World getWorld, int getX, int getZ) implements Chunk {
        @Override
        public boolean isLoaded() { return true; }
    }
}
