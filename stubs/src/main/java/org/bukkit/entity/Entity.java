package org.bukkit.entity;

import org.bukkit.Chunk;

/**
 * Stand-in for an entity: it lives in one chunk until removed. Not the real API.
 */
public class Entity {

    private Chunk chunk;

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
