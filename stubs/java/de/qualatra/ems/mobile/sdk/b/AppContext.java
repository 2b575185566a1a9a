// Stand-in for the ad SDK's application-context holder (not in the tree).
package de.qualatra.ems.mobile.sdk.b;

import android.content.Context;

public final class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        context = c.getApplicationContext();
    }
}
