/*
 * Stand-in for the outside API type org.bukkit.inventory.meta.ItemMeta, written from the plugin's calls; not the real library.
 */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.Nullable;

/** The extra data of an item: name, lore and plugin data. */
public interface ItemMeta extends Cloneable {

    /** The custom name, or null. */
    @Nullable Component displayName();

    void displayName(@Nullable Component name);

    /** The lore lines, or null. */
    @Nullable List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);

    /** The plugin data of the item. */
    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
