// Stand-in for the Paper API (not Paper): tasks run on the main thread at their tick, in order of scheduling.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * A class here, while Bukkit's scheduler is an interface; the plugin argument is ignored, where
 * Bukkit throws for a disabled plugin.
 */
public class BukkitScheduler {
    /** One scheduled run: next tick it is due, and its period (-1 runs once). */
    public static final class Task implements BukkitTask {
        private final int id;
        private final Runnable body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(int id, Runnable body, long due, long period) { this.id = id; this.body = body; this.due = due; this.period = period; }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ConcurrentLinkedQueue<Task> fromOtherThreads = new ConcurrentLinkedQueue<>();
    private long tick;
    private int nextId = 1;
    private final Thread mainThread = Thread.currentThread();

    public long currentTick() { return tick; }

    public synchronized Task schedule(Runnable body, long delay, long period) {
        Task t = new Task(nextId++, body, tick + Math.max(1, delay), period < 0 ? -1 : Math.max(1, period));
        if (Thread.currentThread() == mainThread) tasks.add(t); else fromOtherThreads.add(t);
        return t;
    }

    /** Runs the tasks due at this tick, and those they schedule for it. */
    public void tick() {
        tick++;
        for (Task t; (t = fromOtherThreads.poll()) != null; ) tasks.add(t);
        for (int i = 0; i < tasks.size(); i++) {
            Task t = tasks.get(i);
            if (t.cancelled || t.due > tick) continue;
            try {
                t.body.run();
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + t.id + " generated an exception", e);
            }
            if (t.period > 0) t.due = tick + t.period; else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    public BukkitTask runTask(Plugin plugin, Runnable r) { return schedule(r, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return schedule(r, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) { return schedule(r, delay, period); }
    public void runTaskLater(Plugin plugin, Consumer<BukkitTask> r, long delay) {
        Task[] self = new Task[1];
        self[0] = schedule(() -> r.accept(self[0]), delay, -1);
    }
    public void runTaskTimer(Plugin plugin, Consumer<BukkitTask> r, long delay, long period) {
        Task[] self = new Task[1];
        self[0] = schedule(() -> r.accept(self[0]), delay, period);
    }
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable r, long delay, long period) { return schedule(r, delay, period).getTaskId(); }

    /** On a worker thread; what it hands back with runTask runs on the main thread. */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable r) {
        // The thread starts at once and runs the body itself, so cancelling the returned task,
        // whose id is always 0, stops nothing; Bukkit's async tasks can be cancelled before they
        // start.
        Task t = new Task(0, r, 0, -1);
        Thread worker = new Thread(r, "Sorcery-async");
        worker.setDaemon(true);
        worker.start();
        return t;
    }

    public synchronized void cancelTask(int id) {
        for (Task t : tasks) if (t.id == id) t.cancel();
        for (Task t : fromOtherThreads) if (t.id == id) t.cancel();
    }
}
