/*
 * Stand-in for the outside API type org.bukkit.inventory.EquipmentSlot, written from the plugin's calls; not the real library.
 */
package org.bukkit.inventory;

/** Slots an entity wears or holds things in. */
public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
