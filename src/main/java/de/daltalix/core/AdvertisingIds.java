/*
 * Looks up the device's advertising identifier through Google Play Services, but only after
 * checking that the app bundles the Play Services version resource. getAdvertisingId returns the
 * ID only when that resource resolves, the lookup succeeds and limited ad tracking is off. Every
 * other outcome is logged and yields null, so callers must treat null as a normal result.
 */
package de.daltalix.core;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

final class AdvertisingIds {
	static String getAdvertisingId(Context context) {
        String result = null;
		if(isPlayServicesAvailable(context)) {
            try {
				// This is a blocking call into Play Services and may throw any of the exceptions
				// caught below; each of them leaves result null.
				AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				// When the user has limited ad tracking, the ID is deliberately not read, and null
				// is returned.
				if(!idInfo.isLimitAdTrackingEnabled()) {
                    result = idInfo.getId();
                    if (result == null) {
                        Logger.info("Advertising ID is null.");
                    }
                }
				else {
					Logger.info("Limited AdTracking is enabled.");
				}
			}
			catch(GooglePlayServicesNotAvailableException e) {
				Logger.info("Google Play Services not available.");
			}
			catch(GooglePlayServicesRepairableException e) {
				Logger.info("Google Play Services is not installed, up-to-date, or enabled.");
			}
			catch(IOException e) {
				Logger.info("Connection to Google Play Services failed.");
			}
			catch(Exception e) {
				Logger.info("Failed to obtain advertising identifier due to unknown error in GooglePlayServices");
				Logger.info("Limited AdTracking is enabled.");
			}
		}
        return result;
	}

	private static boolean isPlayServicesAvailable(Context context) {
		try {
			String google_play_services_sdk_int_key = "google_play_services_version";
			// getIdentifier returns 0 when the resource is absent, and getInteger(0) then throws
			// NotFoundException; that exception is how a missing library is detected.
			int resourceId = context.getResources().getIdentifier(google_play_services_sdk_int_key, "integer", context.getPackageName());
			int version = context.getResources().getInteger(resourceId);
			Logger.info("Using Google Play Services library version "+version);
			return true;
		}
		catch (Resources.NotFoundException e) {
			Logger.info("Could not resolve version of Google Play Services library.");
			return false;
		}
	}
}
