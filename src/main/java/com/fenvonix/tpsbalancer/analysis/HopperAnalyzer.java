/*
 * Samples up to 20 loaded chunks of one world per call, counts the hopper block states in each,
 * and reports the chunk with the most once it holds more than 50. The world and chunk cursors
 * persist across calls, so each cycle resumes the walk through the chunk list.
 */
package com.fenvonix.tpsbalancer.analysis;

import com.fenvonix.tpsbalancer.TpsBalancerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.event.Listener;

public class HopperAnalyzer implements LagAnalyzer, Listener {
    protected final TpsBalancerPlugin plugin;
    /**
     * Moves to the next world only when the selected world has no loaded chunks.
     */
    private int currentWorldIndex = 0;
    private int currentChunkIndex = 0;

    public HopperAnalyzer(TpsBalancerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onTick() {}

    @Override
    public LagCause analyze() {
        if (Bukkit.getWorlds().isEmpty()) return null;
        
        World world = Bukkit.getWorlds().get(currentWorldIndex % Bukkit.getWorlds().size());
        Chunk[] loadedChunks = world.getLoadedChunks();
        
        if (loadedChunks.length == 0) {
            currentWorldIndex++;
            return null;
        }

        int samples = Math.min(20, loadedChunks.length);
        Chunk worstChunk = null;
        int maxHoppers = 0;

        for (int i = 0; i < samples; i++) {
            // Advances, then reads, wrapping by the current array length; with fewer than 20
            // chunks, each chunk is counted once.
            currentChunkIndex = (currentChunkIndex + 1) % loadedChunks.length;
            Chunk chunk = loadedChunks[currentChunkIndex];
            
            int hopperCount = 0;
            for (BlockState state : chunk.getTileEntities()) {
                if (state instanceof Hopper) hopperCount++;
            }

            // Ties keep the earlier chunk, and a chunk with no hoppers never becomes worstChunk.
            if (hopperCount > maxHoppers) {
                maxHoppers = hopperCount;
                worstChunk = chunk;
            }
        }

        if (worstChunk != null && maxHoppers > 50) {
            // Example: 65 hoppers give (65 - 50) * 2 = 30 with a fixed confidence of 85; 100 or
            // more cap severity at 100.
            int severity = Math.min(100, (maxHoppers - 50) * 2);
            Map<String, Object> meta = new HashMap<>();
            meta.put("hopperCount", maxHoppers);

            return new LagCause(
                LagCauseType.HOPPER,
                severity,
                85,
                world.getName(),
                worstChunk.getX(),
                worstChunk.getZ(),
                "Dense hopper cluster detected",
                meta
            );
        }
        return null;
    }

    @Override
    public void clearCache() {}

    @Override
    public String getName() {
        return "HopperAnalyzer";
    }
}
