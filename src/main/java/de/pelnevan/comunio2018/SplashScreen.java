/*
 * Runs at launch: starts file logging, the server API and analytics, and makes sure an
 * interstitial is loaded. It then logs in with the saved auto-login account or with the account
 * that the account screen returns. login stores the account in SessionManager.currentUser and runs
 * ServerApi.login on a background task. onLoginFinished then either sends the user back to the
 * account screen with a dialog id, or saves the login and opens the requested screen. A cancelled
 * account screen finishes the activity.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.ads.InterstitialAd;

import de.pelnevan.comunio2018.notification.GCMRegistration;

/**
 * The launcher: sets up logging, the server connection and analytics, then logs in with the
 * auto-login account or the one chosen on the account screen, and opens the first screen.
 */
public class SplashScreen extends Activity {
	/**
	 * Static, so the ad object outlives this activity; it is created once per process, with the
	 * application context.
	 */
	public static InterstitialAd interstitialAd;

	private int navId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileLogger.init(1, this);
		// init creates the device id row that the analytics consent is read from
		ServerApi.init(this);
		AnalyticsWrapper.getInstance(this).init(this);
		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(getApplicationContext());
		}
		// a shown interstitial must be loaded again before it can show once more
		if (!interstitialAd.isLoaded()) {
			interstitialAd.loadAd();
		}

		Intent intent = getIntent();
		// The screen to open after login, given as a string resource id; News when the extra is
		// missing.
		navId = intent.getIntExtra("activity", R.string.News);
		if (intent.hasExtra("notificationId")) {
			FileLogger.log("SplashScreen", "opened from notification " + intent.getIntExtra("notificationId", 0));
		}

		AccountInfo autoLogin = null;
		// forceAccountView skips auto-login. An id of 0 or less means no auto-login is set, and an
		// id with no stored account leaves autoLogin null, so the account screen shows.
		if (!intent.getBooleanExtra("forceAccountView", false) && SessionManager.autoLoginId > 0) {
			AccountDatabase db = new AccountDatabase(this);
			autoLogin = db.getAccountById(SessionManager.autoLoginId);
			db.closeConnection();
		}
		if (autoLogin != null) {
			login(autoLogin.accountId, autoLogin.username, autoLogin.password, autoLogin.domain, false);
		} else {
			showAccounts(new Intent());
		}
	}

	/** The account screen, with the message of a failed login in its extras. */
	private void showAccounts(Intent extras) {
		Intent intent = new Intent(this, ActivityAccount.class);
		intent.putExtras(extras);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled account screen, or a result without data, finishes the splash screen instead
		// of logging in.
		if (resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}
		login(data.getLongExtra("comAccount", -1), data.getStringExtra("comUser"), data.getStringExtra("comPass"),
				data.getStringExtra("comDomain"), data.getBooleanExtra("updateGCM", false));
	}

	/**
	 * currentUser holds this account while the login task runs; onLoginFinished clears it again if
	 * the login fails.
	 */
	private void login(long accountId, String username, String password, String domain, boolean updateGCM) {
		AccountInfo account = new AccountInfo();
		account.accountId = accountId;
		account.username = username;
		account.password = password;
		account.domain = domain;
		SessionManager.currentUser = account;
		new LoginTask(this, updateGCM).execute();
	}

	/**
	 * Runs on the UI thread from onPostExecute and reads the login outcome from ServerApi's static
	 * fields. A timeout, the "Login is currently limited" message and any other failure each pick
	 * a different dialog for the account screen.
	 */
	void onLoginFinished(boolean updateGCM) {
		if (!ServerApi.loggedIn) {
			Intent extras = new Intent();
			if (ServerApi.timedOut) {
				extras.putExtra("dialog", R.attr.dialogHttpTimeout);
			} else if (ServerApi.lastMessage.startsWith("Login is currently limited")) {
				extras.putExtra("dialog", R.attr.dialogLoginDisabled);
			} else {
				extras.putExtra("dialog", R.attr.dialogWrongUsername);
			}
			SessionManager.currentUser = null;
			showAccounts(extras);
			return;
		}
		ServerApi.saveAccountState(this);
		AccountDatabase db = new AccountDatabase(this);
		// The long account id is narrowed to int for the auto-login id.
		db.setAutoLoginId((int) SessionManager.currentUser.accountId);
		db.updateLastLogin(SessionManager.currentUser);
		// purchases stored on this device restore the premium flags
		db.updateSeason("");
		db.closeConnection();
		if (updateGCM) {
			GCMRegistration.startAccountSync(this);
		}
		// Falls back to News when createNavIntent returns null for navId, so a screen always opens
		// after a successful login.
		Intent next = SessionManager.createNavIntent(this, navId);
		if (next == null) {
			next = SessionManager.createNavIntent(this, R.string.News);
		}
		next.putExtra("isHome", true);
		startActivity(next);
		finish();
	}

	/**
	 * Runs the blocking ServerApi.login off the UI thread and hands control back through
	 * onPostExecute. The task passes no result; the outcome lives in ServerApi.
	 */
	private static class LoginTask extends AsyncTask<Void, Void, Void> {
		private final SplashScreen activity;
		private final boolean updateGCM;

		LoginTask(SplashScreen activity, boolean updateGCM) {
			this.activity = activity;
			this.updateGCM = updateGCM;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ServerApi.login(activity.getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			activity.onLoginFinished(updateGCM);
		}
	}
}
