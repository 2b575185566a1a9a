package de.daltalix.core;

/**
 * A log class for debug logging that is independent from the Android API.
 * All methods do nothing.
 */
final class DebugLog {
    static void logVerbose(String msg) {
    }

    static void logWarning(String msg) {
    }

    static void logInfo(String msg) {
    }

    static void logDebug(String msg) {
    }

    static void logTrace(String msg) {
    }
}
