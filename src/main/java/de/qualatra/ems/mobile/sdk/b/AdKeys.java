/*
 * Holds string constants that are read from the app's string resources through AppContext when the
 * class is initialised. AppContext.getContext() must therefore already return a usable context
 * before any field of AdKeys is first read; if it returns null, getString throws and the class
 * fails to initialise. The constants fall into three groups: attribute names, request parameter
 * names, and a set of "no" attributes named after ad formats.
 */
package de.qualatra.ems.mobile.sdk.b;

import de.qualatra.ems.mobile.sdk.SdkResources.StringIds;

/**
 * This class provides all necessary constants to work with ad-specific strings
 *
 */
public class AdKeys {
	/**
	 * Static initialisers run in textual order, so this field must stay above onAdAttribute.
	 * onAdAttribute is the only constant built by concatenation, for example the prefix followed
	 * by "onAd"; every other constant is a resource string as it stands.
	 */
	public final static String attributePrefix = AppContext.getContext().getString(StringIds.ems_attributePrefix);
	public final static String onAdAttribute = attributePrefix + "onAd";
	public final static String onAdErrorAttribute = AppContext.getContext().getString(StringIds.ems_onAdError);
	public final static String onAdEmptyAttribute = AppContext.getContext().getString(StringIds.ems_onAdEmpty);
	public final static String geoAttribute = AppContext.getContext().getString(StringIds.ems_geo);
	public final static String keywordAttribute = AppContext.getContext().getString(StringIds.ems_keyword);
	public final static String latitudeAttribute = AppContext.getContext().getString(StringIds.ems_latitude);
	public final static String longitudeAttribute = AppContext.getContext().getString(StringIds.ems_longitude);
	public final static String onAdSuccessAttribute = AppContext.getContext().getString(StringIds.ems_onAdSuccess);
	public final static String zoneIdAttribute = AppContext.getContext().getString(StringIds.ems_zoneId);
	public final static String adUnitAttribute = AppContext.getContext().getString(StringIds.ems_adUnit);
	
	/**
	 * These are used as request parameter names, not as attribute names.
	 */
	public final static String batteryLevelParam = AppContext.getContext().getString(StringIds.ems_pBatteryLevel);
	public final static String statusParam = AppContext.getContext().getString(StringIds.ems_pStatusParam);
	public final static String sdkVersionParam = AppContext.getContext().getString(StringIds.ems_pSdkVersion);
	public final static String gpsVelocityParam = AppContext.getContext().getString(StringIds.ems_pGpsVelocity);
	public final static String gpsAltitudeParam = AppContext.getContext().getString(StringIds.ems_pGpsAltitude);

	public final static String noRectangleAttribute = AppContext.getContext().getString(StringIds.ems_noRectangle);
	public final static String noBillboardAttribute = AppContext.getContext().getString(StringIds.ems_noBillboard);
	public final static String noDesktopBillboardAttribute = AppContext.getContext().getString(StringIds.ems_noDesktopBillboard);
	public final static String noTwoToOneAttribute = AppContext.getContext().getString(StringIds.ems_noTwoToOne);
	public final static String noThreeToOneAttribute = AppContext.getContext().getString(StringIds.ems_noThreeToOne);
	public final static String noLeaderboardAttribute = AppContext.getContext().getString(StringIds.ems_noLeaderboard);
}
