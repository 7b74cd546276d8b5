// Stands in for the Minecraft server's Bukkit/Paper API: only the members that MCPanel calls.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's main thread, which calls tick() 20 times a second. */
public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        long due;
        Task(Runnable runnable, long due, long period) { this.runnable = runnable; this.due = due; this.period = period; }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    /**
     * The plugin is ignored here, so null works; Bukkit rejects a null or disabled plugin.
     */
    public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 0L); }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(task, currentTick + Math.max(1L, delay), 0L));
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1L, delay), Math.max(1L, period)));
    }

    /** One server tick: runs every task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.due > currentTick) continue;
            if (task.period > 0) task.due += task.period; else tasks.remove(task);
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.WARNING, "A scheduled task failed", e);
            }
        }
    }
}
