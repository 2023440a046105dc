/*
 * Stand-in for the outside API type com.sk89q.worldguard.WorldGuard, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The region plugin: its flag registry and its regions. */
public final class WorldGuard {

    private static volatile WorldGuard instance = new WorldGuard();

    private final FlagRegistry flags = new FlagRegistry.Simple();
    private final RegionContainer regions = new RegionContainer();
    private final WorldGuardPlatform platform = () -> regions;

    private WorldGuard() {}

    /** The one instance. */
    public static WorldGuard getInstance() {
        return instance;
    }

    /** A fresh instance (no flags, no regions): the stand-in server calls it when the region plugin starts. */
    public static void reset() {
        instance = new WorldGuard();
    }

    /** The registry of region flags. */
    public FlagRegistry getFlagRegistry() {
        return flags;
    }

    /** The server platform, which holds the regions. */
    public WorldGuardPlatform getPlatform() {
        return platform;
    }
}
