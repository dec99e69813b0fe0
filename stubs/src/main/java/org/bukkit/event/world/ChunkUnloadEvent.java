package org.bukkit.event.world;

import org.bukkit.event.Event;

/**
 * Stand-in: a chunk was unloaded. Not the real API.
 */
public class ChunkUnloadEvent extends Event {
}
