/*
 * Stand-in for the outside API type org.bukkit.event.hanging.HangingBreakByEntityEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.jetbrains.annotations.Nullable;

/**
 * A hanging entity is broken by an entity. It shares the handler list of
 * {@link HangingBreakEvent}, so break listeners receive it too.
 */
public class HangingBreakByEntityEvent extends HangingBreakEvent {

    private final @Nullable Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, @Nullable Entity remover, RemoveCause cause) {
        super(hanging, cause);
        this.remover = remover;
    }

    /** The entity that breaks it, if known. */
    public @Nullable Entity getRemover() {
        return remover;
    }
}
