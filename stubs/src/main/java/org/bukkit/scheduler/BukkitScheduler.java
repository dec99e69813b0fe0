package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the server scheduler: repeating tasks counted in server ticks, run on the tick
 * thread. Not the real API.
 */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(scheduled);
        return scheduled;
    }

    public List<BukkitTask> getPendingTasks() {
        tasks.removeIf(BukkitTask::isCancelled);
        return new ArrayList<>(tasks);
    }

    /** Host side: one server tick, running every task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.isCancelled() && task.nextRunTick <= currentTick) {
                task.nextRunTick += task.period;
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    LogManager.getLogger("Server").warn("A scheduled task generated an exception", e);
                }
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
