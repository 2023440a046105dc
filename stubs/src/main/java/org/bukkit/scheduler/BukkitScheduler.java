/*
 * Stand-in for the outside API type org.bukkit.scheduler.BukkitScheduler, written from the plugin's
 * calls (and bStats' Metrics); not the real library.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread, counted in ticks. */
public interface BukkitScheduler {

    /** Runs the task on the main thread on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on the main thread after the delay in ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task on the main thread after the delay, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs the task once on a pool thread, off the main thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Cancels every task of the plugin. */
    void cancelTasks(Plugin plugin);
}
