package org.bukkit.event;

/**
 * Stand-in marker for a class with {@link EventHandler} methods. Not the real API.
 */
public interface Listener {
}
