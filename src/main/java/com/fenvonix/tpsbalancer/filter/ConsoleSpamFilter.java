package com.fenvonix.tpsbalancer.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * Log4j2 filter to prevent console spam from lag console messages.
 * 
 * This filter intercepts log messages at the Log4j2 level and filters out
 * repeated messages based on configurable rate limiting.
 * 
 * Requires log4j2 runtime dependency to be available on classpath.
 */
public class ConsoleSpamFilter extends AbstractFilter {

    private int maxMessagesPerSecond = 10;
    private long timeWindowMs = 1000;
    private final Map<String, LogData> spamTracker = new ConcurrentHashMap<>();
    private boolean enabled = true;

    public ConsoleSpamFilter() {
        // The base class is given NEUTRAL for a match and DENY for a mismatch, but every overload
        // overridden here returns its result directly.
        super(Result.NEUTRAL, Result.DENY);
    }

    /**
     * Enable or disable the filter.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set the maximum messages per second before filtering duplicates.
     */
    public void setMaxMessagesPerSecond(int max) {
        this.maxMessagesPerSecond = max;
    }

    /**
     * Set the rolling time window in milliseconds.
     */
    public void setTimeWindowMs(long windowMs) {
        this.timeWindowMs = windowMs;
    }

    /**
     * Filter log events.
     * Checks if this message should be filtered as spam.
     */
    @Override
    public Result filter(LogEvent event) {
        if (!enabled) {
            return Result.NEUTRAL;
        }

        // Always allow fatal messages
        if (event.getLevel() == Level.FATAL) {
            return Result.NEUTRAL;
        }

        // Don't filter messages from the better-tps logger itself
        final String loggerName = event.getLoggerName();
        // Any logger whose name contains this text bypasses the rate limit entirely, at every
        // level.
        if (loggerName != null && loggerName.contains("better-tps")) {
            return Result.NEUTRAL;
        }

        // Get the message to check for spam
        final String message = event.getMessage() != null ? event.getMessage().getFormattedMessage() : null;
        if (message == null || message.isBlank()) {
            return Result.NEUTRAL;
        }

        return checkSpam(loggerName, message);
    }

    /**
     * Filter specific Log4j2 call signatures.
     */
    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable throwable) {
        return checkFilter(logger.getName(), level, msg != null ? msg.getFormattedMessage() : null);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        // The unformatted pattern is checked, so calls that differ only in their parameters share
        // one counter.
        return checkFilter(logger.getName(), level, msg);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable throwable) {
        return checkFilter(logger.getName(), level, msg != null ? msg.toString() : null);
    }

    private Result checkFilter(String loggerName, Level level, String message) {
        if (!enabled) {
            return Result.NEUTRAL;
        }

        // Always allow fatal messages
        if (level == Level.FATAL) {
            return Result.NEUTRAL;
        }

        // Don't filter messages from the better-tps logger itself
        if (loggerName != null && loggerName.contains("better-tps")) {
            return Result.NEUTRAL;
        }

        // Get the message to check for spam
        if (message == null || message.isBlank()) {
            return Result.NEUTRAL;
        }

        return checkSpam(loggerName, message);
    }

    private synchronized Result checkSpam(String loggerName, String message) {
        // Create a signature for this message
        String signature = loggerName + ":" + message.hashCode();
        long now = System.currentTimeMillis();

        LogData data = spamTracker.get(signature);
        if (data == null) {
            // Pruning runs only when a new signature arrives and the map holds more than 500
            // entries. It drops entries whose window began over 60 seconds ago, so the map can
            // stay above 500 if all are recent.
            if (spamTracker.size() > 500) {
                spamTracker.entrySet().removeIf(entry -> now - entry.getValue().firstTime > 60000);
            }
            data = new LogData();
            data.firstTime = now;
            data.count = 1;
            spamTracker.put(signature, data);
            return Result.NEUTRAL;
        }

        // Check if we're in a new time window
        if (now - data.firstTime > timeWindowMs) {
            data.firstTime = now;
            data.count = 1;
            return Result.NEUTRAL;
        }

        data.count++;

        // If we've exceeded the rate limit, deny this message
        if (data.count > maxMessagesPerSecond) {
            return Result.DENY;
        }

        return Result.NEUTRAL;
    }

    private static class LogData {
        long firstTime = System.currentTimeMillis();
        int count = 0;
    }
}
