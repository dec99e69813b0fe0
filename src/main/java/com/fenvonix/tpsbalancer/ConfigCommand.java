/*
 * Handles the set subcommand, which changes one existing config entry from chat or console. It
 * checks that the key exists and converts the text value to the type the key already holds. It
 * then writes and saves the config and has the controller reload from it. Every path returns true,
 * so each error is reported by message rather than by the command's usage fallback.
 */
package com.fenvonix.tpsbalancer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class ConfigCommand {

    public static boolean handle(TpsBalancerPlugin plugin, AdaptiveTpsController controller,
                                 CommandSender sender, String[] args) {

        // Usage: /bettertps set <key> <value>
        if (args.length < 3) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /bettertps set <key> <value>");
            return true;
        }

        // args[0] is not checked here, and any arguments after position 2 are ignored.
        String key = args[1];
        String value = args[2];

        if (!plugin.getConfig().contains(key)) {
            sender.sendMessage(ChatColor.RED + "Config key '" + key
                    + "' not found. Available keys can be found in config.yml.");
            return true;
        }

        Object current = plugin.getConfig().get(key);

        try {
            // Any value spelled true or false, in any letter case, is stored as a Boolean even
            // when the key held a number or string. For a Boolean key, any other text, such as
            // yes, parses as false.
            if (current instanceof Boolean || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                plugin.getConfig().set(key, Boolean.parseBoolean(value));
            } else if (current instanceof Integer) {
                plugin.getConfig().set(key, Integer.parseInt(value));
            } else if (current instanceof Double) {
                plugin.getConfig().set(key, Double.parseDouble(value));
            } else if (current instanceof String) {
                plugin.getConfig().set(key, value);
            } else {
                sender.sendMessage(ChatColor.RED + "Unsupported config type for key '" + key + "'. Try editing config.yml directly.");
                return true;
            }

            // Saving comes before the reload so the controller reads the new value. A failed
            // number parse throws before set, so nothing is changed, saved or reloaded.
            plugin.saveConfig();
            controller.reloadFromConfig();

            sender.sendMessage(ChatColor.GREEN + "Set " + key + " to " + value + " and reloaded config.");
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid number format for value '" + value + "'.");
        }

        return true;
    }
}
