package org.bukkit.scheduler;

/**
 * Stand-in for a scheduled repeating task. Not the real API.
 */
public class BukkitTask {

    final Runnable runnable;
    final long period;
    long nextRunTick;
    private boolean cancelled;

    BukkitTask(Runnable runnable, long firstRunTick, long period) {
        this.runnable = runnable;
        this.nextRunTick = firstRunTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
