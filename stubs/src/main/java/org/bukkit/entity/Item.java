/*
 * Stand-in for the outside API type org.bukkit.entity.Item, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public interface Item extends Entity {

    /** The stack it is. */
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
