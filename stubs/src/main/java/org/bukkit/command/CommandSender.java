package org.bukkit.command;

/**
 * Stand-in for whoever runs a command: the console or a player. Not the real API.
 */
public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
