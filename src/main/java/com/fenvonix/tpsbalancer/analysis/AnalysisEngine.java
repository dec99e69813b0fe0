/*
 * Watches TPS and MSPT every tick and, once lag persists, runs each registered analyzer in turn,
 * ranks the causes they report and may pass the top one to mitigation. The constructor builds the
 * mitigation and recovery helpers, registers the analyzers as event listeners and starts a
 * one-tick timer. Each tick updates a degradation counter, lets the analyzers sample, may start an
 * analysis cycle spread over several ticks, and checks recovery. The analysisRunning flag is set
 * when a cycle starts and cleared only in finishAnalysis, so cycles never overlap.
 */
package com.fenvonix.tpsbalancer.analysis;

import com.fenvonix.tpsbalancer.AdaptiveTpsController;
import com.fenvonix.tpsbalancer.TpsBalancerPlugin;
import com.fenvonix.tpsbalancer.mitigation.MitigationEngine;
import com.fenvonix.tpsbalancer.mitigation.RecoveryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitRunnable;

public class AnalysisEngine {

    private final TpsBalancerPlugin plugin;
    private final AdaptiveTpsController controller;
    private final List<LagAnalyzer> analyzers;
    private final MitigationEngine mitigationEngine;
    private final RecoveryManager recoveryManager;
    private final Logger logger;

    /**
     * Stays true while a cycle steps through the analyzers, which blocks tick() from starting a
     * second cycle.
     */
    private boolean analysisRunning = false;
    /**
     * Works as a leaky counter: it rises by one per degraded tick and falls by two per healthy
     * tick, never below zero.
     */
    private int degradedTicks = 0;
    private LagCause topCause = null;
    private List<LagCause> lastCauses = new ArrayList<>();

    public AnalysisEngine(TpsBalancerPlugin plugin, AdaptiveTpsController controller) {
        this.plugin = plugin;
        this.controller = controller;
        this.logger = plugin.getLogger();
        this.mitigationEngine = new MitigationEngine(plugin);
        this.recoveryManager = new RecoveryManager(this, mitigationEngine);
        
        // Initialize Analyzers
        this.analyzers = new ArrayList<>();
        // List order is run order: the cycle calls analyze on these one at a time, five ticks
        // apart.
        this.analyzers.add(new EntityAnalyzer(plugin));
        this.analyzers.add(new TileEntityAnalyzer(plugin));
        this.analyzers.add(new HopperAnalyzer(plugin));
        this.analyzers.add(new VillagerAnalyzer(plugin));
        this.analyzers.add(new ChunkLoadAnalyzer(plugin));
        this.analyzers.add(new RedstoneAnalyzer(plugin));
        this.analyzers.add(new SchedulerAnalyzer(plugin));

        // Register listeners for analyzers
        for (LagAnalyzer analyzer : analyzers) {
            // Registration lets analyzers with @EventHandler methods, such as the chunk and
            // redstone counters, receive events.
            if (analyzer instanceof Listener listener) {
                Bukkit.getPluginManager().registerEvents(listener, plugin);
            }
        }

        startEngine();
    }

    private void startEngine() {
        // A delay and period of one tick make tick() run on the main thread once per server tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                tick();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void tick() {
        AdaptiveTpsController.StatusSnapshot status = controller.snapshot();
        double tps = status.lastTps();
        double mspt = status.lastMspt();

        // 1. Monitor Degradation. Without spark the MSPT is the mean time between ticks, 50 ms on
        // a healthy server give or take timer jitter, so half a millisecond over counts as healthy.
        if (tps < 18.5 || mspt > 50.5) {
            degradedTicks++;
        } else {
            // Example: after 70 degraded ticks the counter is 70, and ten healthy ticks bring it
            // to 50, so a short recovery does not reset the trigger. Strictly alternating degraded
            // and healthy ticks never build the counter up.
            degradedTicks = Math.max(0, degradedTicks - 2);
        }

        // 2. Sample Analyzers
        for (LagAnalyzer analyzer : analyzers) {
            analyzer.onTick();
        }

        // 3. Trigger Analysis if persistent degradation or a sharp TPS drop
        if ((degradedTicks > 60 || tps < 18.0) && !analysisRunning) {
            analysisRunning = true;
            runAnalysisCycle();
        }

        // 4. Recovery monitoring
        recoveryManager.checkRecovery(tps, mspt);
    }

    private void runAnalysisCycle() {
        // Rates are counted from the start of the cycle, so they cover the lag being analysed and
        // not the time since the last cycle.
        for (LagAnalyzer analyzer : analyzers) {
            analyzer.clearCache();
        }
        // Run across multiple ticks
        new BukkitRunnable() {
            // Runs one analyzer per run; with a one-tick delay and a five-tick period, the seven
            // analyzers run at ticks 1, 6, …, 31 after scheduling.
            int currentAnalyzer = 0;
            List<LagCause> collectedCauses = new ArrayList<>();

            @Override
            public void run() {
                // This check is reached one period after the last analyzer, at tick 36, and the
                // timer cancels itself after reporting.
                if (currentAnalyzer >= analyzers.size()) {
                    finishAnalysis(collectedCauses);
                    this.cancel();
                    return;
                }

                LagAnalyzer analyzer = analyzers.get(currentAnalyzer);
                LagCause cause = analyzer.analyze();
                // Analyzers return null when nothing crosses their threshold, so the collected
                // list can be empty.
                if (cause != null) {
                    collectedCauses.add(cause);
                }
                
                currentAnalyzer++;
            }
        }.runTaskTimer(plugin, 1L, 5L);
    }

    private void finishAnalysis(List<LagCause> causes) {
        this.analysisRunning = false;
        
        // Sorts by LagCause's natural ordering and takes the first element as the top cause.
        // getLastCauses returns this same list.
        Collections.sort(causes);
        this.lastCauses = causes;
        
        if (!causes.isEmpty()) {
            this.topCause = causes.get(0);
            
            // Auto mitigation logic
            boolean autoMitigate = plugin.getConfig().getBoolean("mitigation.auto-mitigate", true);
            int minSeverity = plugin.getConfig().getInt("mitigation.min-severity", 50);
            int minConfidence = plugin.getConfig().getInt("mitigation.min-confidence", 50);

            // Both thresholds are inclusive, so with the defaults a cause of severity 50 and
            // confidence 50 is mitigated. topCause is recorded even when mitigation is skipped.
            if (autoMitigate && topCause.getSeverity() >= minSeverity && topCause.getConfidence() >= minConfidence) {
                logger.info(String.format("[LagAnalysis] Top cause: %s (World=%s Chunk=%d,%d Severity=%d Confidence=%d)",
                        topCause.getType(),
                        topCause.getWorldName(),
                        topCause.getChunkX(), topCause.getChunkZ(),
                        topCause.getSeverity(),
                        topCause.getConfidence()));
                
                mitigationEngine.applyMitigation(topCause);
            }
        } else {
            // An empty cycle clears the previous top cause, and lastCauses becomes the empty list.
            this.topCause = null;
        }
    }

    public LagCause getTopCause() { return topCause; }
    public List<LagCause> getLastCauses() { return lastCauses; }
    public MitigationEngine getMitigationEngine() { return mitigationEngine; }

    public void shutdown() {
        // Removes mitigations through the same MitigationEngine that finishAnalysis applied them
        // with.
        mitigationEngine.removeMitigations();
    }
}
