/*
 * Stand-in for the outside API type org.bukkit.event.Cancellable, written from the plugin's calls; not the real library.
 */
package org.bukkit.event;

/** An event whose action a listener may stop. */
public interface Cancellable {

    /** Whether a listener has stopped the action. */
    boolean isCancelled();

    /** Stops the action, or lets it go ahead again. */
    void setCancelled(boolean cancel);
}
