/*
 * Keeps the Firebase messaging token cached and reports it to the server together with the user's
 * accounts. On creation the service reads the token saved in default shared preferences. An empty
 * result means none was saved, the app versionCode has changed, or a refresh was forced, and it
 * leads to onTokenRefresh. That method fetches the current token, subscribes to the "global"
 * topic, saves the token with the current versionCode and starts AccountSyncTask.
 * SessionManager.lastToken holds the token across these steps, and the background task reads it
 * back from preferences before sending anything.
 */
package de.pelnevan.comunio2018.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import de.pelnevan.comunio2018.AccountInfo;
import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.ServerApi;
import de.pelnevan.comunio2018.ServerRegistry;
import de.pelnevan.comunio2018.SessionManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistration extends FirebaseInstanceIdService {

	/**
	 * Sends the stored token together with all known accounts in the background.
	 */
	public static void startAccountSync(Context context) {
    (new AccountSyncTask(context)).execute();
	}

  /**
   * Storing appVersion next to the token lets getStoredRegistrationId discard the token after an
   * app update.
   */
  private void saveRegistrationId(String regId) {
    final SharedPreferences prefs = getPreferences(this);
    int appVersion = getAppVersion(this);
    FileLogger.log("GCMRegister", "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("registration_id", regId);
    editor.putInt("appVersion", appVersion);
    editor.apply();
  }

  private static SharedPreferences getPreferences(Context context) {
	  return PreferenceManager.getDefaultSharedPreferences(context);
	}

  /**
   * Returns "" rather than null in every reject case, and callers test for emptiness. With force
   * set, an otherwise valid token is still dropped. The checks run in order, so the log names the
   * first cause found.
   */
  private static String getStoredRegistrationId(Context context, boolean force) {
    final SharedPreferences prefs = getPreferences(context);
    String registrationId = prefs.getString("registration_id", "");
    if (registrationId.isEmpty()) {
      FileLogger.log("GCMRegister", "Registration not found.");
      return "";
    }
    // Check if app was updated
    int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
      FileLogger.log("GCMRegister", "App version changed.");
      return "";
    }

    if (force) {
      FileLogger.log("GCMRegister", "forcing new token.");
      return "";
    }

    return registrationId;
  }

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo =
			context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package is treated as fatal and reaches the caller as an unchecked
			// exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

  @Override
  public void onTokenRefresh() {
    SessionManager.lastToken = FirebaseInstanceId.getInstance().getToken();

    FirebaseMessaging.getInstance().subscribeToTopic("global");

    // Saving must come before the sync, because AccountSyncTask re-reads the token from
    // preferences and gives up if it is empty. apply() updates the in-memory preferences at once,
    // so the background read sees the new value.
    saveRegistrationId(SessionManager.lastToken);

    // re-login all accounts
    startAccountSync(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    FileLogger.log("GCMRegister", "play available");
    SessionManager.lastToken = getStoredRegistrationId(this, false);
    FileLogger.log("GCMRegister", "regId " + SessionManager.lastToken);
    if (SessionManager.lastToken.isEmpty()) {
      FileLogger.log("GCMRegister", "registering");
      onTokenRefresh();
    }
  }

  /**
   * Holds the Context weakly so a pending task does not keep a finished service or activity alive.
   * If the context is gone when the task runs, it does nothing.
   */
  private static class AccountSyncTask extends AsyncTask<Void, Void, Void> {
    WeakReference<Context> contextRef;

    public AccountSyncTask(Context context) {
      contextRef = new WeakReference<>(context);
    }

    @Override
		protected Void doInBackground(Void... params) {
      Context context = contextRef.get();
      if (context == null) {
        return null;
      }

      // The token is re-read from preferences, so the sync proceeds only when a token for the
      // current app version is stored.
      SessionManager.lastToken = getStoredRegistrationId(context, false);
			if (SessionManager.lastToken == null) return null;
			if (SessionManager.lastToken.length() == 0) return null;

			final ArrayList<AccountInfo> accounts = ServerApi.reloginAll(context);
			if (accounts == null) {
        FileLogger.log("debug", "no accounts found.");
        return null;
      }

			final JSONArray json = new JSONArray();
			final ServerRegistry local_server_registry = new ServerRegistry();
			// Accounts with userId 0 are skipped. An account whose fields fail to serialize is
			// left out, because json.put is reached only after all of its puts succeed.
			for (AccountInfo account : accounts) {
        if (account.userId == 0) {
          continue;
        }
				final JSONObject current = new JSONObject();
				try {
					current.put("userid", account.userId);
					current.put("comid", account.communityId);
					// The domain is sent as the URL prefix that ServerRegistry maps it to.
					current.put("domain", local_server_registry.getUrlPrefix(account.domain));

					current.put("name", account.username);
					current.put("type", account.status);
					json.put(current);
				} catch (JSONException e) {
          FileLogger.log("debug", "DefaultListItem.toString JSONException: " + e.getMessage());
				}
			}

      FileLogger.log("debug", "json: " + json.toString());
      // The array is sent even when every account was skipped, in which case it is "[]".
      NotificationHelper.registerDevice(context, SessionManager.lastToken, json.toString());

      return null;
    }
  }
}
