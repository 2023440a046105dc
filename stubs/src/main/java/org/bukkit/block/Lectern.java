/*
 * Stand-in for the outside API type org.bukkit.block.Lectern, written from the plugin's calls; not the real library.
 */
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** The state of a lectern block, which holds a book. */
public interface Lectern extends BlockState, InventoryHolder {
}
