package de.daltalix.core;

import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for dispatching events to the tracking session.
 * <p/>
 * It is part of the internal implementation. Don't use directly!
 *
 */
@SuppressWarnings("WeakerAccess")
final class EventTracker {

    /**
     * Only DeviceOrientationChanged is handled; any other type is dropped silently without logging
     * an event.
     */
    static final void logOrientationEvent(final AnalyticsEvent type, final Device.Orientation orientation,
                                          final String area, final String name) {

        if (type != AnalyticsEvent.DeviceOrientationChanged)
            return;

        JSONObject attributes = new JSONObject();
        try {
            // A failure here is only logged; the event is still sent, just without the orientation
            // attribute.
            attributes.put("orientation", orientation.getValue());
        } catch (JSONException e) {
            Logger.error(e + " when adding device orientation type to deviceOrientation.changed: " + e.getMessage());
        } catch (Exception e) {
            // Also catches a null orientation, whose getValue throws, so the event still goes out
            // without the attribute.
            Logger.error(e + " when adding device orientation type to deviceOrientation.changed: " + e.getMessage());
        }

        TrackingSession.getInstance().logEvent(new Event(type, area, name, attributes));
    }

    /**
     * @see #logEvent(de.daltalix.core.EventName, String, String)
     */
    static void logEvent(final EventName event) {
        // Area and name are null here and are passed through unchanged to Event.
        logEvent(event, null, null);
    }

    /**
     * Logs an event with additional params like area and name.
     * <p/>
     * This is a convenience method and calls the {@link TrackingSession#logEvent(de.daltalix.core.Event)}
     * method internally.
     *
     * @param eventName Event name
     * @param area      Optional. Area of the event.
     * @param name      Optional. Name of the event.
     */
    static void logEvent(EventName eventName, String area, String name) {
        // special case : DeviceOrientationChanged
        if (eventName == AnalyticsEvent.DeviceOrientationChanged) {
            // Every branch sets the same type; only the orientation value varies with the current
            // resource configuration.
            AnalyticsEvent type;
            Device.Orientation orientation;
            // The session must already hold a context; the lookup here has no null check.
            Context context = TrackingSession.getInstance().getContext();
            // The orientation is read at log time from the context, not passed in by the caller.
            int originalOrientation = context.getResources().getConfiguration().orientation;
            // ORIENTATION_UNDEFINED and any other value fall through to Unknown.
            if (originalOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                type = AnalyticsEvent.DeviceOrientationChanged;
                orientation = Device.Orientation.Landscape;
            } else if (originalOrientation == Configuration.ORIENTATION_PORTRAIT) {
                type = AnalyticsEvent.DeviceOrientationChanged;
                orientation = Device.Orientation.Portrait;
            } else if (originalOrientation == Configuration.ORIENTATION_SQUARE) {
                type = AnalyticsEvent.DeviceOrientationChanged;
                orientation = Device.Orientation.Square;
            } else {
                type = AnalyticsEvent.DeviceOrientationChanged;
                orientation = Device.Orientation.Unknown;
            }
            logOrientationEvent(type, orientation, area, name);
        } else {
            // Every event except DeviceOrientationChanged is sent without an attributes object.
            TrackingSession.getInstance().logEvent(new Event(eventName, area, name));
        }
    }
}
