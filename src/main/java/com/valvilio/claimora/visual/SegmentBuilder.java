/*
 * Produces the beam segments, as axis-aligned boxes, that outline a rectangular region's border,
 * plus single-block markers, for one viewer position and draw radius. border() walks each of the
 * four edges with edge(), which samples one column per block through height(), groups equal
 * heights into horizontal runs and joins height changes with vertical pieces; corner pillars are
 * added afterwards. height() gives the surface, or with a follow height it searches nearby for an
 * open block over a solid one. Columns in unloaded chunks or outside the horizontal radius add
 * nothing to the output list.
 */
package com.valvilio.claimora.visual;

import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Rect;

import java.util.List;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Builds the beam segments for a region's perimeter as seen by one viewer.
 * Each edge is walked block by block, cut into straight runs wherever the
 * height changes or the run reaches {@link #MAX_RUN}, and joined by a vertical
 * segment where two neighbouring runs sit at different heights. Pillars mark
 * the four corners. Only columns within {@code radius} of the centre are drawn.
 *
 * <p>This class only describes the shape; entity ids and diffing against what
 * is already on screen belong to {@link VisualService}.
 */
public final class SegmentBuilder {

    /** Longest horizontal run before it is split into another segment. */
    private static final int MAX_RUN = 32;
    /**
     * Height in blocks of corner pillars and marker columns.
     */
    private static final float PILLAR_HEIGHT = 2.5F;
    /** Keeps beams just above the top face of the block below. */
    private static final double LIFT = 0.01D;
    /** Marker for "follow the surface" rather than a viewer's height. */
    public static final int SURFACE = Integer.MIN_VALUE;
    /**
     * A viewer counts as underground only when their feet are more than this many blocks below the
     * ground; the same value limits the upward floor search.
     */
    private static final int UNDERGROUND_DEPTH = 4;
    /**
     * How many blocks below the follow height height() searches for a floor.
     */
    private static final int SCAN_DOWN = 8;
    private static final int SCAN_UP = UNDERGROUND_DEPTH;

    private final World world;
    private final double centerX;
    private final double centerZ;
    /**
     * Squared once so inRadius can compare without a square root.
     */
    private final double radiusSq;
    /**
     * Beam thickness in blocks; pillars and markers are twice this wide.
     */
    private final float t;
    /**
     * When not {@link #SURFACE}: the height to follow underground. Columns whose
     * surface is above it are drawn at a nearby floor around this height instead.
     */
    private final int followY;
    /**
     * Cached so isFloor can reject reads below the world without asking the world each time.
     */
    private final int minHeight;

    /** Surface-following builder. */
    public SegmentBuilder(World world, double centerX, double centerZ, int radius, float thickness) {
        // SURFACE makes height() always return the plain surface.
        this(world, centerX, centerZ, radius, thickness, SURFACE);
    }

    /**
     * @param followY the height to follow underground, or {@link #SURFACE} to
     *                follow the ground
     */
    public SegmentBuilder(World world, double centerX, double centerZ, int radius, float thickness, int followY) {
        this.world = world;
        this.centerX = centerX;
        this.centerZ = centerZ;
        // Cast before multiplying so a radius above 46340 cannot overflow int.
        this.radiusSq = (double) radius * radius;
        this.t = thickness;
        this.followY = followY;
        this.minHeight = world.getMinHeight();
    }

    /** Builder centred on {@code player}; see {@link #followY(Player, int)}. */
    public static SegmentBuilder forViewer(Player player, int radius, float thickness, int minimumY) {
        // The centre uses the exact x/z position, not the block, so the draw radius moves smoothly
        // with the viewer.
        Location loc = player.getLocation();
        return new SegmentBuilder(player.getWorld(), loc.getX(), loc.getZ(),
                radius, thickness, followY(player, minimumY));
    }

    /**
     * The height to follow for {@code viewer}: {@link #SURFACE} when their chunk is
     * not loaded or they are no more than {@link #UNDERGROUND_DEPTH} blocks below
     * the surface, otherwise their feet height, raised to {@code minimumY} if given.
     */
    public static int followY(Player viewer, int minimumY) {
        Location at = viewer.getLocation();
        World world = viewer.getWorld();
        int x = at.getBlockX();
        int z = at.getBlockZ();

        // Avoid loading the chunk just to read its height.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return SURFACE;
        }

        int feet = at.getBlockY();
        // The + 1 gives the first block above the highest motion-blocking block, ignoring leaves.
        int ground = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
        // Example: ground 70 and feet 66 give 66 >= 66, so SURFACE; feet 65 switch to following
        // 65.
        if (feet >= ground - UNDERGROUND_DEPTH) {
            return SURFACE;
        }

        // NO_MINIMUM_Y means no minimum; e.g. feet 20 with minimumY 30 follow 30.
        return minimumY == Settings.NO_MINIMUM_Y ? feet : Math.max(feet, minimumY);
    }

    /** All four edges and corner pillars of the perimeter, written into {@code out}. */
    public void border(Rect r, Style style, List<Segment> out) {
        // Beams run on block faces: min edges lie on the near face of the first block, max edges
        // on maxZ + 1 or maxX + 1, the far face, while height is still sampled from the block just
        // inside the region.
        edge(true, r.minZ(), r.minZ(), r.minX(), r.maxX(), style, out);
        edge(true, r.maxZ() + 1, r.maxZ(), r.minX(), r.maxX(), style, out);
        edge(false, r.minX(), r.minX(), r.minZ(), r.maxZ(), style, out);
        edge(false, r.maxX() + 1, r.maxX(), r.minZ(), r.maxZ(), style, out);

        // Pillars stand on the four outer corner points and take their height from the inside
        // corner block.
        pillar(r.minX(), r.minZ(), r.minX(), r.minZ(), style, out);
        pillar(r.maxX() + 1, r.minZ(), r.maxX(), r.minZ(), style, out);
        pillar(r.minX(), r.maxZ() + 1, r.minX(), r.maxZ(), style, out);
        pillar(r.maxX() + 1, r.maxZ() + 1, r.maxX(), r.maxZ(), style, out);
    }

    /** Marks one block with an upright column centred over it. */
    public void marker(int blockX, int blockZ, Style style, List<Segment> out) {
        int y = height(blockX, blockZ);
        // Integer.MIN_VALUE means the chunk is not loaded, so nothing is drawn; unlike edges and
        // pillars, markers do not check the radius.
        if (y == Integer.MIN_VALUE) {
            return;
        }
        float w = t * 2.0F;
        // Centred on the block: with t = 0.05 it spans blockX + 0.45 to + 0.55.
        out.add(new Segment(blockX + 0.5D - t, y + LIFT, blockZ + 0.5D - t, w, PILLAR_HEIGHT, w, style));
    }

    // ---- internals ----------------------------------------------------------

    /**
     * Walks one edge line ({@code line} is the constant coordinate where the beam is
     * drawn, {@code column} the block coordinate sampled for height) from
     * {@code along0} to {@code along1} inclusive.
     */
    private void edge(boolean alongX, int line, int column, int along0, int along1, Style style, List<Segment> out) {
        // runFrom is where the open run starts, runFloor its height (Integer.MIN_VALUE when no run
        // is open), prevFloor the height of the previous column.
        int runFrom = 0;
        int runFloor = Integer.MIN_VALUE;
        int prevFloor = Integer.MIN_VALUE;

        // One step past the end so the last run is flushed.
        for (int a = along0; a <= along1 + 1; a++) {
            int floor = Integer.MIN_VALUE;
            // The extra step keeps floor at Integer.MIN_VALUE, which can never continue a run, so
            // the last run is always written.
            if (a <= along1) {
                int x = alongX ? a : column;
                int z = alongX ? column : a;
                // Radius is tested at the block centre.
                if (inRadius(x + 0.5D, z + 0.5D)) {
                    floor = height(x, z);
                }
            }
            // Example with heights 64, 64, 65 from a = 0: a = 1 continues; a = 2 closes run 0..2
            // at 64, adds a vertical at 2 from 64 to 65 and opens a run at 2; the extra step
            // closes 2..3 at 65.
            boolean continues = runFloor != Integer.MIN_VALUE
                    && floor == runFloor
                    && a - runFrom < MAX_RUN;

            if (continues) {
                prevFloor = floor;
                continue;
            }
            if (runFloor != Integer.MIN_VALUE) {
                // The run covers blocks runFrom to a - 1, so its length is a - runFrom.
                horizontal(alongX, line, runFrom, a, runFloor, style, out);
            }
            // A vertical is added only between two drawn columns of different height; a split at
            // MAX_RUN on equal heights adds none, and a skipped column leaves a gap.
            if (prevFloor != Integer.MIN_VALUE && floor != Integer.MIN_VALUE && floor != prevFloor) {
                vertical(alongX, line, a, Math.min(floor, prevFloor), Math.max(floor, prevFloor), style, out);
            }
            runFrom = a;
            // When floor is Integer.MIN_VALUE no run is opened, so skipped columns draw nothing.
            runFloor = floor;
            prevFloor = floor;
        }
    }

    private void horizontal(boolean alongX, int line, int from, int to, int y, Style style, List<Segment> out) {
        // Length runs along the edge axis; the cross-section is t by t, centred on the line and
        // lifted just above y.
        float len = to - from;
        double o = line - t / 2.0D;
        double h = y + LIFT;
        if (alongX) {
            out.add(new Segment(from, h, o, len, t, t, style));
        } else {
            out.add(new Segment(o, h, from, t, t, len, style));
        }
    }

    private void vertical(boolean alongX, int line, int along, int lo, int hi, Style style, List<Segment> out) {
        // Adding t makes the piece reach the top face of the higher beam: lo 64, hi 65, t 0.1
        // spans 64.01 to 65.11.
        float len = (hi - lo) + t;
        double o = line - t / 2.0D;
        // Centred on the block boundary where the height changes.
        double a = along - t / 2.0D;
        double h = lo + LIFT;
        if (alongX) {
            out.add(new Segment(a, h, o, t, len, t, style));
        } else {
            out.add(new Segment(o, h, a, t, len, t, style));
        }
    }

    private void pillar(int lineX, int lineZ, int sampleX, int sampleZ, Style style, List<Segment> out) {
        // Unlike edge columns, the radius is tested at the corner point itself.
        if (!inRadius(lineX, lineZ)) {
            return;
        }
        int y = height(sampleX, sampleZ);
        if (y == Integer.MIN_VALUE) {
            return;
        }
        float w = t * 2.0F;
        out.add(new Segment(lineX - t, y + LIFT, lineZ - t, w, PILLAR_HEIGHT, w, style));
    }

    private boolean inRadius(double x, double z) {
        double dx = x - centerX;
        double dz = z - centerZ;
        // Cylinder test: Y is ignored.
        return dx * dx + dz * dz <= radiusSq;
    }

    /**
     * The height to draw at for a column: its surface, or, when following a height
     * below that surface, the nearest floor around {@link #followY}.
     */
    private int height(int x, int z) {
        int floor = surface(x, z);
        // The plain surface is returned for unloaded chunks, surface mode, or when the surface is
        // already at or below the follow height.
        if (floor == Integer.MIN_VALUE
                || followY == SURFACE
                || floor <= followY) {
            return floor;
        }

        // Search outward from the follow line, checking below before above at each distance.
        for (int d = 0; d <= SCAN_DOWN; d++) {
            if (isFloor(x, followY - d, z)) {
                return followY - d;
            }
            // Upward search stops at SCAN_UP and stays strictly below the surface.
            if (d > 0 && d <= SCAN_UP && followY + d < floor && isFloor(x, followY + d, z)) {
                return followY + d;
            }
        }
        // Nothing nearby to stand on.
        return followY;
    }

    /** Open block with a solid block beneath it. */
    private boolean isFloor(int x, int y, int z) {
        // The block below would lie beneath the world's floor.
        if (y - 1 < minHeight) {
            return false;
        }
        return !world.getType(x, y, z).isSolid() && world.getType(x, y - 1, z).isSolid();
    }

    /**
     * First block above the highest motion-blocking block, ignoring leaves, or
     * {@link Integer#MIN_VALUE} when the chunk is not loaded.
     */
    private int surface(int x, int z) {
        // Unloaded columns yield Integer.MIN_VALUE, which every caller treats as "draw nothing
        // here"; this also keeps the height read from loading the chunk.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return Integer.MIN_VALUE;
        }
        return world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
    }
}
