package org.bukkit.event;

/**
 * Stand-in for a server event. Not the real API.
 */
public abstract class Event {
}
