/*
 * Stand-in for the outside API type org.bukkit.event.entity.EntityEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about one entity. */
public abstract class EntityEvent extends Event {

    protected Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    /** The entity the event is about. */
    public Entity getEntity() {
        return entity;
    }
}
