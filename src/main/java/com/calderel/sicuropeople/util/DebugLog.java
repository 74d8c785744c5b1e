package com.calderel.sicuropeople.util;

/**
 * Every call site, including SettingsActivity and SecurePreferences, produces no output.
 */
public class DebugLog {
    // Logging is disabled; messages are discarded
    public static void log(String message) {
    }
}
