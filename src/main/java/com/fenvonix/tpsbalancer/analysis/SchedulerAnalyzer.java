/*
 * Reports a scheduler cause, with no world or chunk, when the Bukkit scheduler holds more than
 * 1000 pending tasks.
 */
package com.fenvonix.tpsbalancer.analysis;

import com.fenvonix.tpsbalancer.TpsBalancerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;

public class SchedulerAnalyzer implements LagAnalyzer, Listener {
    protected final TpsBalancerPlugin plugin;

    public SchedulerAnalyzer(TpsBalancerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onTick() {}

    @Override
    public LagCause analyze() {
        // Check Bukkit scheduler for number of tasks
        int pendingTasks = Bukkit.getScheduler().getPendingTasks().size();
        
        // Example: 1500 pending tasks give (1500 - 1000) / 10 = 50; 1001 to 1009 give severity 0,
        // and 2000 or more cap severity at 100.
        if (pendingTasks > 1000) {
            int severity = Math.min(100, (pendingTasks - 1000) / 10);
            Map<String, Object> meta = new HashMap<>();
            meta.put("pendingTasks", pendingTasks);
            return new LagCause(LagCauseType.SCHEDULER, severity, 60, "unknown", 0, 0, "High number of scheduled tasks detected", meta);
        }
        return null;
    }

    @Override
    public void clearCache() {}

    @Override
    public String getName() {
        return "SchedulerAnalyzer";
    }
}
