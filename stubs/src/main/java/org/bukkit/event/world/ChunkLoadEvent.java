package org.bukkit.event.world;

import org.bukkit.event.Event;

/**
 * Stand-in: a chunk was loaded. Not the real API.
 */
public class ChunkLoadEvent extends Event {
}
