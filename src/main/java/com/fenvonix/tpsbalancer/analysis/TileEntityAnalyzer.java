/*
 * Samples up to 20 loaded chunks of one world per call, counts every block entity in each, and
 * reports the densest chunk when it holds more than 150. The world and chunk cursors persist
 * across calls, so successive cycles keep walking the chunk list.
 */
package com.fenvonix.tpsbalancer.analysis;

import com.fenvonix.tpsbalancer.TpsBalancerPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Listener;

public class TileEntityAnalyzer implements LagAnalyzer, Listener {
    protected final TpsBalancerPlugin plugin;
    /**
     * Advances only when the selected world has no loaded chunks; otherwise the same world is
     * sampled every call.
     */
    private int currentWorldIndex = 0;
    private int currentChunkIndex = 0;

    public TileEntityAnalyzer(TpsBalancerPlugin plugin) {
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
        int maxTiles = 0;

        for (int i = 0; i < samples; i++) {
            // Incremented before each read and wrapped by the current array length, since chunk
            // counts change between calls.
            currentChunkIndex = (currentChunkIndex + 1) % loadedChunks.length;
            Chunk chunk = loadedChunks[currentChunkIndex];
            
            int count = chunk.getTileEntities().length;
            // A strict comparison keeps the first of equally dense chunks.
            if (count > maxTiles) {
                maxTiles = count;
                worstChunk = chunk;
            }
        }

        if (worstChunk != null && maxTiles > 150) {
            // Example: 210 block entities give (210 - 150) / 2 = 30; 151 gives 0 yet still returns
            // a cause, and 350 or more cap severity at 100.
            int severity = Math.min(100, (maxTiles - 150) / 2);
            Map<String, Object> meta = new HashMap<>();
            meta.put("tileCount", maxTiles);

            return new LagCause(
                LagCauseType.TILE_ENTITY,
                severity,
                70,
                world.getName(),
                worstChunk.getX(),
                worstChunk.getZ(),
                "Dense block entity cluster detected",
                meta
            );
        }
        return null;
    }

    @Override
    public void clearCache() {}

    @Override
    public String getName() {
        return "TileEntityAnalyzer";
    }
}
