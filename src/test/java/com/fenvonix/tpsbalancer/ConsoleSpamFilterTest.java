/*
 * Tests the filter by asking the root logger whether it would filter an event built by hand,
 * without logging anything. It covers the per-message limit within a time window, the exempt
 * levels and loggers, and switching the filter off by reload.
 */
package com.fenvonix.tpsbalancer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The console spam filter as the plug-in attaches it to the root logger of the server's log4j.
 */
class ConsoleSpamFilterTest extends PluginTestBase {

    private static final String WARNING = "Can't keep up! Is the server overloaded?";

    /** Whether the root logger's filters deny this console line. */
    private static boolean denied(String loggerName, Level level, String message) {
        // getContext(false) returns the current context, whose root logger holds the filter the
        // plug-in added.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        return context.getConfiguration().getRootLogger().isFiltered(Log4jLogEvent.newBuilder()
                .setLoggerName(loggerName).setLevel(level).setMessage(new SimpleMessage(message)).build());
    }

    @Test
    void repeatsPastTheLimitAreDeniedUntilANewWindow() throws Exception {
        // With a limit of 3, the fourth identical line is denied, while a different text still
        // passes, so counting is per message text.
        fixture = new PluginFixture(dir, "console-filter.max-messages-per-second", 3).start();
        for (int i = 0; i < 3; i++) {
            assertFalse(denied("Server", Level.WARN, WARNING));
        }
        assertTrue(denied("Server", Level.WARN, WARNING));
        assertFalse(denied("Server", Level.WARN, "Another line"));

        // Sleeping past the default 1000 ms window starts a new count.
        Thread.sleep(1_100);

        assertFalse(denied("Server", Level.WARN, WARNING));
    }

    @Test
    void fatalMessagesAndThePluginsOwnLoggerAlwaysPass() throws Exception {
        // With a limit of 1, three passes of each show these are never counted against it.
        fixture = new PluginFixture(dir, "console-filter.max-messages-per-second", 1).start();
        for (int i = 0; i < 3; i++) {
            assertFalse(denied("Server", Level.FATAL, "Crash"));
            assertFalse(denied("better-tps", Level.INFO, "[better-tps] TPS profile -> mild"));
        }
    }

    @Test
    void disabledInConfigAfterReloadDeniesNothing() throws Exception {
        fixture = new PluginFixture(dir, "console-filter.max-messages-per-second", 1).start();
        FileConfiguration edited = fixture.savedConfig();
        edited.set("console-filter.enabled", false);
        edited.save(fixture.configFile);

        // Reload calls configureConsoleFilter, which reads enabled=false.
        fixture.run("btps reload");

        for (int i = 0; i < 3; i++) {
            assertFalse(denied("Server", Level.WARN, WARNING));
        }
    }
}
