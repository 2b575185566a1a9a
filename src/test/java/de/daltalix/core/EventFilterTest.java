/*
 * Tests EventFilter.filterByAge with events whose timestamps lie a given number of seconds in the
 * past, using a 60-second limit. Events from 5 and 10 seconds ago are kept, those from 400 and 500
 * seconds ago are dropped, and a list that holds only old events comes back empty.
 */
package de.daltalix.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventFilterTest {
	/**
	 * The timestamp is in Unix seconds, so event(500) is stamped 500 seconds before now.
	 */
	private static JSONObject event(long secondsAgo) throws Exception {
		return new JSONObject().put("identifier", "view").put("state", "appeared")
				.put("timestamp", System.currentTimeMillis() / 1000 - secondsAgo);
	}

	@Test
	public void eventsOlderThanTheCacheTimeAreDropped() throws Exception {
		TrackingSession.initIOLSession(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName(), false);
		JSONArray fresh = new JSONArray().put(event(10)).put(event(5));
		assertEquals(2, EventFilter.filterByAge(fresh, 60).length());
		JSONArray mixed = new JSONArray().put(event(500)).put(event(400)).put(event(10)).put(event(5));
		// Of the four events, only the ones from 10 and 5 seconds ago are within 60 seconds, so
		// two remain.
		JSONArray kept = EventFilter.filterByAge(mixed, 60);
		assertEquals(2, kept.length());
		assertEquals(0, EventFilter.filterByAge(new JSONArray().put(event(500)), 60).length());
	}
}
