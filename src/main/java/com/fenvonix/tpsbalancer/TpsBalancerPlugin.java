/*
 * Wires the plug-in together and answers /bettertps. On enable it writes the default config,
 * starts an AdaptiveTpsController and builds an AnalysisEngine around it. It then configures the
 * console spam filter from config.yml and attaches it to log4j's root logger. Each subcommand goes
 * to the controller, to the analysis engine's MitigationEngine or to ConfigCommand. Reload
 * re-reads config.yml and pushes it to all three. On disable it restores the controller's base
 * settings, shuts the analysis engine down and switches the filter off. The controller must exist
 * before the analysis engine, which takes it in its constructor.
 */
package com.fenvonix.tpsbalancer;

import com.fenvonix.tpsbalancer.analysis.AnalysisEngine;
import com.fenvonix.tpsbalancer.analysis.LagCause;
import com.fenvonix.tpsbalancer.filter.ConsoleSpamFilter;
import com.fenvonix.tpsbalancer.mitigation.MitigationEngine;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the TPS balancer, the lag analysis and the console spam filter, and answers /bettertps.
 */
public class TpsBalancerPlugin extends JavaPlugin {

    private AdaptiveTpsController controller;
    private AnalysisEngine analysisEngine;
    /**
     * Built with the plug-in rather than in onEnable, so onDisable can always switch it off, even
     * when enabling failed early.
     */
    private final ConsoleSpamFilter consoleSpamFilter = new ConsoleSpamFilter();

    @Override
    public void onEnable() {
        // Must run before the controller is built, because the controller reads its settings from
        // this config; PluginLifecycleTest checks that the written file holds keys such as
        // console-filter.time-window-ms.
        saveDefaultConfig();
        controller = new AdaptiveTpsController(this);
        controller.start();
        analysisEngine = new AnalysisEngine(this, controller);
        // Configured before it is attached, so the first lines it sees are judged by config values
        // and not by the filter's own defaults.
        configureConsoleFilter();
        ((Logger) LogManager.getRootLogger()).addFilter(consoleSpamFilter);
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed before these fields were assigned.
        if (controller != null) {
            controller.stopAndRestore();
        }
        if (analysisEngine != null) {
            analysisEngine.shutdown();
        }
        // The filter is not removed from the root logger; disabling it is what makes it deny
        // nothing after shutdown.
        consoleSpamFilter.setEnabled(false);
    }

    private void configureConsoleFilter() {
        consoleSpamFilter.setEnabled(getConfig().getBoolean("console-filter.enabled", true));
        consoleSpamFilter.setMaxMessagesPerSecond(getConfig().getInt("console-filter.max-messages-per-second", 10));
        consoleSpamFilter.setTimeWindowMs(getConfig().getLong("console-filter.time-window-ms", 1000L));
    }

    /**
     * Returns true on every path, as ConfigCommand does, so the server never prints its own usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the empty string falls through to the usage line. Locale.ROOT makes
        // "STATUS" match "status" whatever the server's default locale.
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "status" -> sendStatus(sender);
            case "auto" -> {
                // A missing argument, or anything but on/off in any case (CommandTest tries
                // "maybe"), gets the usage line and changes nothing.
                if (args.length < 2 || !(args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("off"))) {
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " auto <on|off>");
                    return true;
                }
                // CommandTest shows the choice is written to config.yml as auto-mode.
                controller.setAutoMode(args[1].equalsIgnoreCase("on"));
                sender.sendMessage(ChatColor.GREEN + "Auto mode " + args[1].toLowerCase(Locale.ROOT) + ".");
            }
            case "profile" -> {
                // A missing name is passed as null, so one null check below covers both a missing
                // and an unknown name; CommandTest shows "AGGRESSIVE" is accepted.
                TuningProfile profile = TuningProfile.fromInput(args.length < 2 ? null : args[1]);
                if (profile == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown profile. Use normal, mild, moderate or aggressive.");
                    return true;
                }
                // This also turns auto mode off, as the reply says and CommandTest checks through
                // the saved auto-mode key.
                controller.setManualProfile(profile);
                sender.sendMessage(ChatColor.GREEN + "Profile set to " + profile.key() + ", auto mode off.");
            }
            case "reload" -> {
                // Runs first so that the controller, the mitigation engine and the filter all read
                // the freshly loaded file.
                reloadConfig();
                controller.reloadFromConfig();
                analysisEngine.getMitigationEngine().reloadConfig();
                configureConsoleFilter();
                sender.sendMessage(ChatColor.GREEN + "Reloaded config.yml.");
            }
            // ConfigCommand gets the whole args array, with "set" still at index 0.
            case "set" -> ConfigCommand.handle(this, controller, sender, args);
            case "analyze" -> sendAnalysis(sender);
            default -> sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label
                    + " <status|auto <on|off>|profile <name>|reload|set <key> <value>|analyze>");
        }
        return true;
    }

    private void sendStatus(CommandSender sender) {
        // One snapshot feeds all three lines, so they describe the same moment.
        AdaptiveTpsController.StatusSnapshot status = controller.snapshot();
        sender.sendMessage(ChatColor.GOLD + "better-tps: " + ChatColor.WHITE + "enabled=" + status.enabled()
                + " mode=" + (status.autoMode() ? "auto" : "manual") + " profile=" + status.currentProfile().key());
        // Locale.ROOT keeps the decimal point, giving e.g. "TPS 20.00, average 20.00, MSPT 50.00,
        // source startup" at start-up.
        sender.sendMessage(String.format(Locale.ROOT, "%sTPS %.2f, average %.2f, MSPT %.2f, source %s",
                ChatColor.WHITE, status.lastTps(), status.emaTps(), status.lastMspt(), status.tpsSource()));
        sender.sendMessage(ChatColor.GRAY + "low streak " + status.lowStreak() + ", high streak " + status.highStreak()
                + ", cooldown " + status.cooldownSecondsRemaining() + "s");
    }

    private void sendAnalysis(CommandSender sender) {
        MitigationEngine mitigationEngine = analysisEngine.getMitigationEngine();
        sender.sendMessage(ChatColor.GOLD + "Mitigation: " + ChatColor.WHITE + mitigationEngine.getStatus());
        // The cause being acted on is printed before the list; it is null while mitigation is
        // idle, and CommandTest shows it can be the top cause.
        if (mitigationEngine.getCurrentCause() != null) {
            sender.sendMessage(ChatColor.GOLD + "Acting on: " + describe(mitigationEngine.getCurrentCause()));
        }
        // A null top cause means the last cycle found nothing, so the list is skipped and this
        // line follows the Mitigation line.
        if (analysisEngine.getTopCause() == null) {
            sender.sendMessage(ChatColor.GRAY + "No lag cause has been found in the last analysis cycle.");
            return;
        }
        // Causes are printed in the order the engine keeps them; CommandTest shows that order is
        // top first.
        for (LagCause cause : analysisEngine.getLastCauses()) {
            sender.sendMessage(describe(cause));
        }
    }

    /**
     * Produces, once colours are stripped, lines like "HOPPER world=world chunk=2,2 severity=60
     * confidence=85 Dense hopper cluster detected".
     */
    private static String describe(LagCause cause) {
        return String.format(Locale.ROOT, "%s%s %sworld=%s chunk=%d,%d severity=%d confidence=%d %s%s",
                ChatColor.YELLOW, cause.getType(), ChatColor.WHITE, cause.getWorldName(), cause.getChunkX(),
                cause.getChunkZ(), cause.getSeverity(), cause.getConfidence(), ChatColor.GRAY, cause.getDescription());
    }
}
