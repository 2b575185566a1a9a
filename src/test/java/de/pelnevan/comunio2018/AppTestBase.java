package de.pelnevan.comunio2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.TextView;

import de.pelnevan.standin.Device;
import de.pelnevan.standin.GameServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-in server with a fresh game and clears the app's session for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected GameServer server;
	protected Device device;

	@Before
	public void startFresh() throws Exception {
		// The server is put back to its seeded game before the app's static state is cleared.
		// Statics outlive a test because all test classes share one process.
		server = GameServer.start();
		server.reset();
		SessionManager.resetSession();
		SessionManager.userList = null;
		SessionManager.autoLoginId = -1;
		ServerApi.loggedIn = false;
		device = new Device();
	}

	/** Launches the app; returns the first screen it shows. */
	protected Activity startApp() {
		device.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		// Returns the screen the splash screen forwards to.
		return device.follow();
	}

	/** Types the credentials into the account screen's login form and follows the app to its next screen. */
	protected Activity loginWithForm(Activity accounts, String user, String password) {
		accounts.findViewById(R.id.ButtonLoginExisting).performClick();
		((TextView) accounts.findViewById(R.id.EditTextUsername)).setText(user);
		((TextView) accounts.findViewById(R.id.EditTextPassword)).setText(password);
		((CheckBox) accounts.findViewById(R.id.PrivacyCheckbox)).setChecked(true);
		accounts.findViewById(R.id.ButtonLogin).performClick();
		// Login passes through one screen in between. The second follow returns the screen after
		// it.
		device.follow();
		return device.follow();
	}

	/** Starts the app again on the account screen (as after a logout) and returns it. */
	protected Activity accountScreen() {
		// A new Device as well as a cleared session, so no screen from before the logout is still
		// on the stack.
		SessionManager.resetSession();
		device = new Device();
		device.launch(SplashScreen.class, new Intent().putExtra("forceAccountView", true));
		return device.follow();
	}

	/** Starts the app on the account screen and logs in with the form as the given user. */
	protected Activity loginAs(String user, String password) {
		return loginWithForm(accountScreen(), user, password);
	}

	/** The text of the TextDialogFragment the screen shows, or null. */
	protected static String dialogText(Activity a) {
		Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("dialog");
		// Null when no fragment tagged "dialog" is showing.
		return f == null ? null : f.getArguments().getString("text");
	}

	/** The message of the alert dialog shown last. */
	protected static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * A field of the app's, past its access modifier. The app keeps some state per process (one
	 * tracking session, one image cache), and the test classes share a process, so a test that
	 * checks how that state is first built begins by emptying it through this.
	 */
	protected static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		// Needed because the fields are private or package-private.
		field.setAccessible(true);
		return field;
	}

	/** Starts the app and logs in as the seeded PRO leader; returns the News screen. */
	protected Activity loggedIn() {
		return loginWithForm(startApp(), "tester", "secret");
	}
}
