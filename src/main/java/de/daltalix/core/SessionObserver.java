package de.daltalix.core;

import android.content.Context;

/**
 * The interface definition for observers of session actions.
 * Implements the observer pattern in conjunction with {@link TrackingSession}.
 */
interface SessionObserver {
    /**
     * Called when a session has been started the first time or if it has been resumed.
     *
     * @param context The current context.
     */
    void onStart(Context context);

    /**
     * Called When a session has been paused.
     *
     * @param context The current context.
     */
    void onStop(Context context);

    /**
     * Called when a session should reset its inner state.
     *
     * @param context The current context.
     */
    void onReset(Context context);
}
