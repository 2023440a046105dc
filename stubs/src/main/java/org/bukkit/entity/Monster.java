/*
 * Stand-in for the outside API type org.bukkit.entity.Monster, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** A hostile mob such as a zombie. */
public interface Monster extends Enemy {
}
