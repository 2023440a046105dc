/*
 * Stand-in for the outside API type com.sk89q.worldguard.protection.ApplicableRegionSet, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/** The regions that a query found. */
public interface ApplicableRegionSet extends Iterable<ProtectedRegion> {
}
