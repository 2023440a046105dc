/*
 * Stand-in for the outside API type org.bukkit.inventory.InventoryHolder, written from the plugin's calls; not the real library.
 */
package org.bukkit.inventory;

/** Something that holds an inventory, such as a chest's block state. */
public interface InventoryHolder {

    Inventory getInventory();
}
