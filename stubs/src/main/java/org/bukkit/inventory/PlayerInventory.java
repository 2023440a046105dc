/*
 * Stand-in for the outside API type org.bukkit.inventory.PlayerInventory, written from the plugin's calls; not the real library.
 */
package org.bukkit.inventory;

/** A player's inventory, with its hands. */
public interface PlayerInventory extends Inventory {

    /** The stack in the main hand; an AIR stack when empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    /** The stack in the off hand; an AIR stack when empty. */
    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    /** The hotbar slot (0-8) of the main hand. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
