/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.regions.ProtectedRegion, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/** A named region of blocks with flags set on it. */
public abstract class ProtectedRegion {

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    private final Map<Flag<?>, Object> flags = new ConcurrentHashMap<>();

    /** A region spanning the box between two corners (in any order). */
    protected ProtectedRegion(String id, BlockVector3 a, BlockVector3 b) {
        this.id = id;
        this.min = BlockVector3.at(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        this.max = BlockVector3.at(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
    }

    /** The region's id. */
    public String getId() {
        return id;
    }

    /** The lowest corner. */
    public BlockVector3 getMinimumPoint() {
        return min;
    }

    /** The highest corner. */
    public BlockVector3 getMaximumPoint() {
        return max;
    }

    /** The value of a flag on this region, or null when unset. */
    @SuppressWarnings("unchecked")
    public <V> @Nullable V getFlag(Flag<V> flag) {
        return (V) flags.get(flag);
    }

    /** Sets a flag's value; null unsets it. */
    public <V> void setFlag(Flag<V> flag, @Nullable V value) {
        if (value == null) {
            flags.remove(flag);
        } else {
            flags.put(flag, value);
        }
    }

    /** Whether the boxes of the two regions share a block. */
    public boolean intersects(ProtectedRegion other) {
        return min.x() <= other.max.x() && other.min.x() <= max.x()
                && min.y() <= other.max.y() && other.min.y() <= max.y()
                && min.z() <= other.max.z() && other.min.z() <= max.z();
    }
}
