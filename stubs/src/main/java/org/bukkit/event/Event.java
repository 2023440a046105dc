/*
 * Stand-in for the outside API type org.bukkit.event.Event, written from the plugin's calls; not the real library.
 */
package org.bukkit.event;

/** Base of every event; each concrete event type hands out its handler list. */
public abstract class Event {

    /** The handlers registered for this event's type. */
    public abstract HandlerList getHandlers();

    /** Whether the default action of an interaction goes ahead. */
    public enum Result {
        /** The action is stopped. */
        DENY,
        /** The server decides. */
        DEFAULT,
        /** The action goes ahead. */
        ALLOW
    }
}
