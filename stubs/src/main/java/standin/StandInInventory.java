/*
 * Stand-in server part (not the real library): a plain inventory of slots, for containers and (as the
 * base of StandInPlayerInventory) players.
 */
package standin;

import java.util.HashMap;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** Slots of item stacks at a location. */
public class StandInInventory implements Inventory {

    private final ItemStack[] slots;
    private final Supplier<@Nullable Location> location;

    /** An inventory of this size at a fixed location (null: none). */
    public StandInInventory(int size, @Nullable Location location) {
        this(size, () -> location == null ? null : location.clone());
    }

    /** An inventory of this size whose location follows a holder. */
    StandInInventory(int size, Supplier<@Nullable Location> location) {
        this.slots = new ItemStack[size];
        this.location = location;
    }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public synchronized @Nullable ItemStack getItem(int slot) { return slots[slot]; }

    @Override
    public synchronized void setItem(int slot, @Nullable ItemStack item) {
        // Keeps the caller's stack object itself, so later changes to it show in the slot and
        // addItem grows it in place, while Bukkit stores a copy.
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null entries are skipped here, while Bukkit rejects a null item with an exception.
            if (item == null || item.getType().isAir()) continue;
            int amount = item.getAmount();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                ItemStack in = slots[s];
                if (in != null && in.isSimilar(item) && in.getAmount() < in.getMaxStackSize()) {
                    int moved = Math.min(amount, in.getMaxStackSize() - in.getAmount());
                    in.setAmount(in.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < slots.length && amount > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, item.getMaxStackSize()));
                    slots[s] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public synchronized ItemStack[] getContents() { return slots.clone(); }

    @Override
    public synchronized boolean contains(Material material) {
        for (ItemStack s : slots) if (s != null && s.getType() == material) return true;
        return false;
    }

    @Override
    public @Nullable Location getLocation() { return location.get(); }
}
