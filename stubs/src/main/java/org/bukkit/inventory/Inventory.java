/*
 * Stand-in for the outside API type org.bukkit.inventory.Inventory, written from the plugin's calls; not the real library.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.jetbrains.annotations.Nullable;

/** Slots holding item stacks. */
public interface Inventory {

    /** The number of slots. */
    int getSize();

    /** The stack in a slot, or null when empty. */
    @Nullable ItemStack getItem(int slot);

    /** Puts a stack (or null for empty) in a slot. */
    void setItem(int slot, @Nullable ItemStack item);

    /** Adds stacks, filling similar stacks first; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** A copy of every slot (null for empty ones). */
    ItemStack[] getContents();

    /** Whether any slot holds this material. */
    boolean contains(Material material);

    /** Where the inventory is (its block, or its holder), or null. */
    @Nullable Location getLocation();
}
