package de.pelnevan.comunio2018.content;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Holds one drawable in a static field that is shared by all instances. Nothing assigns it, so
 * getDrawable returns null.
 */
public class ImageCache implements de.qualatra.ems.mobile.sdk.controllers.e {

	private static boolean loaded = false;
	private static Bitmap bitmap;
	private static BitmapDrawable drawable;

	/**
	 * Returns the stored drawable
	 * 
	 * @return drawable
	 */
	public synchronized BitmapDrawable getDrawable() {
		return drawable;
	}
    @Override
    public void b() {}
}
