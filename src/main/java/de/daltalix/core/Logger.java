/*
 * Sends messages to android.util.Log at five levels; each one-argument form uses the tag
 * "TrackLib", and each two-argument form writes only while TrackingSession.isEnabled() returns
 * true. Helper methods build messages about receivers, fired and disabled events, and missing
 * permissions, then pass them on. Receiver messages go through DebugLog rather than these level
 * methods.
 */
package de.daltalix.core;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is responsible for logging messages to the android logger.
 * <p/>
 * The log message is only send to android if the {@link TrackingSession} is enabled.
 * Messages without an explicit tag use the tag "TrackLib".
 * <p/>
 * It is part of the internal implementation. Don't use directly!
 *
 */
@SuppressWarnings("WeakerAccess")
final class Logger {

    static void logReceiverRegistration(SessionModule sessionModule, boolean registered) {
        if (registered) {
            DebugLog.logInfo(String.format("BroadcastReceiver (%s) has been registerd.", sessionModule.getClass().getSimpleName()));
        } else {
            DebugLog.logInfo(String.format("BroadcastReceiver (%s) has been unregisterd.", sessionModule.getClass().getSimpleName()));
        }
    }

    static void logEventFired(Event event) {
        Logger.info(String.format("Event logged: %s", event));
    }

    static void error(String msg) {
        error("TrackLib", msg);
    }

    static void error(String tag, String str) {
        // Checked on every call, so enabling or disabling the session takes effect for the next
        // message.
        if (TrackingSession.isEnabled())
            Log.e(tag, str);
    }

    static void logEventDisabled(Event event) {
        // Prints the event source's name and category joined by a dot.
        Logger.info(String.format("%s.%s not logged because it is disabled.", event.getSource().getName(), event.getSource().getCategory()));
    }

    static void warn(String msg) {
        warn("TrackLib", msg);
    }

    static void warn(String tag, String str) {
        if (TrackingSession.isEnabled())
            Log.w(tag, str);
    }

    static void debug(String msg) {
        debug("TrackLib", msg);
    }

    static void debug(String tag, String str) {
        if (TrackingSession.isEnabled())
            Log.d(tag, str);
    }

    static void info(String msg) {
        info("TrackLib", msg);
    }

    static void info(String tag, String str) {
        if (TrackingSession.isEnabled())
            Log.i(tag, str);
    }

    static void verbose(String msg) {
        verbose("TrackLib", msg);
    }

    static void verbose(String tag, String str) {
        if (TrackingSession.isEnabled())
            Log.v(tag, str);
    }

    /**
     * Holds each permission warning text already passed to warn; it only grows and lives as long
     * as the class.
     */
    private static Set<String> shownWarnings = new HashSet<String>();

    static void warnPermissionMissing(String permission, String reason) {
        String message = String.format("Permission '%s' is needed to %s", permission, reason);
        // The text is recorded even when logging is disabled, so a repeated identical warning
        // stays suppressed after the session is enabled. Different reasons for the same permission
        // count as separate messages.
        if (!shownWarnings.contains(message)) {
            shownWarnings.add(message);
            warn(message);
        }
    }
}
