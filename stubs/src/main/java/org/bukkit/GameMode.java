/*
 * Stand-in for the outside API type org.bukkit.GameMode, written from the plugin's calls; not the real library.
 */
package org.bukkit;

/** A player's game mode. */
public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
