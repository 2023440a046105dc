/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.regions.RegionContainer, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The region managers, one per world. */
public final class RegionContainer {

    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    /** The region manager of a world; every loaded world has one. */
    public RegionManager get(World world) {
        return managers.computeIfAbsent(world.getName(), n -> new RegionManager());
    }
}
