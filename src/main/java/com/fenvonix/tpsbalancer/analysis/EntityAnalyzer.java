/*
 * Scans a batch of loaded chunks in one world per call and reports the chunk with the most
 * entities once it holds more than 70. The chunk cursor persists between calls, so successive
 * cycles continue around the chunk list rather than rescanning the same chunks.
 */
package com.fenvonix.tpsbalancer.analysis;

import com.fenvonix.tpsbalancer.TpsBalancerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.Listener;

public class EntityAnalyzer implements LagAnalyzer, Listener {

    protected final TpsBalancerPlugin plugin;
    /**
     * Picks the world modulo the world count, and moves on only when the selected world has no
     * loaded chunks.
     */
    private int currentWorldIndex = 0;
    /**
     * The same cursor serves every world and is wrapped by the current array length, which can
     * change between calls.
     */
    private int currentChunkIndex = 0;

    public EntityAnalyzer(TpsBalancerPlugin plugin) {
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

        // Check a few chunks per analysis cycle
        int samples = Math.min(50, loadedChunks.length);
        Chunk worstChunk = null;
        int maxEntities = 0;
        int maxItems = 0;

        // The cursor advances before each read, so sampling starts one past where the previous
        // call stopped. With fewer than 50 chunks, each chunk is read once.
        for (int i = 0; i < samples; i++) {
            currentChunkIndex = (currentChunkIndex + 1) % loadedChunks.length;
            Chunk chunk = loadedChunks[currentChunkIndex];
            
            int entityCount = chunk.getEntities().length;
            // A strict comparison keeps the first chunk seen on ties. Items are counted only for a
            // new maximum, so maxItems belongs to worstChunk.
            if (entityCount > maxEntities) {
                maxEntities = entityCount;
                worstChunk = chunk;
                // Count items separately
                int items = 0;
                for (Entity e : chunk.getEntities()) {
                    if (e instanceof Item) items++;
                }
                maxItems = items;
            }
        }

        if (worstChunk != null && maxEntities > 70) {
            // Example: 85 entities give (85 - 70) * 2 = 30; 120 or more cap severity at 100.
            int severity = Math.min(100, (maxEntities - 70) * 2);
            int confidence = 80;
            
            Map<String, Object> meta = new HashMap<>();
            meta.put("total", maxEntities);
            meta.put("items", maxItems);

            return new LagCause(
                LagCauseType.ENTITY,
                severity,
                confidence,
                world.getName(),
                worstChunk.getX(),
                worstChunk.getZ(),
                "High entity density detected",
                meta
            );
        }

        return null;
    }

    @Override
    public void clearCache() {}

    @Override
    public String getName() {
        return "EntityAnalyzer";
    }
}
