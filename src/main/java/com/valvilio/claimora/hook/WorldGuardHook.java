/*
 * Vetoes proposed claim rectangles that overlap WorldGuard regions, acting as the claim manager's
 * area guard. registerFlag must run first, at load, to create or adopt the shared state flag kept
 * in a static field. allows consults that flag each time a rectangle is checked. Every rectangle
 * is allowed while the flag is missing, the setting is off, or the world has no region manager.
 * Settings are read through a supplier on each call, so changed settings apply without rebuilding
 * the hook.
 */
package com.valvilio.claimora.hook;

import com.valvilio.claimora.claim.ClaimManager;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.model.Rect;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.World;

/**
 * Optional WorldGuard integration. Registers a {@code claimora-claim} state flag
 * and, when engaged, refuses claims that reach into a WorldGuard region unless
 * that region sets the flag to ALLOW. The global region ({@link #GLOBAL_REGION})
 * is ignored.
 */
public final class WorldGuardHook implements ClaimManager.AreaGuard {

    public static final String FLAG_NAME = "claimora-claim";
    private static final String GLOBAL_REGION = "__global__";

    /**
     * Static and shared by all instances; it stays null when registration fails, which disables
     * the check.
     */
    private static StateFlag flag;

    private final Supplier<Settings> settings;

    public WorldGuardHook(final Supplier<Settings> settings) {
        this.settings = settings;
    }

    /**
     * Attempts to register the flag. Must run before WorldGuard locks its
     * registry.
     */
    public static void registerFlag(final Logger log) {
        final FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
        try {
            final StateFlag created = new StateFlag(FLAG_NAME, false);
            registry.register(created);
            flag = created;
        } catch (final FlagConflictException e) {
            // On a name conflict, an existing flag of the same name is adopted if it is a
            // StateFlag, so its region settings are still honoured.
            final Flag<?> existing = registry.get(FLAG_NAME);
            if (existing instanceof StateFlag state) {
                flag = state;
            } else {
                log.warning("Another plugin already registered a WorldGuard flag named " + FLAG_NAME + ".");
            }
        } catch (final IllegalStateException e) {
            // A locked registry leaves the flag null, so allows lets every claim through.
            log.warning("WorldGuard's flag registry is locked; the " + FLAG_NAME + " flag is unavailable.");
        }
    }

    public static boolean isReady() { return flag != null; }

    @Override
    public boolean allows(final World world, final Rect rect) {
        if (flag == null || !settings.get().worldGuardBlocksRegions()) return true;

        final RegionManager regions = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(world));
        // With no region manager for this world there are no regions to consult.
        if (regions == null) return true;

        // The temporary region spans the whole build height, so any region overlapping the
        // rectangle in x and z counts whatever its vertical extent. For example, heights -64 to
        // 320 give y from -64 to 319, because the maximum height is exclusive.
        final ProtectedCuboidRegion area = new ProtectedCuboidRegion("claimora-check",
                BlockVector3.at(rect.minX(), world.getMinHeight(), rect.minZ()),
                BlockVector3.at(rect.maxX(), world.getMaxHeight() - 1, rect.maxZ()));

        final ApplicableRegionSet touched = regions.getApplicableRegions(area);
        for (final ProtectedRegion region : touched) {
            // The global region covers the whole world, so without this skip it would refuse every
            // claim unless it carried the flag.
            if (GLOBAL_REGION.equals(region.getId())) continue;
            // An unset flag refuses just like DENY. Only an explicit ALLOW lets the claim pass,
            // and one refusing region is enough to reject it.
            if (region.getFlag(flag) != StateFlag.State.ALLOW) return false;
        }
        return true;
    }
}
