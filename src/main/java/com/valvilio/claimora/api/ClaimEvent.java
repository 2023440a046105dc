/*
 * The common base of the plugin's claim events: a Bukkit event that a listener can cancel to stop
 * the change. Each subclass keeps its own handler list and its own getters.
 */
package com.valvilio.claimora.api;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A cancellable claim event, fired on the main thread before the change is made. */
public abstract class ClaimEvent extends Event implements Cancellable {

    private boolean cancelled;

    /** Whether a listener has cancelled the change. */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** Cancels the change, or lets it go ahead again. */
    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
