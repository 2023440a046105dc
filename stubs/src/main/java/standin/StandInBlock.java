/*
 * Stand-in server part (not the real library): a block position of the stand-in world, read and
 * written through the world.
 */
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A view of one position of a {@link StandInWorld}. */
public final class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    /** The block at a position of a world. */
    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() { return world.data(x, y, z).getMaterial(); }

    @Override
    public void setType(Material type) { world.setData(x, y, z, StandInBlockData.of(type)); }

    @Override
    public BlockData getBlockData() { return world.data(x, y, z).clone(); }

    @Override
    public void setBlockData(BlockData data) { world.setData(x, y, z, data); }

    @Override
    public BlockState getState() { return StandInBlockState.of(this, getBlockData()); }

    @Override
    public BlockState getState(boolean useSnapshot) { return getState(); }

    @Override
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    @Override
    public Block getRelative(int dx, int dy, int dz) { return new StandInBlock(world, x + dx, y + dy, z + dz); }

    @Override
    public World getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public boolean isEmpty() { return getType().isAir(); }

    /** The inventory of this container block, made when first asked. */
    StandInInventory inventory() { return world.inventory(x, y, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }

    @Override
    public String toString() { return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}"; }
}
