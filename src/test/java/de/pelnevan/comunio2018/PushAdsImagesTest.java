/*
 * Exercises push messages turned into notifications, push token registration for stored accounts,
 * ad placements and interstitials, batching of ad tracking entries, the ad event dispatcher, and
 * player image loading, all on the device and server from AppTestBase. Static fields keep their
 * values across tests in one JVM, so the image test clears ImageLoader's cache, task and queue by
 * reflection before it runs.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import de.pelnevan.comunio2018.activity.TaskQueue;
import de.pelnevan.comunio2018.notification.GCMListenerService;
import de.pelnevan.comunio2018.notification.GCMRegistration;
import de.qualatra.ems.mobile.sdk.a.RequestScheduler;
import de.qualatra.ems.mobile.sdk.b.EventDispatcher;
import de.qualatra.ems.mobile.sdk.b.EventListener;
import de.qualatra.ems.mobile.sdk.views.GuJEMSAdView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushAdsImagesTest extends AppTestBase {

	/**
	 * Builds the service, delivers a data message carrying the msg JSON, then reads notification
	 * id 1 from the shadow NotificationManager, so each push is expected to post under id 1 and
	 * replace the one before.
	 */
	private Notification push(String msg) {
		GCMListenerService service = Robolectric.buildService(GCMListenerService.class).create().get();
		Map<String, String> data = new HashMap<>();
		data.put("msg", msg);
		data.put("collapse_key", "k");
		service.onMessageReceived(new RemoteMessage(data));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	@Test
	public void pushMessageBecomesNotificationThatOpensTheApp() {
		// An offer message (tradableName, fromName, price) must produce the offer text, and its
		// content intent must start SplashScreen with nId 7 as the notificationId extra.
		Notification n = push("{\"nId\":\"7\",\"tradableName\":\"Adler\",\"fromName\":\"Rudi Rival\",\"price\":\"1.300.000\"}");
		assertEquals("Offer for Adler from Rudi Rival: 1.300.000", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
		assertEquals(7, open.getIntExtra("notificationId", 0));

		// a later message opens the app with its own id
		n = push("{\"nId\":\"11\",\"tradableName\":\"Adler\",\"statusInfo\":\"injured\"}");
		assertEquals(11, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("notificationId", 0));
	}

	@Test
	public void pushWithUnknownIdShowsPlainText() {
		// An nId with no known text (77) falls back to a fixed text, while nId 11 joins
		// tradableName and statusInfo as "name: status".
		assertEquals("comunio", shadowOf(push("{\"nId\":\"77\",\"tradableName\":\"x\",\"statusInfo\":\"y\"}")).getContentText().toString());
		assertEquals("Adler: injured", shadowOf(push("{\"nId\":\"11\",\"tradableName\":\"Adler\",\"statusInfo\":\"injured\"}")).getContentText().toString());
	}

	@Test
	public void newTokenRegisteredForEveryStoredAccount() throws Exception {
		// loggedIn stores one account; creating the registration service must register the current
		// token for it, and settle lets that background work finish.
		loggedIn();
		Robolectric.buildService(GCMRegistration.class).create();
		device.settle();
		String token = FirebaseInstanceId.getInstance().getToken();
		// The server keeps, per token, a JSON array of the accounts registered with it.
		String accounts = server.pushTokens().get(token);
		assertNotNull(accounts);
		JSONArray list = new JSONArray(accounts);
		assertEquals(1, list.length());
		assertEquals(1001, list.getJSONObject(0).getInt("userid"));
		assertEquals("tester", list.getJSONObject(0).getString("name"));
	}

	@Test
	public void adPlacesShowPlaceholders() {
		Activity news = loggedIn();
		// The first child of the news ad bar must be the banner view, and the interstitial's toast
		// must carry the R.string.Ad text.
		assertTrue(((ViewGroup) news.findViewById(R.id.AdBar)).getChildAt(0) instanceof GuJEMSAdView);
		assertEquals(news.getString(R.string.Ad), ShadowToast.getTextOfLatestToast());
		ActivityLineup lineup = (ActivityLineup) device.launch(ActivityLineup.class, SessionManager.createNavIntent(news, R.string.Lineup));
		lineup.selectTab(1);
		assertNotNull(lineup.findViewById(R.id.AdInstancePlayfieldLeft));
		assertNotNull(lineup.findViewById(R.id.AdInstancePlayfieldRight));

		// After accepting cookies, a round trip through About and back must leave exactly one
		// banner in the account bar, so returning to the screen must not add a second ad view.
		accountScreen().findViewById(R.id.ButtonAcceptCookies).performClick();
		device.settle();
		ViewGroup accountBar = device.top().findViewById(R.id.AdBar);
		device.top().findViewById(R.id.ButtonAbout).performClick();
		device.follow().finish();
		device.follow();
		int banners = 0;
		for (int i = 0; i < accountBar.getChildCount(); i++) if (accountBar.getChildAt(i) instanceof GuJEMSAdView) banners++;
		assertEquals(1, banners);
	}

	/** Logs out through the drawer's last entry in region 2. */
	private static void logOutInRegionTwo(Activity news) {
		// Sets the region before the click, and resets the toast shadow so the asserted toast
		// comes from this logout.
		SessionManager.region = 2;
		ListView drawer = news.findViewById(R.id.left_drawer_list);
		int logout = drawer.getAdapter().getCount() - 1;
		ShadowToast.reset();
		// performItemClick needs a row view, which getView builds here from a null convertView.
		drawer.performItemClick(drawer.getAdapter().getView(logout, null, drawer), logout, drawer.getAdapter().getItemId(logout));
	}

	@Test
	public void logoutInRegionTwoShowsSplashInterstitial() {
		Activity news = loggedIn();
		logOutInRegionTwo(news);
		assertEquals("Ad", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(news).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
		// The interstitial's "Ad" toast shows, and the next screen is SplashScreen forced to the
		// account view.
		assertTrue(next.getBooleanExtra("forceAccountView", false));

		// A second logout after logging in again must show the interstitial again.
		logOutInRegionTwo(loginAs("tester", "secret"));
		assertEquals("Ad", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adEntriesArePostedTogether() {
		// Two entries enqueued back to back must go out as one POST holding both key-value pairs
		// plus adUnit and location; waitFor polls for up to 5000 ms.
		RequestScheduler.getInstance().enqueue("k1", "v1", "banner", "news");
		RequestScheduler.getInstance().enqueue("k2", "v2", "banner", "news");
		assertTrue(device.waitFor(() -> server.requests.toString().contains("tracking.example"), 5000));
		List<String> posts = new ArrayList<>();
		for (String r : server.requests) if (r.startsWith("tracking.example")) posts.add(r);
		assertEquals(1, posts.size());
		for (String part : new String[] { "k1=v1", "k2=v2", "adUnit=banner", "location=news" }) assertTrue(posts.get(0).contains(part));
	}

	@Test
	public void flushFindingItsEntriesTakenSendsNothing() throws Exception {
		// Exceptions on background threads would not fail the test, so a replaced default handler
		// collects them; the list is copy-on-write because another thread may add while the test
		// reads, and the finally block restores the handler.
		List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			RequestScheduler scheduler = RequestScheduler.getInstance();
			scheduler.enqueue("k3", "v3", "banner", "news");
			// a flush already running when the entry came takes it; the flush scheduled for it
			// then finds the list empty
			java.lang.reflect.Constructor<?> flush = Class.forName(RequestScheduler.class.getName() + "$FlushTask").getDeclaredConstructor(RequestScheduler.class);
			flush.setAccessible(true);
			((Runnable) flush.newInstance(scheduler)).run();
			// The condition is always false, so this only waits 2600 ms for the scheduled flush to
			// run; it must neither crash nor send k3 a second time.
			device.waitFor(() -> false, 2600);
			assertTrue(crashes.toString(), crashes.isEmpty());
			assertEquals(1, server.requests.stream().filter(r -> r.startsWith("tracking.example") && r.contains("k3=v3")).count());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void adEventsReachTheListenersSubscribedToThem() {
		List<Object> got = new ArrayList<>();
		// The listener accepts only id 7, so the dispatch with id 8 must not reach it.
		EventDispatcher.getInstance().subscribe(new EventListener() {
			public boolean accepts(int id) {
				return id == 7;
			}

			public void onEvent(Object... params) {
				got.add(params[0]);
			}
		});
		EventDispatcher.getInstance().dispatch(7, "shown");
		EventDispatcher.getInstance().dispatch(8, "other");
		assertEquals(java.util.Collections.singletonList("shown"), got);
	}

	@Test
	public void playerImageLoadsThroughImageLoader() throws Exception {
		// no picture in the memory cache or taken by a loader task yet, as in a fresh process
		field(ImageLoader.class, "cache").set(null, null);
		field(ImageLoader.class, "task").set(null, null);
		TaskQueue queue = (TaskQueue) field(ImageLoader.class, "queue").get(null);
		queue.clear();
		((List<?>) field(TaskQueue.class, "pending").get(queue)).clear();
		Activity news = loggedIn();
		ActivityLineup lineup = (ActivityLineup) device.launch(ActivityLineup.class, SessionManager.createNavIntent(news, R.string.Lineup));
		((ViewGroup) lineup.findViewById(de.pelnevan.comunio2018.activity.TabActivityBase.firstTabContentId)).findViewById(R.id.ColorSwitch).performClick();
		Activity details = device.follow();
		ImageView picture = details.findViewById(R.id.PlayerImage);
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);
		// The picture must be fetched from the image server for player 11 and also written to
		// storageDir as p11.dat.
		assertTrue(server.requests.toString().contains("images.example/img/wm18/11.jpg"));
		assertTrue(new java.io.File(SessionManager.storageDir, "p11.dat").exists());
	}

	@Test
	public void imageTimesAreReadToTheEndOfTheAnswer() {
		loggedIn();
		// Constructing the checker alone starts the fetch; the wait needs cache.dat to reach 55 *
		// 8 = 440 bytes, so reading stopped after the first packet leaves it short and the wait
		// fails after 3000 ms.
		new de.pelnevan.comunio2018.content.CacheUpdateChecker();
		java.io.File times = new java.io.File(SessionManager.storageDir, "cache.dat");
		// one record (id, time) per player of the game; the answer comes in two packets
		assertTrue(device.waitFor(() -> times.length() == 55 * 8, 3000));
	}
}
