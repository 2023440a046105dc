/*
 * Stand-in for the outside API type org.bukkit.scheduler.BukkitTask, written from the plugin's calls;
 * not the real library.
 */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    /** Stops the task; a run in progress finishes. */
    void cancel();
}
