package com.garralin.folder.Utils;

// Logging is disabled: both methods do nothing.
public class Logger {
    /**
     * Empty body: any call is a no-op.
     */
    public static void logInfo(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }
}
