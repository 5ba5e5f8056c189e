package com.tornero.util;

/**
 * Static logging helpers. Every call discards its message, so callers may log freely.
 */
public class LogUtil {
    /**
     * Logs a message with the default tag; logging is disabled.
     */
    public static void log(String message) {
        logWithTag("CallConfirm", message);
    }

    /**
     * Logs a message with a given tag; logging is disabled, so this does nothing.
     */
    public static void logWithTag(String tag, String message) {
    }
}
