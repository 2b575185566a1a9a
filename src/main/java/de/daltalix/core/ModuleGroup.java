package de.daltalix.core;

import android.content.Context;

/**
 * A {@link SessionModule} that forwards the callbacks to all of its submodules.
 *
 * @see SessionModule
 */
class ModuleGroup implements SessionModule {
    /**
     * Callbacks go out in array order.
     */
    private final SessionModule[] modules;

    ModuleGroup(SessionModule... modules) {
        this.modules = modules;
    }

    @Override
    public void onStart(Context context) {
        for (SessionModule module : modules) {
            module.onStart(context);
            Logger.logReceiverRegistration(module, true);
        }
    }

    @Override
    public void onStop(Context context) {
        for (SessionModule module : modules) {
            module.onStop(context);
            Logger.logReceiverRegistration(module, false);
        }
    }
}
