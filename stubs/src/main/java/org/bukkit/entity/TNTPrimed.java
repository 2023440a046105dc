/*
 * Stand-in for the outside API type org.bukkit.entity.TNTPrimed, written from the plugin's calls; not the real library.
 */
package org.bukkit.entity;

import org.jetbrains.annotations.Nullable;

/** Lit TNT. */
public interface TNTPrimed extends Entity {

    /** Who lit it, or null. */
    @Nullable Entity getSource();

    void setSource(@Nullable Entity source);
}
