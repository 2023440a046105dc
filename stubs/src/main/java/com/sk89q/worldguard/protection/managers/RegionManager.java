/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.managers.RegionManager, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The regions of one world, by id. */
public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    /** Adds a region, replacing one with the same id. */
    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }

    /** The regions that overlap the given region. */
    public ApplicableRegionSet getApplicableRegions(ProtectedRegion area) {
        List<ProtectedRegion> found = new ArrayList<>();
        for (ProtectedRegion region : regions.values()) {
            if (region.intersects(area)) {
                found.add(region);
            }
        }
        return found::iterator;
    }
}
