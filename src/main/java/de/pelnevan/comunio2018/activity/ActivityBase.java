package de.pelnevan.comunio2018.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pelnevan.comunio2018.AnalyticsWrapper;
import de.pelnevan.comunio2018.MessageDialogFragment;
import de.pelnevan.comunio2018.R;
import de.pelnevan.comunio2018.ServerApi;
import de.pelnevan.comunio2018.SessionManager;
import de.qualatra.ems.mobile.sdk.views.GuJEMSAdView;

/**
 * Base of the app's screens: action bar, navigation drawer, banner places and the data load.
 * A subclass loads in {@link #loadDataInBackground()} and shows the result in
 * {@link #onDataLoaded()}; the flags below are set before super.onCreate.
 */
public class ActivityBase extends AppCompatActivity {
	/**
	 * With false, data loads once in onCreate; with true, it loads on each resume until loaded
	 * once, and again whenever reloadNeeded is set.
	 */
	protected boolean loadsOnResume = true;
	protected boolean interstitialEnabled = true;
	protected boolean showAds = true;
	protected boolean hasNavDrawer = true;
	protected int adPosition = 0;

	public boolean reloadNeeded = false;
	protected boolean dataLoaded = false;
	public Bundle extras = new Bundle();
	protected ProgressDialog progressDialog;
	protected AnalyticsWrapper tracker;
	private boolean loading = false;

	/**
	 * Shows the cookie notice in the given bar until the user accepts it; true while it shows.
	 */
	public static boolean showCookieWarning(final Activity activity, ViewGroup bar) {
		final SharedPreferences prefs = activity.getSharedPreferences("localPreferences", Activity.MODE_PRIVATE);
		// Once accepted the notice never shows again; the flag lives in "localPreferences".
		if (prefs.getBoolean("cookiesAccepted", false)) {
			return false;
		}
		// The notice is already in this bar, so a second call adds no copy.
		if (bar.findViewById(R.id.ButtonAcceptCookies) != null) {
			return true;
		}
		LinearLayout notice = new LinearLayout(activity);
		TextView text = new TextView(activity);
		text.setText(R.string.CookieNotice);
		notice.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button accept = new Button(activity);
		accept.setText(R.string.Ok);
		accept.setId(R.id.ButtonAcceptCookies);
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean("cookiesAccepted", true).apply();
				// Recreating builds the screen again, now without the notice.
				activity.recreate();
			}
		});
		notice.addView(accept);
		bar.addView(notice, 0);
		return true;
	}

	/** Puts a banner placeholder into the parent at the given position, unless a banner is already there or next to it. */
	public static void insertBannerAd(Activity activity, ViewGroup parent, int position) {
		// Clamped so a position past the end appends. At index 0 the neighbour check reads child
		// -1, which getChildAt returns as null. Example: children [A, banner] and position 5 give
		// index 2; child 1 is a banner, so nothing is added.
		int index = Math.min(position, parent.getChildCount());
		if (parent.getChildAt(index) instanceof GuJEMSAdView || parent.getChildAt(index - 1) instanceof GuJEMSAdView) {
			return;
		}
		GuJEMSAdView banner = new GuJEMSAdView(activity, null, null, null, R.layout.adbar);
		parent.addView(banner, index);
	}

	public static View.OnClickListener createReloadListener(final ActivityBase activity) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startLoading clears this flag; if a load is already running the call is dropped
				// and the flag stays set, so the next resume reloads.
				activity.reloadNeeded = true;
				activity.startLoading();
			}
		};
	}

	public boolean isInterstitialEnabled() {
		return interstitialEnabled;
	}

	/** Shows the interstitial placeholder of the given ad place before moving on to next. */
	public void showInterstitial(Class<?> next, int adId) {
		if (interstitialEnabled) {
			Toast.makeText(this, R.string.Ad, Toast.LENGTH_SHORT).show();
		}
	}

	public void addBannerAds(ViewGroup parent) {
		if (showAds) {
			insertBannerAd(this, parent, adPosition);
		}
	}

	public void addBottomBanner(ViewGroup parent) {
		if (showAds) {
			insertBannerAd(this, parent, parent.getChildCount());
		}
	}

	/** Adds the header (the list's banner place) as the first child of an empty list. */
	public void initScrollContent(LinearLayout list) {
		if (showAds) {
			insertBannerAd(this, list, 0);
		} else {
			// Without ads a blank view takes the header place, so list content starts at index 1
			// either way.
			list.addView(new View(this));
		}
	}

	public void completeScrollContent(LinearLayout list) {
		addBottomBanner(list);
	}

	/** False while the screen must not be left (the drawer ignores clicks then). */
	public boolean isReady() {
		return true;
	}

	/** Called after a user action of the given type succeeded: this screen and the one that opened it reload. */
	public void onSectionSelected(int type) {
		reloadNeeded = true;
		setResult(RESULT_OK);
	}

	public boolean allowsBackNavigation() {
		return false;
	}

	public void requestReload() {
		reloadNeeded = true;
	}

	public void restartToSplash() {
		SessionManager.openSplashScreen(this);
	}

	/** Runs in the background; false means the session was lost. */
	protected boolean loadDataInBackground() {
		return true;
	}

	public void onPreLoad() {
	}

	public boolean onDataLoaded() {
		return true;
	}

	/** Where a subclass puts its content. */
	protected ViewGroup getContentFrame() {
		return (ViewGroup) findViewById(R.id.ContentFrame);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = AnalyticsWrapper.getInstance(this);
		setContentView(R.layout.activity_base);
		SessionManager.setupActionBar(this, true, true);
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer needs a logged-in user; otherwise it is locked closed so it can't be swiped
		// open.
		if (hasNavDrawer && SessionManager.currentUser != null) {
			SessionManager.populateDrawer(this);
		} else {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		if (showAds) {
			insertBannerAd(this, (ViewGroup) findViewById(R.id.AdBar), 0);
		}
		if (!loadsOnResume) {
			startLoading();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (loadsOnResume && (!dataLoaded || reloadNeeded)) {
			startLoading();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			// Home finishes the screen when back navigation is allowed or there is no drawer;
			// otherwise it toggles the drawer.
			if (allowsBackNavigation() || !hasNavDrawer) {
				finish();
			} else if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawers();
			} else {
				drawer.openDrawer(Gravity.START);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Reloads the screen's data: onPreLoad, loadDataInBackground, then onDataLoaded. */
	protected void startLoading() {
		// One load at a time: a call during a load is dropped, not queued.
		if (loading) {
			return;
		}
		loading = true;
		// Cleared before loading, so a reload requested during the load survives and triggers
		// another on the next resume.
		reloadNeeded = false;
		onPreLoad();
		new LoadTask(this).execute();
	}

	void onLoadFinished(boolean success) {
		// Cleared first so a finished, failed or abandoned load never blocks later loads.
		loading = false;
		if (isFinishing()) {
			return;
		}
		if (!success) {
			// On failure dataLoaded stays unchanged, so a screen never loaded tries again on its
			// next resume.
			MessageDialogFragment.createConnectionErrorDialog(this, ServerApi.lastMessage).show();
			return;
		}
		dataLoaded = true;
		onDataLoaded();
	}

	private static class LoadTask extends BaseAsyncTask<Void, Void, Boolean> {
		LoadTask(ActivityBase activity) {
			super(activity);
		}

		@Override
		protected Boolean fetchItems(Void... params) {
			ActivityBase a = getActivity();
			// An activity already gone counts as a failed load.
			return a != null && a.loadDataInBackground();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			ActivityBase a = getActivity();
			if (a != null) {
				a.onLoadFinished(success);
			}
		}
	}
}
