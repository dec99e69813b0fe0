package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Chunk;

/**
 * Stand-in for an entity: it lives in one chunk until removed. Not the real API.
 */
public class Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private Chunk chunk;

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void spawnIn(Chunk chunk) {
        this.chunk = chunk;
    }

    public void remove() {
        if (chunk != null) {
            chunk.removeEntity(this);
            chunk = null;
        }
    }
}
