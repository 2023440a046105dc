/*
 * Stand-in for the outside API type org.bukkit.entity.Hanging, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** An entity hanging on a block, such as an item frame or a painting. */
public interface Hanging extends Entity {
}
