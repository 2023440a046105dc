/*
 * Stand-in server part (not the real library): block data for the stand-in world. A crop's data is
 * Ageable, a facing block's data is Directional, as the plugin's instanceof tests ask.
 */
package standin;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

/** The material of a block and its age and facing, where the material has them. */
public class StandInBlockData implements BlockData {

    final Material material;
    int age;
    BlockFace facing = BlockFace.NORTH;

    StandInBlockData(Material material) {
        this.material = material;
    }

    /** Fresh data of a block material: age 0, facing north. */
    public static StandInBlockData of(Material material) {
        boolean aged = material.maxAge() >= 0;
        boolean facing = material.hasKind('d');
        if (aged && facing) return new AgedFacing(material);
        if (aged) return new Aged(material);
        if (facing) return new Facing(material);
        return new StandInBlockData(material);
    }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        String s = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        boolean aged = this instanceof Ageable;
        boolean facingData = this instanceof Directional;
        if (!aged && !facingData) return s;
        StringBuilder b = new StringBuilder(s).append('[');
        if (aged) b.append("age=").append(age);
        if (aged && facingData) b.append(',');
        if (facingData) b.append("facing=").append(facing.name().toLowerCase(Locale.ROOT));
        return b.append(']').toString();
    }

    @Override
    public StandInBlockData clone() {
        StandInBlockData c = of(material);
        c.age = age;
        c.facing = facing;
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material && d.age == age && d.facing == facing;
    }

    @Override
    public int hashCode() { return Objects.hash(material, age, facing); }

    @Override
    public String toString() { return getAsString(); }

    /** Sets the age, checked against the material's maximum. */
    void age(int value) {
        if (value < 0 || value > material.maxAge()) throw new IllegalArgumentException("age " + value + " out of 0.." + material.maxAge());
        age = value;
    }

    /** Data with an age. */
    static final class Aged extends StandInBlockData implements Ageable {
        Aged(Material m) { super(m); }

        @Override
        public int getAge() { return age; }

        @Override
        public void setAge(int value) { age(value); }

        @Override
        public int getMaximumAge() { return material.maxAge(); }
    }

    /** Data with a facing. */
    static final class Facing extends StandInBlockData implements Directional {
        Facing(Material m) { super(m); }

        @Override
        public BlockFace getFacing() { return facing; }

        @Override
        public void setFacing(BlockFace value) { facing = Objects.requireNonNull(value); }
    }

    /** Data with an age and a facing (cocoa). */
    static final class AgedFacing extends StandInBlockData implements Ageable, Directional {
        AgedFacing(Material m) { super(m); }

        @Override
        public int getAge() { return age; }

        @Override
        public void setAge(int value) { age(value); }

        @Override
        public int getMaximumAge() { return material.maxAge(); }

        @Override
        public BlockFace getFacing() { return facing; }

        @Override
        public void setFacing(BlockFace value) { facing = Objects.requireNonNull(value); }
    }
}
