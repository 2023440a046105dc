/*
 * Stand-in for the outside API type org.bukkit.entity.Rabbit, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

/** A rabbit. */
public interface Rabbit extends Animals {
}
