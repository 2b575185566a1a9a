/*
 * Checks analytics end to end: with consent and a German locale, screen views reach the collector
 * in batches along with a config fetched and cached by the tracking session; without consent
 * nothing is sent; Firebase events follow the About checkbox; and batches lost while the collector
 * is down are sent once it is back, each event only once. Tests change the default locale and the
 * collector's state, and the @After method restores both.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.daltalix.core.TrackingSession;
import de.pelnevan.comunio2018.content.NavItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TrackingTest extends AppTestBase {
	/**
	 * Captured when the test instance is built, before a test changes it; JUnit builds one
	 * instance per test.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		server.collectorDown = false;
	}

	/** The events of every batch the collector received. */
	private JSONArray collected() throws Exception {
		// Merges the events of all received batches in arrival order.
		JSONArray all = new JSONArray();
		for (JSONObject batch : server.trackedBatches()) {
			JSONArray events = batch.getJSONArray("events");
			for (int i = 0; i < events.length(); i++) all.put(events.get(i));
		}
		return all;
	}

	/**
	 * Wraps the checked exception so this can run inside waitFor lambdas; it matches events whose
	 * identifier is "view" and whose category is the screen name.
	 */
	private boolean collectedView(String name) {
		JSONArray events;
		try {
			events = collected();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (int i = 0; i < events.length(); i++) {
			JSONObject e = events.optJSONObject(i);
			if (e.optString("identifier").equals("view") && name.equals(e.optString("category"))) return true;
		}
		return false;
	}

	/** Logs in and opens screens, then leaves the app so the pending events are sent. */
	private void useTheApp() {
		Activity news = loggedIn();
		device.launch(ActivityLineup.class, SessionManager.createNavIntent(news, R.string.Lineup));
		device.launch(ActivityMarket.class, SessionManager.createNavIntent(news, R.string.Market));
		// Flushing sends the pending events without leaving the app.
		AnalyticsWrapper.getInstance(news).flush();
	}

	@Test
	public void withConsentGermanScreensAreSentToTheCollector() throws Exception {
		// no tracking session yet, as in a fresh process: this start creates it and fetches its config
		field(TrackingSession.class, "instance").set(null, null);
		Locale.setDefault(Locale.GERMANY);
		useTheApp();
		assertTrue(device.waitFor(() -> collectedView("News"), 8000));
		JSONObject batch = server.trackedBatches().get(0);
		// Each batch's client.offerIdentifier must be the app's package name.
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), batch.getJSONObject("client").getString("offerIdentifier"));
		assertTrue("config loaded", server.requests.toString().contains("/appcfg.php"));
		// the config came gzipped, as asked for, and is the one the session keeps
		File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), "daltalix/config.dat");
		assertTrue(device.waitFor(cached::exists, 3000));
		assertTrue(new String(Files.readAllBytes(cached.toPath()), "UTF-8").contains("standin-1"));
	}

	@Test
	public void withoutConsentNothingIsSent() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		AccountDatabase db = new AccountDatabase(RuntimeEnvironment.getApplication());
		db.getUniqueId();
		// setInfoOnline(0) stores the refusal; the always-false wait then gives any send 1500 ms
		// to appear.
		db.setInfoOnline(0);
		db.close();
		useTheApp();
		device.waitFor(() -> false, 1500);
		assertTrue(server.trackedBatches().isEmpty());
	}

	@Test
	public void firebaseGetsEventsUntilTheBoxSwitchesItOff() {
		FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
		Activity news = loggedIn();
		// Counts are taken relative to before, since the shared instance may hold events from the
		// login.
		int before = firebase.getLoggedEvents().size();
		AnalyticsWrapper.trackWeblink(news, "http://www.kicker.de/news");
		assertEquals(before + 1, firebase.getLoggedEvents().size());
		assertTrue(firebase.getLoggedEvents().get(before).contains("WeblinkKicker"));

		ActivityAbout about = (ActivityAbout) device.launch(ActivityAbout.class, SessionManager.createNavIntent(news, R.string.About));
		((CheckBox) about.findViewById(R.id.enableDaltaLix)).setChecked(false);
		AnalyticsWrapper.trackWeblink(news, "http://www.kicker.de/news");
		assertEquals(before + 1, firebase.getLoggedEvents().size());

		((CheckBox) about.findViewById(R.id.enableDaltaLix)).setChecked(true);
		// Checking it again resumes logging.
		AnalyticsWrapper.trackGameAction(news, "aSetLineup");
		assertEquals(before + 2, firebase.getLoggedEvents().size());
		assertTrue(firebase.getLoggedEvents().get(before + 1).contains("aSetLineup"));
	}

	/** Opens a screen through the drawer, as a user does. */
	private Activity open(Activity from, int screen) {
		ListView drawer = from.findViewById(R.id.left_drawer_list);
		int i = 0;
		while (((NavItem) drawer.getAdapter().getItem(i)).id != screen) i++;
		drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getAdapter().getItemId(i));
		return device.follow();
	}

	@Test
	public void lostBatchIsSentAgain() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		// The collector refuses while three screens are opened, and after a 1500 ms wait nothing
		// may have arrived.
		server.collectorDown = true;
		Activity screen = loggedIn();
		for (int s : new int[] {R.string.Admin, R.string.Market, R.string.News}) screen = open(screen, s);
		device.waitFor(() -> false, 1500);
		assertTrue(server.trackedBatches().isEmpty());
		server.collectorDown = false;
		// With the collector back, the Admin view from the down period and the later Leaderboard
		// view must both arrive.
		screen = open(open(screen, R.string.Leaderboard), R.string.News);
		AnalyticsWrapper.getInstance(screen).flush();
		assertTrue(device.waitFor(() -> collectedView("Admin") && collectedView("Leaderboard"), 8000));
		device.waitFor(() -> false, 1500);
		JSONArray events = collected();
		Set<String> once = new HashSet<>();
		// Every event's text must be unique, so a resent batch may not also have been delivered
		// before.
		for (int i = 0; i < events.length(); i++) assertTrue(events.get(i).toString(), once.add(events.get(i).toString()));
	}
}
