/*
 * Stand-in for the outside API type org.bukkit.block.data.BlockData, written from the plugin's calls; not the real library.
 */
package org.bukkit.block.data;

import org.bukkit.Material;

/** The data of one block: its material and its properties. */
public interface BlockData extends Cloneable {

    /** The block's material. */
    Material getMaterial();

    /** The data as text, such as {@code minecraft:wheat[age=7]}. */
    String getAsString();

    /** An independent copy. */
    BlockData clone();
}
