/*
 * Stand-in for the outside API type com.sk89q.worldedit.bukkit.BukkitAdapter, written from the plugin's calls; not the real library.
 */
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

/** Turns server objects into region-plugin ones. */
public final class BukkitAdapter {

    private BukkitAdapter() {}

    /** The region plugin's view of a server world. */
    public static World adapt(org.bukkit.World world) {
        return new Adapted(world.getName());
    }

    /** A server world known by its name. */
    private record Adapted(String name) implements World {
        @Override
        public String getName() {
            return name;
        }
    }
}
