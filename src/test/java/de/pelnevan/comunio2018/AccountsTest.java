/*
 * Drives the account screen and the registration wizard through the UI, checking both the screens
 * reached and the session that results. The helper register fills in the user step. joinCommunity
 * then picks one of the three community modes (existing, new or random) and submits it. landing
 * follows the app from the finished wizard to its first screen. The tests cover logging in with a
 * stored account, deleting one, the privacy checkbox, a chooser that opens when several
 * communities match, and the wizard's error dialogs.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountsTest extends AppTestBase {

	/** The account screen with the stored accounts listed and the cookie notice accepted. */
	private Activity accountList() {
		// Logging in once stores an account, which then appears as a row on the account screen.
		loggedIn();
		Activity accounts = accountScreen();
		accounts.findViewById(R.id.ButtonAcceptCookies).performClick();
		device.settle();
		// The screen on top is returned, not the instance that was clicked.
		return device.top();
	}

	@Test
	public void storedAccountLogsIn() {
		Activity accounts = accountList();
		LinearLayout rows = accounts.findViewById(R.id.AccountWrapper);
		rows.getChildAt(0).findViewById(R.id.ButtonAccountLogin).performClick();
		// The first follow passes one intermediate screen; only the second one reaches News.
		device.follow();
		assertTrue(device.follow() instanceof ActivityNews);
	}

	@Test
	public void storedAccountIsDeletedAfterConfirming() {
		Activity accounts = accountList();
		LinearLayout rows = accounts.findViewById(R.id.AccountWrapper);
		rows.getChildAt(0).findViewById(R.id.ButtonAccountEdit).performClick();
		device.settle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(0, ((LinearLayout) accounts.findViewById(R.id.AccountWrapper)).getChildCount());
		// With no accounts left, the database returns null rather than an empty list.
		assertNull(new AccountDatabase(accounts).getAllAccounts());
	}

	@Test
	public void privacyBoxGatesTheLoginButton() {
		Activity accounts = startApp();
		accounts.findViewById(R.id.ButtonLoginExisting).performClick();
		// The login button stays disabled until the privacy box is checked.
		assertFalse(accounts.findViewById(R.id.ButtonLogin).isEnabled());
		((CheckBox) accounts.findViewById(R.id.PrivacyCheckbox)).setChecked(true);
		assertTrue(accounts.findViewById(R.id.ButtonLogin).isEnabled());
	}

	/** Opens the wizard from the account screen and registers a new user. */
	private Activity register(String username) {
		Activity accounts = startApp();
		accounts.findViewById(R.id.ButtonLoginCreate).performClick();
		Activity wizard = device.follow();
		((TextView) wizard.findViewById(R.id.EditTextUsername)).setText(username);
		((TextView) wizard.findViewById(R.id.EditTextName)).setText("Nina");
		((TextView) wizard.findViewById(R.id.EditTextEmail)).setText("nina@example.org");
		((TextView) wizard.findViewById(R.id.EditTextPassword)).setText("nina1234");
		((CheckBox) wizard.findViewById(R.id.PrivacyCheckbox)).setChecked(true);
		wizard.findViewById(R.id.ButtonRegister).performClick();
		device.settle();
		// The wizard itself is returned, because the community step is shown in the same activity.
		return wizard;
	}

	/**
	 * A null name is used for the random mode, which has no name or password fields to fill in.
	 */
	private Activity joinCommunity(Activity wizard, int modeButton, String name, String password) {
		wizard.findViewById(modeButton).performClick();
		if (name != null) {
			assertTrue(wizard.findViewById(R.id.EditTextComName).isShown());
			((TextView) wizard.findViewById(R.id.EditTextComName)).setText(name);
			((TextView) wizard.findViewById(R.id.EditTextComPassword)).setText(password);
		}
		wizard.findViewById(R.id.ButtonChooseCommunity).performClick();
		device.settle();
		return wizard;
	}

	/** From the finished wizard through the account screen and the start to the first screen. */
	private Activity landing() {
		device.follow();
		device.follow();
		device.follow();
		return device.follow();
	}

	@Test
	public void createAccountAndJoinExistingCommunity() {
		Activity wizard = register("nina");
		assertTrue(wizard.findViewById(R.id.CommunityLayout).isShown());
		joinCommunity(wizard, R.id.ButtonCommunityExisting, "Test", "");
		Activity news = landing();
		assertTrue(news instanceof ActivityNews);
		// Searching for "Test" finds a single community whose full name is "Test League", and the
		// user joins it directly.
		assertEquals("Test League", SessionManager.currentUser.communityName);
		assertEquals("nina", SessionManager.currentUser.username);
	}

	@Test
	public void createAccountWithNewCommunity() {
		joinCommunity(register("nina"), R.id.ButtonCommunityNew, "Nina's Club", "pw");
		assertTrue(landing() instanceof ActivityNews);
		assertEquals("Nina's Club", SessionManager.currentUser.communityName);
		// The session keeps the account password, not the password given for the community.
		assertEquals("nina1234", SessionManager.currentUser.password);
	}

	@Test
	public void createAccountWithRandomCommunity() {
		joinCommunity(register("nina"), R.id.ButtonCommunityRandom, null, null);
		assertTrue(landing() instanceof ActivityNews);
	}

	@Test
	public void severalMatchesOpenTheChooser() {
		// "League" matches two communities, so a chooser opens instead of the join happening at
		// once.
		joinCommunity(register("nina"), R.id.ButtonCommunityExisting, "League", "");
		Activity chooser = device.follow();
		assertTrue(chooser instanceof ActivityChooseFromList);
		ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		// Picking the first entry returns to the wizard with that community's name filled in.
		list.performItemClick(null, 0, 0);
		Activity wizard = device.follow();
		String picked = ((TextView) wizard.findViewById(R.id.EditTextComName)).getText().toString();
		wizard.findViewById(R.id.ButtonChooseCommunity).performClick();
		device.settle();
		assertTrue(landing() instanceof ActivityNews);
		assertEquals(picked, SessionManager.currentUser.communityName);
	}

	@Test
	public void wizardErrorPaths() {
		// The name "rival" is already registered, so the wizard stays on its user step.
		Activity taken = register("rival");
		assertEquals("Username already taken", dialogText(taken));
		assertTrue(taken.findViewById(R.id.UserLayout).isShown());

		// Each error case gets a new Device before it registers again.
		device = new de.pelnevan.standin.Device();
		Activity none = joinCommunity(register("otto"), R.id.ButtonCommunityExisting, "Nowhere", "");
		assertEquals("No community found", dialogText(none));
		assertTrue(none.findViewById(R.id.CommunityLayout).isShown());

		// a wrong community password keeps the community step, so the right one can follow
		device = new de.pelnevan.standin.Device();
		Activity wrongPassword = joinCommunity(register("nina"), R.id.ButtonCommunityExisting, "Closed", "wrong");
		assertEquals("Wrong community password", dialogText(wrongPassword));
		assertTrue(wrongPassword.findViewById(R.id.CommunityLayout).isShown());
		((TextView) wrongPassword.findViewById(R.id.EditTextComPassword)).setText("geheim");
		wrongPassword.findViewById(R.id.ButtonChooseCommunity).performClick();
		device.settle();
		assertTrue(landing() instanceof ActivityNews);
		assertEquals("Closed League", SessionManager.currentUser.communityName);
	}
}
