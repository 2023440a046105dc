/*
 * Stand-in for the outside API type org.bukkit.block.data.Ageable, written from the plugin's calls; not the real library.
 */
package org.bukkit.block.data;

/** Block data with an age, such as a crop. */
public interface Ageable extends BlockData {

    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
