/*
 * Covers the start-up paths: with no stored account the account screen shows, a login leads to the
 * news screen with its action bar, drawer and welcome text, a wrong password shows a dialog, and a
 * stored account logs in on the next start.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Activity;

import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import de.pelnevan.standin.Device;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void withoutStoredAccountTheAccountScreenShows() {
		assertTrue(startApp() instanceof ActivityAccount);
	}

	@Test
	public void loginLeadsToNewsWithActionBarAndDrawer() {
		Activity news = loggedIn();
		assertTrue(news instanceof ActivityNews);
		android.view.View bar = ((AppCompatActivity) news).getSupportActionBar().getCustomView();
		assertEquals("tester", ((TextView) bar.findViewById(R.id.textName)).getText().toString());
		// Budget grouping depends on the locale, so dots are turned into commas to compare against
		// one form.
		assertEquals("20,000,000", ((TextView) bar.findViewById(R.id.textBudget)).getText().toString().replace('.', ','));
		assertEquals("Test Manager", ((TextView) news.findViewById(R.id.TextPlayerName)).getText().toString());
		ListView drawer = news.findViewById(R.id.left_drawer_list);
		assertTrue(drawer.getAdapter().getCount() >= 9);
		assertTrue(news.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		assertTrue(Device.visibleText(news).contains("Welcome to the Test League"));
	}

	@Test
	public void wrongPasswordShowsWrongUsernameDialog() {
		Activity accounts = loginWithForm(startApp(), "tester", "nope");
		assertTrue(accounts instanceof ActivityAccount);
		DialogFragment dialog = (DialogFragment) ((ActivityAccount) accounts).getSupportFragmentManager().findFragmentByTag("dialog");
		// The dialog kind travels as the "dialog" argument, holding an attribute id.
		assertEquals(R.attr.dialogWrongUsername, dialog.getArguments().getInt("dialog"));

		// without a user there is nothing to log in
		SessionManager.currentUser = null;
		// With no current user, login must leave loggedIn false.
		ServerApi.login(accounts);
		assertFalse(ServerApi.loggedIn);
	}

	@Test
	public void storedAccountLogsInAutomatically() {
		loggedIn();
		// Resetting the session and building a new Device mimic a restart, while the stored
		// account stays in the database.
		SessionManager.resetSession();
		device = new de.pelnevan.standin.Device();
		assertTrue(startApp() instanceof ActivityNews);
		assertEquals("tester", SessionManager.currentUser.username);
	}
}
