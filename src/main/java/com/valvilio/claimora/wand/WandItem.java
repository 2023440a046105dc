/*
 * The claim wand as an item. It is always a golden shovel, named and lored from messages.yml, and
 * carries a byte under the plugin's own key in its persistent data. isWand looks only at that mark,
 * so a renamed wand still counts and a plain golden shovel does not. giveWithFeedback hands a new
 * wand to a player who carries none, and otherwise only says that they already have one.
 */
package com.valvilio.claimora.wand;

import com.valvilio.claimora.Claimora;
import com.valvilio.claimora.config.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Builds and recognises the claim wand.
 *
 * <p>The mark in the persistent data is what makes an item the wand; its name and lore are only
 * what the player sees, and are read from messages.yml each time a wand is made, so a reload of
 * the messages shows on the next wand handed out.
 */
public final class WandItem {

    /** The one item type every wand has. */
    private static final Material TYPE = Material.GOLDEN_SHOVEL;
    /** The value stored under the wand key; only its presence is checked. */
    private static final byte MARK = 1;

    private final Messages messages;
    /** The plugin's own key, "claimora:wand", under which the mark is stored. */
    private final NamespacedKey key;

    public WandItem(Claimora plugin, Messages messages) {
        this.messages = messages;
        this.key = new NamespacedKey(plugin, "wand");
    }

    /** A new wand, named and lored from the current messages. */
    private ItemStack create() {
        ItemStack item = new ItemStack(TYPE);
        ItemMeta meta = item.getItemMeta();
        // Item names show in italics unless told otherwise; a template that sets its own style
        // keeps it.
        meta.displayName(plain(messages.get("wand-name")));
        List<Component> lore = new ArrayList<>();
        for (Component line : messages.list("wand-lore")) lore.add(plain(line));
        meta.lore(lore);
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, MARK);
        item.setItemMeta(meta);
        return item;
    }

    /** True when the item carries the wand mark; null, air and every other item are false. */
    public boolean isWand(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        ItemMeta meta = item.getItemMeta();
        // Items without meta cannot carry the mark.
        return meta != null && meta.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    /**
     * Gives the player a wand with a message, or tells them they already carry one. A wand that
     * does not fit into a full inventory is dropped at the player's feet.
     */
    public void giveWithFeedback(Player player) {
        PlayerInventory inventory = player.getInventory();
        // Every slot counts, the off hand and armour included, so a second wand is never handed
        // out to someone who already has one somewhere on them.
        for (ItemStack item : inventory.getContents()) {
            if (isWand(item)) {
                messages.send(player, "wand-already");
                return;
            }
        }
        Map<Integer, ItemStack> left = inventory.addItem(create());
        for (ItemStack item : left.values()) {
            player.getWorld().dropItem(player.getLocation(), item);
        }
        messages.send(player, "wand-given");
    }

    /** Turns off the default italics of item text, leaving a style the template set itself. */
    private static Component plain(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
