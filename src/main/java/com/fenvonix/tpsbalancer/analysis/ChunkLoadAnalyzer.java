package com.fenvonix.tpsbalancer.analysis;

import com.fenvonix.tpsbalancer.TpsBalancerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Counts chunk loads and unloads from the start of the analysis cycle (clearCache) to analyze and
 * turns them into per-second rates. No location is known, so the cause reports world "unknown" at
 * chunk 0,0.
 */
public class ChunkLoadAnalyzer implements LagAnalyzer, Listener {
    protected final TpsBalancerPlugin plugin;
    private int loadCount = 0;
    private int unloadCount = 0;
    private long lastReset = System.currentTimeMillis();

    public ChunkLoadAnalyzer(TpsBalancerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        loadCount++;
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        unloadCount++;
    }

    @Override
    public void onTick() {}

    @Override
    public LagCause analyze() {
        // High frequency chunk loading is lag
        long now = System.currentTimeMillis();
        long delta = now - lastReset;
        // Avoids dividing by zero when called twice within one millisecond. The counters are kept
        // for the next call.
        if (delta == 0) return null;

        double loadsPerSecond = (double) loadCount / delta * 1000.0;
        double unloadsPerSecond = (double) unloadCount / delta * 1000.0;
        
        int severity = 0;
        // Severity grows one point per load per second above 50, capped at 100. For example, 80
        // loads in 1000 ms give rate 80 and severity 30.
        int rate = (int) loadsPerSecond;
        if (rate > 50) {
            severity = Math.min(100, rate - 50);
        }

        Map<String, Object> meta = new HashMap<>();
        meta.put("loadsPerSecond", rate);
        meta.put("unloadsPerSecond", (int) unloadsPerSecond);

        // Reset for next period
        loadCount = 0;
        unloadCount = 0;
        lastReset = now;

        if (severity > 0) {
            return new LagCause(LagCauseType.CHUNK_LOAD, severity, 70, "unknown", 0, 0, "High chunk load rate: " + rate + " cps", meta);
        }
        return null;
    }

    @Override
    public void clearCache() {
        loadCount = 0;
        unloadCount = 0;
        lastReset = System.currentTimeMillis();
    }

    @Override
    public String getName() {
        return "ChunkLoadAnalyzer";
    }
}
