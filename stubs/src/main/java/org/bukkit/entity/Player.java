package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for an online player: name, ping and permissions; messages sent to it are shown on the
 * console and kept. Not the real API.
 */
public class Player implements CommandSender {

    private final String name;
    private final int ping;
    private final List<String> permissions;
    private final List<String> received = new ArrayList<>();

    public Player(String name, int ping, List<String> permissions) {
        this.name = name;
        this.ping = ping;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getPing() {
        return ping;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        LogManager.getLogger("Server").info("[to {}] {}", name, message.replaceAll("\u00a7.", ""));
    }

    /** Messages this player has been sent, oldest first. */
    public List<String> getReceivedMessages() {
        return received;
    }
}
