/*
 * Samples up to 30 loaded chunks of one world per call, counts the Villager entities in each, and
 * reports the chunk with the most once it holds more than 20. The world and chunk cursors persist
 * across calls, so each cycle continues through the chunk list.
 */
package com.fenvonix.tpsbalancer.analysis;

import com.fenvonix.tpsbalancer.TpsBalancerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.event.Listener;

public class VillagerAnalyzer implements LagAnalyzer, Listener {
    protected final TpsBalancerPlugin plugin;
    /**
     * Moves on only when the selected world has no loaded chunks.
     */
    private int currentWorldIndex = 0;
    private int currentChunkIndex = 0;

    public VillagerAnalyzer(TpsBalancerPlugin plugin) {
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

        int samples = Math.min(30, loadedChunks.length);
        Chunk worstChunk = null;
        int maxVillagers = 0;

        for (int i = 0; i < samples; i++) {
            // Advances before each read, wrapped by the current length; with fewer than 30 chunks,
            // each chunk is counted once.
            currentChunkIndex = (currentChunkIndex + 1) % loadedChunks.length;
            Chunk chunk = loadedChunks[currentChunkIndex];
            
            int count = 0;
            for (Entity e : chunk.getEntities()) {
                // Only Villager instances count; other entities in the chunk are ignored.
                if (e instanceof Villager) count++;
            }

            if (count > maxVillagers) {
                maxVillagers = count;
                worstChunk = chunk;
            }
        }

        if (worstChunk != null && maxVillagers > 20) {
            // Example: 30 villagers give (30 - 20) * 3 = 30, while 53 give 99 and 54 or more cap
            // severity at 100.
            int severity = Math.min(100, (maxVillagers - 20) * 3);
            Map<String, Object> meta = new HashMap<>();
            meta.put("villagerCount", maxVillagers);

            return new LagCause(
                LagCauseType.VILLAGER,
                severity,
                80,
                world.getName(),
                worstChunk.getX(),
                worstChunk.getZ(),
                "Dense villager trading hall / breeder detected",
                meta
            );
        }
        return null;
    }

    @Override
    public void clearCache() {}

    @Override
    public String getName() {
        return "VillagerAnalyzer";
    }
}
