/*
 * Stand-in server part (not the real library): the meta of an item stack: name, lore, plugin data.
 */
package standin;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.Nullable;

/** Name, lore and plugin data of an item. */
public final class StandInItemMeta implements ItemMeta {

    private @Nullable Component name;
    private @Nullable List<Component> lore;
    private StandInDataContainer data = new StandInDataContainer();

    @Override
    public @Nullable Component displayName() { return name; }

    @Override
    public void displayName(@Nullable Component name) { this.name = name; }

    @Override
    public @Nullable List<Component> lore() { return lore; }

    @Override
    public void lore(@Nullable List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Whether nothing is set. */
    public boolean isEmpty() { return name == null && lore == null && data.isEmpty(); }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta c = new StandInItemMeta();
        c.name = name;
        c.lore = lore;
        c.data = data.copy();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore)
                && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(name, lore, data); }

    @Override
    public String toString() {
        // The text holds the name as plain text and the plugin data but leaves out the lore,
        // unlike the server's own item meta, whose text includes it.
        return "meta{name=" + (name == null ? null : PlainTextComponentSerializer.plainText().serialize(name))
                + ", data=" + data + "}";
    }
}
