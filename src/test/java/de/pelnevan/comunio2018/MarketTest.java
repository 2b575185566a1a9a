/*
 * Robolectric tests of the transfer market: listing, filtering and sorting players; placing,
 * changing and withdrawing bids; accepting and declining offers made to the user; listing an own
 * player for sale; and offers made directly to another manager. Each test drives the screens
 * through clicks and device.follow(). It then checks which API method names appear in the server
 * object's recorded requests and the transfer states held in SessionManager's static lists. The
 * helpers bid() and myOffer() build on each other, so a test that starts from myOffer() already
 * has a newOffer request recorded.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.standin.Device;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class MarketTest extends AppTestBase {

	private ActivityMarket market() {
		Activity news = loggedIn();
		// Logs in and opens the market with the drawer's Market navigation intent.
		return (ActivityMarket) device.launch(ActivityMarket.class, SessionManager.createNavIntent(news, R.string.Market));
	}

	/** The rows (player views) of a tab's list. */
	private static List<View> rows(Activity a, int tabContentId) {
		List<View> out = new ArrayList<>();
		ViewGroup list = a.findViewById(tabContentId);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children holding a PlayerName view count as rows, which skips any other views
			// in the tab's container.
			if (list.getChildAt(i).findViewById(R.id.PlayerName) != null) out.add(list.getChildAt(i));
		}
		return out;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.PlayerName)).getText().toString();
	}

	private Fragment dialog(Activity a) {
		// The app shows its messages as a support fragment tagged dialog; this returns null when
		// none is shown.
		return ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private boolean sent(String method) {
		// Matches against the joined text of all recorded requests, so it is true if any request
		// so far named the method.
		return server.requests.toString().contains("\"method\":\"" + method + "\"");
	}

	@Test
	public void marketListFiltersAndSorts() {
		ActivityMarket market = market();
		// Six players are listed with the all filter, and the player filter shows none of them.
		assertEquals(6, rows(market, TabActivityBase.firstTabContentId).size());
		((RadioButton) market.findViewById(R.id.marketfilterPlayer)).setChecked(true);
		device.settle();
		assertEquals(0, rows(market, TabActivityBase.firstTabContentId).size());
		((RadioButton) market.findViewById(R.id.marketfilterAll)).setChecked(true);
		device.settle();
		market.onOptionsItemSelected(new RoboMenuItem(R.id.MarketSortByValue));
		List<View> rows = rows(market, TabActivityBase.firstTabContentId);
		assertEquals(6, rows.size());
		// Starting at MAX_VALUE lets the first row pass, and each later row must not exceed the
		// one before it.
		int previous = Integer.MAX_VALUE;
		for (View row : rows) {
			// Values are parsed after removing comma and dot separators, so 1.234.567 becomes
			// 1234567.
			int value = Integer.parseInt(((TextView) row.findViewById(R.id.PlayerValue)).getText().toString().replace(",", "").replace(".", ""));
			assertTrue(value <= previous);
			previous = value;
		}
	}

	/** Opens the first market player and bids the given amount. */
	private Activity bid(String amount) {
		ActivityMarket market = market();
		// Clicks the colour switch of the first row to open that player's offer screen.
		rows(market, TabActivityBase.firstTabContentId).get(0).findViewById(R.id.ColorSwitch).performClick();
		Activity offer = device.follow();
		((EditText) offer.findViewById(R.id.OfferMoney)).setText(amount);
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		device.settle();
		return offer;
	}

	@Test
	public void bidShowsUnderMyOffers() {
		// A bid of 9999999 is sent as newOffer, and the market followed back to then lists exactly
		// one entry under tab 2.
		bid("9999999");
		assertTrue(sent("newOffer"));
		ActivityMarket market = (ActivityMarket) device.follow();
		market.selectTab(2);
		assertEquals(1, rows(market, TabActivityBase.thirdTabContentId).size());
	}

	/** Whether the server now lists the player in rival's (1002) squad. */
	private static boolean inRivalsSquad(String player) {
		// Reloads manager 1002's lineup into SessionManager.managerPlayers and checks whether any
		// player there has the given last name.
		ServerApi.loadManagerLineup(1002);
		boolean moved = false;
		for (Player p : SessionManager.managerPlayers) moved |= p.lastName.equals(player);
		return moved;
	}

	@Test
	public void offerToMeAcceptedMovesPlayerAndBudget() {
		ActivityMarket market = market();
		// Tab 1 holds the offers made to the user, and there is exactly one of them.
		market.selectTab(1);
		List<View> offers = rows(market, TabActivityBase.secondTabContentId);
		assertEquals(1, offers.size());
		String player = name(offers.get(0));
		offers.get(0).findViewById(R.id.ButtonAcceptOffer).performClick();
		Activity confirm = device.follow();
		assertTrue(confirm instanceof ActivityOfferAccept);
		// The confirm screen reports that no competing offer exists before the user accepts.
		assertTrue(Device.visibleText(confirm).contains(confirm.getString(R.string.NoOtherOfferFound)));
		confirm.findViewById(R.id.ButtonAcceptOffer).performClick();
		device.follow();
		device.settle();
		assertTrue(sent("acceptOffer"));
		// After acceptance the row stays in the list, but its accept and decline buttons are
		// hidden and its state becomes accepted.
		assertFalse(rows(market, TabActivityBase.secondTabContentId).get(0).findViewById(R.id.AcceptDeclineLayout).isShown());
		assertEquals(Player.TransferState.accepted, SessionManager.offersToMe.get(0).transferState);
		assertTrue(inRivalsSquad(player));
		// Logging in again reloads the current user, whose balance must then exceed 20,000,000.
		ServerApi.login(market);
		assertTrue(SessionManager.currentUser.balance > 20000000);
	}

	@Test
	public void offerToMeDeclined() {
		ActivityMarket market = market();
		market.selectTab(1);
		rows(market, TabActivityBase.secondTabContentId).get(0).findViewById(R.id.ButtonDeclineOffer).performClick();
		Activity confirm = device.follow();
		// Declining goes through the same confirm screen, whose confirm button also has the id
		// ButtonAcceptOffer.
		confirm.findViewById(R.id.ButtonAcceptOffer).performClick();
		device.follow();
		device.settle();
		assertTrue(sent("declineOffer"));
		assertFalse(rows(market, TabActivityBase.secondTabContentId).get(0).findViewById(R.id.AcceptDeclineLayout).isShown());
		assertEquals(Player.TransferState.declined, SessionManager.offersToMe.get(0).transferState);
	}

	/** Bids, then opens the bid from the my-offers tab. */
	private Activity myOffer() {
		bid("9999999");
		ActivityMarket market = (ActivityMarket) device.follow();
		market.selectTab(2);
		// Tab 2 lists the user's own bids, and opening one leads to the screen for changing or
		// deleting it.
		rows(market, TabActivityBase.thirdTabContentId).get(0).findViewById(R.id.ColorSwitch).performClick();
		return device.follow();
	}

	@Test
	public void myOfferChanged() {
		Activity change = myOffer();
		((EditText) change.findViewById(R.id.OfferMoney)).setText("12000000");
		change.findViewById(R.id.ButtonChangeOffer).performClick();
		device.settle();
		assertTrue(sent("changeOffer"));
		// The new amount must appear in the recorded changeOffer request.
		assertTrue(server.requests.toString().contains("12000000"));
	}

	@Test
	public void myOfferWithdrawn() {
		Activity change = myOffer();
		change.findViewById(R.id.ButtonDeleteOffer).performClick();
		device.settle();
		assertTrue(sent("deleteOffer"));
		// Following back to the market, the first own offer must now be marked canceled.
		device.follow();
		assertEquals(Player.TransferState.canceled, SessionManager.myOffers.get(0).transferState);
	}

	@Test
	public void ownPlayerPutOnAndTakenOffTheMarket() {
		Activity news = loggedIn();
		ActivityLineup lineup = (ActivityLineup) device.launch(ActivityLineup.class, SessionManager.createNavIntent(news, R.string.Lineup));
		// The first colour switch in the lineup's first tab belongs to one of the user's own
		// players, so its screen offers to put him on the market.
		View first = ((ViewGroup) lineup.findViewById(TabActivityBase.firstTabContentId)).findViewById(R.id.ColorSwitch);
		first.performClick();
		Activity sell = device.follow();
		((EditText) sell.findViewById(R.id.OfferMoney)).setText("3000000");
		sell.findViewById(R.id.ButtonPlaceOffer).performClick();
		device.settle();
		assertTrue(sent("addTransferPlayer"));
		// back on the lineup, its refresh runs later in the background, as on a device; it
		// reloads the market the offer changed
		List<Runnable> later = new ArrayList<>();
		// Queues AsyncTask work instead of running it during follow(), then restores direct
		// execution.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		device.follow();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Requests are cleared before the queued refresh runs, so the checks below see only the
		// refresh's requests.
		server.requests.clear();
		later.forEach(Runnable::run);
		device.settle();
		assertTrue(server.requests.toString().contains("amarket3.php"));
		// The refresh must have fetched the market page and marked the first pool player as on the
		// exchange market.
		assertTrue(SessionManager.playerPool.get(0).onExchangeMarket);

		((ViewGroup) lineup.findViewById(TabActivityBase.firstTabContentId)).findViewById(R.id.ColorSwitch).performClick();
		Activity unlist = device.follow();
		unlist.findViewById(R.id.ButtonPlaceOffer).performClick();
		device.settle();
		assertTrue(sent("deleteTransferPlayer"));
	}

	/** Another manager's player, opened from his lineup. */
	private Activity otherManagersPlayer() {
		Activity news = loggedIn();
		device.launch(ActivityShowOtherLineup.class, new Intent(news, ActivityShowOtherLineup.class).putExtra("arrayid", 1002));
		ViewGroup rows = device.top().findViewById(R.id.ScrollContentWrapper);
		// Takes the first row with a team field, which is a player row, and returns the offer
		// screen that its colour switch opens.
		for (int i = 0; ; i++) {
			if (rows.getChildAt(i).findViewById(R.id.PlayerTeam) != null) {
				rows.getChildAt(i).findViewById(R.id.ColorSwitch).performClick();
				return device.follow();
			}
		}
	}

	@Test
	public void directOfferToAnotherManager() {
		Activity offer = otherManagersPlayer();
		View exchange = offer.findViewById(R.id.OfferPlaceExchangeLayout);
		((EditText) exchange.findViewById(R.id.OfferMoney)).setText("4000000");
		// A money-only offer placed through the exchange layout is sent as directOffer.
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		device.settle();
		assertTrue(sent("directOffer"));
	}

	@Test
	public void tradeOfferToAnotherManager() {
		Activity offer = otherManagersPlayer();
		View exchange = offer.findViewById(R.id.OfferPlaceExchangeLayout);
		Spinner mine = exchange.findViewById(R.id.ExchangeAddOfferSpinner);
		mine.setSelection(1);
		((AdapterView.OnItemSelectedListener) offer).onItemSelected(mine, null, 1, 1);
		assertEquals(1, ((ViewGroup) exchange.findViewById(R.id.ExchangePlayersOffered)).getChildCount());
		((EditText) exchange.findViewById(R.id.OfferMoney)).setText("0");
		// With an amount of 0 and a player offered, placing the offer sends calculateOffers.
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		device.settle();
		assertTrue(sent("calculateOffers"));

		// the other manager accepts the trade: his market screen stays open with the players moved
		Activity news = loginAs("rival", "rival1");
		ActivityMarket market = (ActivityMarket) device.launch(ActivityMarket.class, SessionManager.createNavIntent(news, R.string.Market));
		market.selectTab(1);
		((ViewGroup) market.findViewById(TabActivityBase.secondTabContentId)).findViewById(R.id.ButtonAcceptOffer).performClick();
		device.follow().findViewById(R.id.ButtonAcceptOffer).performClick();
		device.follow();
		device.settle();
		assertTrue(!market.isFinishing() && device.top() == market);
		assertTrue(Device.visibleText(market).contains(market.getString(R.string.TransferPast)));
		assertEquals(Player.TransferState.accepted, SessionManager.offersToMe.get(0).transferState);
		// The traded player is now listed in manager 1002's squad.
		assertTrue(inRivalsSquad("Adler"));
	}

	@Test
	public void offerChecks() {
		Activity change = myOffer();
		((EditText) change.findViewById(R.id.OfferMoney)).setText("1000");
		// An amount of 1000 is refused before sending: the OfferTooLow dialog shows and no
		// changeOffer request goes out.
		change.findViewById(R.id.ButtonChangeOffer).performClick();
		device.settle();
		assertEquals(R.string.OfferTooLow, dialog(change).getArguments().getInt("dialog"));
		assertEquals(change.getString(R.string.OfferTooLow), alertMessage());
		assertFalse(sent("changeOffer"));

		((EditText) change.findViewById(R.id.OfferMoney)).setText("12x");
		// Input with a non-digit gets the OnlyNumbers dialog instead.
		change.findViewById(R.id.ButtonChangeOffer).performClick();
		device.settle();
		assertEquals(R.string.OnlyNumbers, dialog(change).getArguments().getInt("dialog"));

		ActivityMarket market = (ActivityMarket) device.launch(ActivityMarket.class, new Intent());
		// Relaunches the market and opens its second row for a fresh bid.
		rows(market, TabActivityBase.firstTabContentId).get(1).findViewById(R.id.ColorSwitch).performClick();
		Activity offer = device.follow();
		// Clearing the requests means the newOffer check below can only match this bid.
		server.requests.clear();
		for (Player p : SessionManager.transferPlayers) {
			// the player leaves the market before the bid arrives
			if (p.lastName.equals(((TextView) offer.findViewById(R.id.PlayerName)).getText().toString())) server.takeOffMarket(p.playerId);
		}
		((EditText) offer.findViewById(R.id.OfferMoney)).setText("9999999");
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		device.settle();
		assertTrue(sent("newOffer"));
		// The server's error code is shown unchanged as the alert message.
		assertEquals("PLAYER_NOT_ON_MARKET", alertMessage());
	}
}
