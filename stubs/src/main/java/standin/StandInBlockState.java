/*
 * Stand-in server part (not the real library): a block state. A container's state also holds the
 * block's inventory, so the plugin's "instanceof InventoryHolder" test finds containers.
 */
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lectern;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block's position with a data that may differ from the world until {@link #update}. */
public class StandInBlockState implements BlockState {

    private final StandInBlock block;
    private final BlockData data;

    StandInBlockState(StandInBlock block, BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    /** A state of a block with the given data (e.g. what the block is about to become). */
    public static StandInBlockState of(Block block, BlockData data) {
        StandInBlock b = (StandInBlock) block;
        if (data.getMaterial() == Material.LECTERN) return new LecternState(b, data);
        return data.getMaterial().hasKind('c') ? new Container(b, data) : new StandInBlockState(b, data);
    }

    @Override
    public Material getType() { return data.getMaterial(); }

    @Override
    public BlockData getBlockData() { return data.clone(); }

    @Override
    public Block getBlock() { return block; }

    @Override
    public World getWorld() { return block.getWorld(); }

    @Override
    public Location getLocation() { return block.getLocation(); }

    @Override
    public int getX() { return block.getX(); }

    @Override
    public int getY() { return block.getY(); }

    @Override
    public int getZ() { return block.getZ(); }

    /** Writes the data into the world. Without force, only when the block's type still matches. */
    @Override
    public boolean update(boolean force) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data);
        return true;
    }

    @Override
    public String toString() { return "BlockState{" + getLocation() + " " + data + "}"; }

    /** The state of a container block, holding the block's inventory. */
    static class Container extends StandInBlockState implements InventoryHolder {
        Container(StandInBlock block, BlockData data) { super(block, data); }

        @Override
        public Inventory getInventory() { return ((StandInBlock) getBlock()).inventory(); }
    }

    /** The state of a lectern. */
    static final class LecternState extends Container implements Lectern {
        LecternState(StandInBlock block, BlockData data) { super(block, data); }
    }
}
