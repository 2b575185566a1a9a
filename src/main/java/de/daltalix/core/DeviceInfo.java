/*
 * Collects a snapshot of app, screen, locale, OS, hardware, carrier and identifier data, once,
 * when the object is built from a Context. The constructor fills every final field in turn.
 * Lookups that can fail (package info, operator names, phone state) are caught and logged, and
 * leave a fallback value or null in place. Identifiers are stored only as digests from Hashing, in
 * an unmodifiable map under fixed keys. The android ID and the phone device ID are added only when
 * no advertising ID was found or DeviceIdConfig reports device IDs as enabled.
 */
package de.daltalix.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class to encapsulate all the device awareness functionality. Provides easy access to informations
 * needed for events because it only needs a {@link Context} in order to collect the needed
 * parameters evaluated in constructor.
 */
final class DeviceInfo {
    final String packageName;
    final String versionName;
    final int versionCode;
    /**
     * Pixel width and height joined by an x, for example 1080x1920.
     */
    final String screenSize;
    final int screenDensity;
    /**
     * Keeps only the screen size class bits of the configuration's screenLayout, masked with
     * SCREENLAYOUT_SIZE_MASK, and drops the other layout flags.
     */
    final int screenLayout;
    final String language;
    final String country;
    final String osVersion;
    final String deviceModel;
    /**
     * The SIM operator name, or the network operator name when that is null or empty. It may still
     * be null when both reads fail.
     */
    final String simOperator;
    /**
     * Digested identifiers under the keys installationId, advertisingIdentifier, androidId and
     * imei. Each key is present only when its source returned a non-null value.
     */
    final Map<String, String> identifiers;

    DeviceInfo(Context context) {
        packageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(e + " when trying to retrieve PackageInfo:" + e.getMessage());
        }
        if (info != null) {
            versionName = info.versionName;
            versionCode = info.versionCode;
        } else {
            // Fallback values when the package info lookup threw NameNotFoundException.
            versionName = "0.0.0";
            versionCode = -1;
        }

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Locale.US keeps this text independent of the device's default locale.
        screenSize = String.format(Locale.US, "%sx%s", displayMetrics.widthPixels, displayMetrics.heightPixels);
        screenDensity = displayMetrics.densityDpi;
        screenLayout = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        Locale defaultLocale = Locale.getDefault();
        language = defaultLocale.getLanguage();
        country = defaultLocale.getCountry();

        osVersion = Build.VERSION.RELEASE;
        // Six Build fields joined by commas in a fixed order: manufacturer, model, device, brand,
        // hardware, product.
        deviceModel = String.format(Locale.US, "%s,%s,%s,%s,%s,%s", Build.MANUFACTURER, Build.MODEL, Build.DEVICE, Build.BRAND, Build.HARDWARE, Build.PRODUCT);

        TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = null;
        try {
            sim = phoneManager.getSimOperatorName();
        } catch (SecurityException e) {
            Logger.warn(e + " while reading sim operator name: " + e.getMessage());
        }
        // An empty SIM operator name is treated like a missing one, so the network operator is
        // tried as well.
        if (sim == null || sim.length() == 0) {
            try {
                sim = phoneManager.getNetworkOperatorName();
            } catch (SecurityException e) {
                Logger.warn(e + " while reading network operator name: " + e.getMessage());
            }
        }
        simOperator = sim;

        Map<String, String> map = new HashMap<String, String>();

        String installationId = InstallationId.getInstallationId(context);
        if (installationId != null) {
            map.put("installationId", Hashing.digestString(installationId));
        }

        String advertisingId = AdvertisingIds.getAdvertisingId(context);
        if (advertisingId != null) {
            map.put("advertisingIdentifier", Hashing.digestString(advertisingId));
        }

        // Runs when there is no advertising ID or when device IDs are enabled. With an advertising
        // ID and the flag off, the map holds at most the installation and advertising digests.
        if (advertisingId == null || DeviceIdConfig.isDeviceIdEnabled()) {
            Logger.debug(DeviceIdConfig.isDeviceIdEnabled() ? "Device id's are enabled and will also be logged." : "Logging device id's because Google Play Services are not installed on the device.");
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                map.put("androidId", Hashing.digestString(androidId));
            }

            try {
                // The permission is checked first so getDeviceId is called only when
                // READ_PHONE_STATE is granted. Any exception on this path is logged and leaves
                // imei out of the map.
                if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                    Logger.warnPermissionMissing(Manifest.permission.READ_PHONE_STATE, "retrieve unique device ID.");
                } else {
                    String deviceId = phoneManager.getDeviceId();
                    if (deviceId != null) {
                        map.put("imei", Hashing.digestString(deviceId));
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex + " while retrieving device id: " + ex.getMessage());
            }
        }

        // Wrapped as unmodifiable so the identifiers cannot be changed through this field after
        // construction.
        identifiers = Collections.unmodifiableMap(map);
    }
}
