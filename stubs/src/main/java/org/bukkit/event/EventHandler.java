/*
 * Stand-in for the outside API type org.bukkit.event.EventHandler, written from the plugin's calls; not the real library.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method that receives the event type of its one parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    /** When the handler runs among the others of the same event. */
    EventPriority priority() default EventPriority.NORMAL;

    /** Skip the handler once the event is cancelled. */
    boolean ignoreCancelled() default false;
}
