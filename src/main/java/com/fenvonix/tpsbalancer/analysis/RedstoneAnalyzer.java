/*
 * Each analyze call also zeroes the count and moves the reset time forward, so every rate covers
 * only the time since the last reset. Severity grows with the excess over 500 events per second.
 */
package com.fenvonix.tpsbalancer.analysis;

import com.fenvonix.tpsbalancer.TpsBalancerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;

/**
 * Counts redstone events from the start of the analysis cycle (clearCache) to analyze and reports
 * a per-second rate with no location.
 */
public class RedstoneAnalyzer implements LagAnalyzer, Listener {
    protected final TpsBalancerPlugin plugin;
    private int eventCount = 0;
    private long lastReset = System.currentTimeMillis();

    public RedstoneAnalyzer(TpsBalancerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onRedstone(BlockRedstoneEvent event) {
        eventCount++;
    }

    @Override
    public void onTick() {}

    @Override
    public LagCause analyze() {
        long now = System.currentTimeMillis();
        long delta = now - lastReset;
        // Skips the division when no millisecond has passed since the reset.
        if (delta == 0) return null;

        // Example: 1,500 events over 1,000 ms give 1500 per second; the int cast drops any
        // fraction.
        double updatesPerSecond = (double) eventCount / delta * 1000.0;
        int rate = (int) updatesPerSecond;
        eventCount = 0;
        lastReset = now;

        if (rate > 500) {
            // Example: a rate of 1500 gives (1500 - 500) / 20 = 50. Integer division means rates
            // from 501 to 519 still return a cause with severity 0, and 2,500 or more cap severity
            // at 100.
            int severity = Math.min(100, (rate - 500) / 20);
            Map<String, Object> meta = new HashMap<>();
            meta.put("updatesPerSecond", rate);
            return new LagCause(LagCauseType.REDSTONE, severity, 70, "unknown", 0, 0, "High redstone update frequency: " + rate + " updates/sec", meta);
        }
        return null;
    }

    @Override
    public void clearCache() {
        eventCount = 0;
        lastReset = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return "RedstoneAnalyzer";
    }
}
