/*
 * Stand-in for the outside API type org.bukkit.inventory.ItemStack, written from the plugin's calls; not the real library.
 */
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

import standin.StandInItemMeta;

/** A stack of items of one material, with optional meta. */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private @Nullable StandInItemMeta meta;

    /** One item of this material. */
    public ItemStack(Material type) {
        this(type, 1);
    }

    /** A stack of this material. */
    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public void setType(Material type) { this.type = Objects.requireNonNull(type, "type"); }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /** The largest stack of this material. */
    public int getMaxStackSize() { return 64; }

    /** Whether meta was set on this stack. */
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta (fresh when none is set); null for air. */
    public @Nullable ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    /** Sets a copy of the meta (null clears it); true when applied. */
    public boolean setItemMeta(@Nullable ItemMeta meta) {
        this.meta = meta == null ? null : ((StandInItemMeta) meta).clone();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(@Nullable ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && hasItemMeta() == other.hasItemMeta()
                && (!hasItemMeta() || meta.equals(other.meta));
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
