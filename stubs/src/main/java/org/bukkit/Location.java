/*
 * Stand-in for the outside API type org.bukkit.Location, written from the plugin's calls; not the real library.
 */
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.jetbrains.annotations.Nullable;

/** A point in a world, with a facing (yaw and pitch). */
public class Location implements Cloneable {

    private @Nullable World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    /** A location facing yaw 0, pitch 0. */
    public Location(@Nullable World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    /** A location with a facing. */
    public Location(@Nullable World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** The world, or null when none is set. */
    public @Nullable World getWorld() { return world; }

    /** Sets the world. */
    public void setWorld(@Nullable World world) { this.world = world; }

    /** The block at this location. */
    public Block getBlock() { return world.getBlockAt(this); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setX(double x) { this.x = x; }

    public void setY(double y) { this.y = y; }

    public void setZ(double z) { this.z = z; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public void setYaw(float yaw) { this.yaw = yaw; }

    public void setPitch(float pitch) { this.pitch = pitch; }

    /** The block coordinate (floor) of x. */
    public int getBlockX() { return (int) Math.floor(x); }

    /** The block coordinate (floor) of y. */
    public int getBlockY() { return (int) Math.floor(y); }

    /** The block coordinate (floor) of z. */
    public int getBlockZ() { return (int) Math.floor(z); }

    /** Adds to the coordinates of this location and returns it. */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /** The squared distance to another location. */
    public double distanceSquared(Location o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The distance to another location. */
    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Location l)) return false;
        return Objects.equals(world, l.world) && Double.compare(x, l.x) == 0 && Double.compare(y, l.y) == 0
                && Double.compare(z, l.z) == 0 && Float.compare(yaw, l.yaw) == 0 && Float.compare(pitch, l.pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",yaw=" + yaw + ",pitch=" + pitch + "}";
    }
}
