/*
 * Stand-in for the outside API type org.bukkit.event.hanging.HangingEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

/** An event about a hanging entity (item frame, painting). */
public abstract class HangingEvent extends Event {

    protected Hanging hanging;

    protected HangingEvent(Hanging hanging) {
        this.hanging = hanging;
    }

    /** The hanging entity. */
    public Hanging getEntity() {
        return hanging;
    }
}
