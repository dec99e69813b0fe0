package org.bukkit.plugin;

/**
 * Stand-in for a loaded plug-in. Not the real API.
 */
public interface Plugin {

    String getName();
}
