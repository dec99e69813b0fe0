package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Stand-in for a chunk: its entities, block states and redstone clocks, kept while unloaded. Not
 * the real API.
 */
public class Chunk {

    private final World world;
    private final int x;
    private final int z;
    final List<Entity> entities = new ArrayList<>();
    final List<BlockState> blockStates = new ArrayList<>();
    int redstoneClocks;
    boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Entity[] getEntities() {
        return entities.toArray(new Entity[0]);
    }

    public BlockState[] getTileEntities() {
        return blockStates.toArray(new BlockState[0]);
    }

    /**
     * A chunk that an online player keeps in use stays loaded and false is returned.
     */
    public boolean unload(boolean save) {
        if (world.inUse(this)) {
            return false;
        }
        if (loaded) {
            loaded = false;
            Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent());
        }
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
