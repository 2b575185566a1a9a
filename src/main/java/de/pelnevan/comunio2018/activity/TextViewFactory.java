/*
 * Builds a TextView in the app's standard text colour. Text, gravity and size are each applied
 * only when their argument is positive, so passing 0 keeps the widget default.
 */
package de.pelnevan.comunio2018.activity;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import de.pelnevan.comunio2018.R;

public class TextViewFactory {
    public static TextView createTextView(Context ctx, float textSize, int textId, int textAlignment) {
	TextView     tv = new TextView(ctx);
	
	if (textId > 0) {
	    tv.setText(textId);
	}
	if (textAlignment > 0) {
	    tv.setGravity(textAlignment);
	}
	if (textSize > 0) {
	    tv.setTextSize(textSize);
	}
	tv.setTextColor(ContextCompat.getColor(ctx, R.color.cstdtextcolor));
	return tv;
    }
}
