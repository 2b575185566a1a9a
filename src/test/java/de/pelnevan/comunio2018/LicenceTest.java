/*
 * Robolectric tests of the in-app store and the premium flags it sets. Each test logs in as the
 * basic account and opens the store through the drawer banner. It then checks prices, a failed
 * purchase or a restored purchase against SessionManager's static flags and the visibility of the
 * store rows. Purchases are seeded through InventoryCallbacks and cleared after every test, so an
 * owned product never carries over into the next test.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import de.pelnevan.comunio2018.billing.InventoryCallbacks;

import org.junit.After;
import org.junit.Test;

public class LicenceTest extends AppTestBase {

	/**
	 * Runs after every test, so a product marked bought in one test cannot open the store with its
	 * gate already unlocked in a later one.
	 */
	@After
	public void nothingOwned() {
		InventoryCallbacks.clearPurchases();
	}

	/** Logs in as the basic account and opens the store from the drawer's banner. */
	private ActivityBuyLicense store() {
		Activity news = loginAs("plain", "plain1");
		// Checking the banner's visibility first makes a hidden banner fail here, not later as a
		// missing started activity.
		assertEquals(android.view.View.VISIBLE, news.findViewById(R.id.LinearLayoutPlusStore).getVisibility());
		news.findViewById(R.id.LinearLayoutPlusStore).performClick();
		// The click only records the next intent in the shadow, and launching that intent through
		// device creates the store so its views can be queried.
		return (ActivityBuyLicense) device.launch(ActivityBuyLicense.class, shadowOf(news).getNextStartedActivity());
	}

	/**
	 * Reads the price text as the store renders it, so comparisons include the locale's number
	 * format and currency sign.
	 */
	private static String price(Activity store, int id) {
		return ((TextView) store.findViewById(id)).getText().toString();
	}

	@Test
	public void productsListedWithPrices() {
		ActivityBuyLicense store = store();
		// Prices are compared as formatted strings with a comma decimal and the euro sign, so a
		// change in formatting fails these checks.
		assertEquals("0,99 €", price(store, R.id.ProductPrice1));
		assertEquals("3,99 €", price(store, R.id.ProductPrice4));
		assertTrue(store.findViewById(R.id.ProductLayout2).isClickable());
	}

	@Test
	public void unpaidPurchaseLeavesEveryGateClosed() {
		ActivityBuyLicense store = store();
		// No purchase is seeded for product 3, so the flow ends in the error alert, and settle
		// lets the queued work and dialog finish before the asserts.
		store.findViewById(R.id.ProductLayout3).performClick();
		device.settle();
		assertTrue(alertMessage().contains("Error purchasing"));
		// A failed purchase must leave all three flags and the fallback access closed.
		assertFalse(SessionManager.premiumFlagOne || SessionManager.premiumFlagTwo || SessionManager.premiumFlagThree);
		assertFalse(SessionManager.hasFallbackAccess());
		assertTrue(store.findViewById(R.id.ProductPrice3).isShown());
		// Settings is launched fresh to confirm that its store entry still shows while nothing is
		// owned.
		Activity settings = device.launch(ActivitySettings.class, new Intent());
		assertTrue(settings.findViewById(R.id.notificationStore).isShown());
	}

	@Test
	public void boughtProductOpensItsOwnGateOnly() {
		// Seeds the player-stats product as owned before the store opens, so that restore finds
		// it.
		InventoryCallbacks.markBought("comunio2018_player_stats", System.currentTimeMillis());
		ActivityBuyLicense store = store();
		// Restore reads the seeded inventory, and the asserts below tie that product to flag two
		// and to row 2 of the store.
		store.findViewById(R.id.restore_button).performClick();
		device.settle();
		assertTrue(SessionManager.premiumFlagTwo);
		assertFalse(SessionManager.premiumFlagOne || SessionManager.premiumFlagThree);
		// An owned product's price is hidden and its row stops being clickable, while the other
		// rows stay on offer.
		assertFalse(store.findViewById(R.id.ProductPrice2).isShown());
		assertFalse(store.findViewById(R.id.ProductLayout2).isClickable());
		assertTrue(store.findViewById(R.id.ProductPrice1).isShown());
		assertTrue(store.findViewById(R.id.ProductLayout4).isClickable());
		// One product does not give full access, so the news banner to the store stays visible.
		assertFalse(SessionManager.isFullAccess());
		Activity news = device.launch(ActivityNews.class, new Intent());
		assertEquals(android.view.View.VISIBLE, news.findViewById(R.id.LinearLayoutPlusStore).getVisibility());

		// the purchase is kept on the device and restored at the next start
		SessionManager.resetSession();
		// A fresh login after resetSession must rebuild flag two from the kept purchase, with flag
		// one still off.
		assertTrue(loginAs("plain", "plain1") instanceof ActivityNews);
		assertTrue(SessionManager.premiumFlagTwo);
		assertFalse(SessionManager.premiumFlagOne);
	}
}
