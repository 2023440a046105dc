/*
 * Stand-in for the outside API type org.bukkit.event.hanging.HangingBreakEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A hanging entity is about to break. */
public class HangingBreakEvent extends HangingEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** The handlers of this event type. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final RemoveCause cause;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    /** Why it breaks. */
    public RemoveCause getCause() {
        return cause;
    }

    /** Why a hanging entity breaks. */
    public enum RemoveCause {
        /** Broken by an entity. */
        ENTITY,
        /** Broken by an explosion. */
        EXPLOSION,
        /** Its place was taken by a block. */
        OBSTRUCTION,
        /** The block it hangs on is gone. */
        PHYSICS,
        /** Anything else. */
        DEFAULT
    }
}
