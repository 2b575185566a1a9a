/*
 * Tests three screens opened from the logged-in News screen: admin, settings and about. request
 * returns the last call the server recorded for a given method, so the tests can check what was
 * sent, or that nothing was. On the admin screen, the tests cover a bonus for a manager and its
 * input checks, cancelling a transfer, and the next-season rule. The settings tests cover saving
 * notifications and the limits on basic accounts. The about test checks the privacy page and the
 * analytics consent, which is read back from the account database.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import de.pelnevan.standin.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdminSettingsAboutTest extends AppTestBase {

	private ActivityAdmin admin() {
		Activity news = loggedIn();
		return (ActivityAdmin) device.launch(ActivityAdmin.class, SessionManager.createNavIntent(news, R.string.Admin));
	}

	private String request(String method) {
		String last = null;
		// The loop keeps the last matching request, and null means the method was never called.
		for (String r : server.requests) if (r.contains("\"method\":\"" + method + "\"")) last = r;
		return last;
	}

	@Test
	public void bonusForAManager() {
		ActivityAdmin admin = admin();
		((ToggleButton) admin.findViewById(R.id.toggleButton1)).setChecked(true);
		device.settle();
		Spinner managers = admin.findViewById(R.id.spinner1);
		assertEquals(3, managers.getAdapter().getCount());
		managers.setSelection(2);
		// The selection listener is called by hand with position 2, so the screen records the
		// third manager.
		admin.onItemSelected(managers, null, 2, 2);
		EditText amount = admin.findViewById(R.id.editText1);
		amount.requestFocus();
		// The amount is typed as key events, so the keys minus, 3, 0, 0 produce "-300", which is
		// the amount sent in setPenalty.
		for (int key : new int[] { KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0 }) {
			amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		((EditText) admin.findViewById(R.id.editText2)).setText("Foul play");
		admin.findViewById(R.id.button1).performClick();
		device.settle();
		assertTrue(request("setPenalty").contains("\"amount\":-300"));
		assertEquals(admin.getString(R.string.TransferProcessed), dialogText(admin));
	}

	@Test
	public void bonusChecksAmountAndReason() {
		ActivityAdmin admin = admin();
		((ToggleButton) admin.findViewById(R.id.toggleButton1)).setChecked(true);
		device.settle();
		((EditText) admin.findViewById(R.id.editText1)).setText("0");
		admin.findViewById(R.id.button1).performClick();
		device.settle();
		assertEquals(admin.getString(R.string.AmountNotZero), dialogText(admin));
		((EditText) admin.findViewById(R.id.editText1)).setText("100");
		admin.findViewById(R.id.button1).performClick();
		device.settle();
		assertEquals(admin.getString(R.string.NeedReason), dialogText(admin));
		assertEquals(null, request("setPenalty"));
	}

	@Test
	public void transferCancelledAfterConfirming() {
		ActivityAdmin admin = admin();
		((ToggleButton) admin.findViewById(R.id.toggleButton1b)).setChecked(true);
		device.settle();
		ViewGroup list = admin.findViewById(R.id.TransferlistWrapper);
		// The single listed transfer starts out shown as processed, and after the confirmed cancel
		// it is shown as canceled.
		assertEquals(1, list.getChildCount());
		assertTrue(Device.visibleText(admin).contains("\n" + admin.getString(R.string.TransferProcessed)));
		list.getChildAt(0).findViewById(R.id.ButtonCancelTransfer).performClick();
		device.settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertTrue(request("cancelTransfer").contains("\"transferid\":55"));
		assertTrue(Device.visibleText(admin).contains("\n" + admin.getString(R.string.TransferCanceled)));
	}

	@Test
	public void nextSeasonRuleReadAndSet() {
		ActivityAdmin admin = admin();
		Spinner rules = admin.findViewById(R.id.SpinnerSeason);
		// A PRO leader sees nine rules, with the stored rule at position 3. Choosing position 0
		// sends KEEP_ALL.
		assertEquals(9, rules.getAdapter().getCount());
		assertEquals(3, rules.getSelectedItemPosition());
		rules.setSelection(0);
		admin.onItemSelected(rules, null, 0, 0);
		admin.findViewById(R.id.ButtonSeason).performClick();
		device.settle();
		assertTrue(request("setCommunitySettings").contains("KEEP_ALL"));

		loginAs("plain", "plain1");
		// A basic account is offered only five of the rules.
		assertEquals(5, ((Spinner) device.launch(ActivityAdmin.class, new Intent()).findViewById(R.id.SpinnerSeason)).getAdapter().getCount());
	}

	private ActivitySettings settings(String user, String password) {
		Activity news = loginAs(user, password);
		return (ActivitySettings) device.launch(ActivitySettings.class, SessionManager.createNavIntent(news, R.string.Settings));
	}

	@Test
	public void settingsLoadAndSave() {
		ActivitySettings settings = settings("tester", "secret");
		// In these tests the notification checkboxes have ids from 10000 up, so 10008 is the one
		// for notification id 9.
		CheckBox first = settings.findViewById(10000);
		assertTrue(first.isChecked());
		// The save control is hidden until a checkbox changes.
		assertFalse(settings.findViewById(R.id.notificationStore).isShown());
		first.setChecked(false);
		assertTrue(settings.findViewById(R.id.saveNotifications1).isShown());
		settings.findViewById(R.id.saveNotifications1).performClick();
		device.settle();
		// After notification 1 is unchecked and saved, the id list no longer starts with 1.
		assertFalse(request("setMobileNotification").contains("\"1,") || request("setMobileNotification").contains("\"notificationsids\":\"1"));
	}

	@Test
	public void settingsGateForBasicAccounts() {
		ActivitySettings settings = settings("plain", "plain1");
		// Opening settings with a basic account already sends an id list that holds only 9.
		assertTrue(request("setMobileNotification").contains("\"notificationsids\":\"9\""));
		assertTrue(((CheckBox) settings.findViewById(10008)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(10000)).isChecked());
		// Basic accounts see the store notice, and its buy button starts the license screen.
		assertTrue(settings.findViewById(R.id.notificationStore).isShown());
		settings.findViewById(R.id.buyButton).performClick();
		assertEquals(ActivityBuyLicense.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Reads the stored consent flag (0 off, 1 on) and closes the database again.
	 */
	private static int consent(Activity a) {
		AccountDatabase db = new AccountDatabase(a);
		int state = db.getInfoOnline();
		db.close();
		return state;
	}

	@Test
	public void aboutPagesAndAnalyticsConsent() {
		Activity news = loggedIn();
		ActivityAbout about = (ActivityAbout) device.launch(ActivityAbout.class, SessionManager.createNavIntent(news, R.string.About));
		WebView page = about.findViewById(R.id.TextContent);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Privacy statement"));
		CheckBox consent = about.findViewById(R.id.enableDaltaLix);
		// Consent starts on, and each toggle of the checkbox is written straight to the database.
		assertTrue(consent.isChecked());
		consent.setChecked(false);
		assertEquals(0, consent(about));
		consent.setChecked(true);
		assertEquals(1, consent(about));
		// The page content comes from the game server, as the recorded requests show.
		assertTrue(server.requests.toString().contains("server.example/xabout.php"));
	}
}
