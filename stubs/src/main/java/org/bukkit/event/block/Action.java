/*
 * Stand-in for the outside API type org.bukkit.event.block.Action, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.block;

/** What a player did in an interaction. */
public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR,
    /** Stepping on a block, such as a pressure plate or farmland. */
    PHYSICAL
}
