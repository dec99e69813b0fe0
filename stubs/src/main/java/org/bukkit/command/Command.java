package org.bukkit.command;

/**
 * Stand-in for a plug-in command as plugin.yml declares it. Not the real API.
 */
public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
