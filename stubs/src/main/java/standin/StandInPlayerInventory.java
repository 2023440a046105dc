/*
 * Stand-in server part (not the real library): a player's inventory: 36 slots (0-8 the hotbar), the
 * held hotbar slot, and the off hand.
 */
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.Nullable;

/** A player's slots and hands. */
public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private int held;
    /**
     * The off hand is kept apart from the 36 slots here. The real player inventory counts it as
     * slot 40 of 41, with the armour slots.
     */
    private @Nullable ItemStack offHand;

    StandInPlayerInventory(StandInPlayer holder) {
        super(36, holder::getLocation);
    }

    @Override
    public synchronized ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s == null ? new ItemStack(Material.AIR) : s;
    }

    @Override
    public synchronized void setItemInMainHand(@Nullable ItemStack item) { setItem(held, item); }

    @Override
    public synchronized ItemStack getItemInOffHand() {
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    @Override
    public synchronized void setItemInOffHand(@Nullable ItemStack item) {
        offHand = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public synchronized int getHeldItemSlot() { return held; }

    @Override
    public synchronized void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
