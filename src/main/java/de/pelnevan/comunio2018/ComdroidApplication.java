/*
 * Creates one FirebaseAnalytics instance and one AnalyticsWrapper per application object, each on
 * first request; the getters are synchronized, so concurrent first calls get the same instance.
 */
package de.pelnevan.comunio2018;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ComdroidApplication extends Application
{
	private FirebaseAnalytics analytics;
	private AnalyticsWrapper dataStore;
	
	public synchronized FirebaseAnalytics getAnalytics()
	{
		if(analytics == null)
		{
			analytics = FirebaseAnalytics.getInstance(this);
		}
		return analytics;
	}
	
	public synchronized AnalyticsWrapper getDataStore()
	{
		if(dataStore == null)
		{
			dataStore = new AnalyticsWrapper(this);
		}
		return dataStore;
	}
}
