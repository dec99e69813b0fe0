package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;

/**
 * Stand-in for the server console as a command sender: it has every permission, and messages sent
 * to it are logged and kept. Not the real API.
 */
public class ConsoleCommandSender implements CommandSender {

    private final List<String> received = new ArrayList<>();

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        LogManager.getLogger("Server").info(message.replaceAll("\u00a7.", ""));
    }

    /** Messages sent to the console, oldest first. */
    public List<String> getReceivedMessages() {
        return received;
    }
}
