/*
 * Stand-in for the outside API type org.bukkit.Tag, written from the plugin's calls; not the real library.
 * Each tag is a fixed set of the Material constants present in this stand-in.
 */
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

/** A named group of values. */
public interface Tag<T> {

    Tag<Material> DOORS = of(EnumSet.of(Material.OAK_DOOR, Material.IRON_DOOR));
    Tag<Material> TRAPDOORS = of(EnumSet.of(Material.OAK_TRAPDOOR));
    Tag<Material> FENCE_GATES = of(EnumSet.of(Material.OAK_FENCE_GATE));
    Tag<Material> BUTTONS = of(EnumSet.of(Material.STONE_BUTTON, Material.OAK_BUTTON));
    Tag<Material> BEDS = of(EnumSet.of(Material.RED_BED, Material.WHITE_BED));
    Tag<Material> PRESSURE_PLATES = of(EnumSet.of(Material.STONE_PRESSURE_PLATE, Material.OAK_PRESSURE_PLATE));

    /** Whether the value belongs to this tag. */
    boolean isTagged(T value);

    /** The values of this tag. */
    Set<T> getValues();

    /** A tag of a fixed set. */
    private static <T> Tag<T> of(Set<T> values) {
        Set<T> fixed = Set.copyOf(values);
        return new Tag<>() {
            @Override
            public boolean isTagged(T value) { return fixed.contains(value); }

            @Override
            public Set<T> getValues() { return fixed; }
        };
    }
}
