// Stand-in for the ad SDK's banner view (its views package is not in the tree and no ad server
// can be had): shows the given layout as a plain ad placeholder.
package de.qualatra.ems.mobile.sdk.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

public class GuJEMSAdView extends FrameLayout {
    public GuJEMSAdView(Context context, Map<String, ?> customParams, String[] keywords,
                        String[] negativeKeywords, int layoutResId) {
        super(context);
        View.inflate(context, layoutResId, this);
    }
}
