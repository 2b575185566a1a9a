// Stand-in for Firebase Analytics (not served here): keeps the logged events in memory while
// collection is enabled, instead of sending them to Google.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> loggedEvents = new ArrayList<String>();
    private boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            loggedEvents.add(name + " " + params);
        }
    }

    /** The events logged so far, each as its name and parameters. */
    public List<String> getLoggedEvents() {
        // The real class has no such getter; this returns the live list.
        return loggedEvents;
    }
}
