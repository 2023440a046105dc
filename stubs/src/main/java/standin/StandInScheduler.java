/*
 * Part of the stand-in server (not the real server): the scheduler. Sync tasks run on the main thread
 * inside StandInServer.tick(), in the order they fall due; async ones on a small pool.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks counted in ticks; any thread may schedule, only tick() runs them. */
public final class StandInScheduler implements BukkitScheduler {

    /** One scheduled task. */
    public static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(int id, Plugin plugin, Runnable body, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        /** True once cancelled (or, for a one-shot task, once run). */
        public boolean isCancelled() {
            return cancelled;
        }

        /** The task's number. */
        public int getTaskId() {
            return id;
        }

        /** The plugin that scheduled it. */
        public Plugin getOwner() {
            return plugin;
        }
    }

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "StandIn async task");
        t.setDaemon(true);
        return t;
    });

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, body, server.currentTick() + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    /** Async tasks wait in the list with a due tick never reached, so only cancel sees them. */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = add(plugin, task, Long.MAX_VALUE - server.currentTick(), -1);
        pool.execute(() -> {
            if (t.cancelled) {
                return;
            }
            try {
                task.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + t.id, e);
            }
            t.cancelled = true;
        });
        return t;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.plugin == plugin) {
                t.cancel();
            }
        }
        tasks.removeIf(Task::isCancelled);
    }

    /** Cancels every task and lets the pool end once running async tasks finish. */
    public synchronized void cancelAll() {
        tasks.forEach(Task::cancel);
        tasks.clear();
        pool.shutdown();
    }

    /** The tasks still waiting (not cancelled), for tests. */
    public synchronized List<Task> pending() {
        return tasks.stream().filter(t -> !t.cancelled).toList();
    }

    /** Runs the tasks due by this tick, on the calling (main) thread. */
    void runDue(long tick) {
        List<Task> due;
        synchronized (this) {
            tasks.removeIf(Task::isCancelled);
            due = tasks.stream().filter(t -> t.nextRun <= tick)
                    .sorted((a, b) -> a.nextRun != b.nextRun ? Long.compare(a.nextRun, b.nextRun)
                            : Integer.compare(a.id, b.id))
                    .toList();
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            try {
                t.body.run();
            } catch (Throwable e) {
                t.plugin.getLogger().log(Level.WARNING, "Plugin " + t.plugin.getDescription().getFullName()
                        + " generated an exception while executing task " + t.id, e);
            }
            synchronized (this) {
                if (t.period > 0) {
                    t.nextRun = tick + t.period;
                } else {
                    t.cancelled = true;
                }
            }
        }
    }
}
