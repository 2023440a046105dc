/*
 * Stand-in for the outside API type org.bukkit.event.HandlerList, written from the plugin's calls; not the real library.
 */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * The handlers registered for one event type. The plugin manager registers each handler method
 * here; calling runs them in priority order, LOWEST to MONITOR, in registration order within a
 * priority.
 */
public class HandlerList {

    /** One registered handler. */
    private record Handler(Object listener, EventPriority priority, boolean ignoreCancelled,
                           Consumer<Event> call) {
    }

    /** Handlers sorted by priority; replaced as a whole on each change, so calls need no lock. */
    private volatile List<Handler> handlers = List.of();

    /** Adds a handler of {@code listener} that runs {@code call} at the given priority. */
    public synchronized void register(Object listener, EventPriority priority, boolean ignoreCancelled,
                                      Consumer<Event> call) {
        List<Handler> next = new ArrayList<>(handlers);
        next.add(new Handler(listener, priority, ignoreCancelled, call));
        next.sort(Comparator.comparing(Handler::priority)); // stable: keeps registration order
        handlers = List.copyOf(next);
    }

    /**
     * Runs the handlers for {@code event} by priority; handlers marked ignoreCancelled are skipped
     * while the event is cancelled.
     */
    public void call(Event event) {
        for (Handler h : handlers) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            h.call().accept(event);
        }
    }
}
