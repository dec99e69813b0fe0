package com.fenvonix.tpsbalancer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Test helper: the stand-in server, with the plug-in loaded by its plugin.yml from a data folder
 * whose config.yml has the given keys changed first, ticked and commanded by the test.
 */
final class PluginFixture {

    /** Every console line logged since the last fixture was made. */
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    static {
        AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        capture.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(capture, null, null);
        context.updateLoggers();
    }

    final Server server = new Server();
    final File pluginsFolder;
    final File configFile;
    TpsBalancerPlugin plugin;

    private final ConsoleCommandSender console = new ConsoleCommandSender();

    /** Writes the packaged config.yml with the key/value pairs changed; none leaves it to the plug-in. */
    PluginFixture(Path dir, Object... keysAndValues) throws Exception {
        LOG.clear();
        pluginsFolder = dir.toFile();
        configFile = new File(pluginsFolder, "better-tps/config.yml");
        if (keysAndValues.length > 0) {
            Files.createDirectories(configFile.getParentFile().toPath());
            try (InputStream in = PluginFixture.class.getResourceAsStream("/config.yml")) {
                Files.copy(in, configFile.toPath());
            }
            FileConfiguration config = FileConfiguration.load(configFile);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                config.set((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            config.save(configFile);
        }
    }

    PluginFixture start() throws Exception {
        plugin = (TpsBalancerPlugin) server.loadPlugin(pluginsFolder);
        return this;
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Runs a command line as the console and returns the replies, colour codes stripped. */
    List<String> run(String commandLine) {
        console.getReceivedMessages().clear();
        server.dispatchCommand(console, commandLine);
        return console.getReceivedMessages().stream().map(message -> message.replaceAll("\u00a7.", "")).toList();
    }

    World world() {
        return server.getWorld("world");
    }

    FileConfiguration savedConfig() {
        return FileConfiguration.load(configFile);
    }

    void stop() {
        server.disablePlugins();
    }
}
