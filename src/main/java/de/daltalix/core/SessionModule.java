package de.daltalix.core;

import android.content.Context;

/**
 * The interface definition for a library module.
 * Each module that wants to interact with the library must implement this interface
 */
interface SessionModule {
    void onStart(Context context);
    void onStop(Context context);
}
