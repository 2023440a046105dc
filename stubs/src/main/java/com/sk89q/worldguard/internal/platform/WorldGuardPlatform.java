/*
 * Stand-in for the outside API type com.sk89q.worldguard.internal.platform.WorldGuardPlatform, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The region plugin on one server platform. */
public interface WorldGuardPlatform {

    /** The regions of every world. */
    RegionContainer getRegionContainer();
}
