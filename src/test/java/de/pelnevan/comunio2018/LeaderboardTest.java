/*
 * Checks the leaderboard's three tabs (total, live and prediction standings) together with the
 * prediction game and the market offer screen that feed them. rows selects a tab and then walks
 * the screen's views, collecting only the manager rows that are shown, so every check sees just
 * the current tab. The tests change data through the UI (a lineup, a tip, an offer) or through the
 * server's finishGame. They then reload or relaunch and compare the orders, scores and gates that
 * result. Basic accounts see "?" and a buy prompt where PRO accounts see live points.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.standin.Device;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeaderboardTest extends AppTestBase {

	private ActivityLeaderboard board(String user, String password) {
		Activity news = loginAs(user, password);
		return (ActivityLeaderboard) device.launch(ActivityLeaderboard.class, SessionManager.createNavIntent(news, R.string.Leaderboard));
	}

	/** The manager rows of the visible tab, in order. */
	private static List<View> rows(ActivityLeaderboard board, int tab) {
		board.selectTab(tab);
		ViewGroup items = (ViewGroup) board.findViewById(android.R.id.content);
		List<View> out = new ArrayList<>();
		collect(items, out);
		return out;
	}

	private static void collect(View v, List<View> out) {
		// Hidden subtrees are skipped, so rows on tab pages that selectTab has set to GONE are not
		// collected.
		if (!v.isShown()) return;
		// ColorSwitch views also wrap player rows, so the BoardPosition child marks a manager row.
		// Returning there stops the walk from descending into the row.
		if (v.getId() == R.id.ColorSwitch && v.findViewById(R.id.BoardPosition) != null) { out.add(v); return; }
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.PlayerName)).getText().toString();
	}

	@Test
	public void totalAndLastMatchdayOrder() {
		ActivityLeaderboard board = board("tester", "secret");
		List<View> total = rows(board, 0);
		assertEquals("Paula Plain", name(total.get(0)));
		assertEquals("Rudi Rival", name(total.get(2)));
		ToggleButton lastDay = board.findViewById(R.id.leaderboard_select_lastday);
		// The last-matchday toggle changes the order within tab 0, and the logged-in manager moves
		// from second place to first.
		lastDay.performClick();
		List<View> last = rows(board, 0);
		assertEquals("Test Manager", name(last.get(0)));
		assertEquals("Paula Plain", name(last.get(2)));
	}

	/** The live score shown for a manager. */
	private static String live(ActivityLeaderboard board, String manager) {
		// The live score comes from tab 1, and the method returns null if the manager is not
		// listed there.
		for (View row : rows(board, 1)) if (name(row).equals(manager)) return ((TextView) row.findViewById(R.id.PlayerPoints)).getText().toString();
		return null;
	}

	@Test
	public void reloadShowsTheNewFigures() {
		ActivityLeaderboard board = board("tester", "secret");
		String before = live(board, "Test Manager");
		// a 3-5-2 saved in the lineup leaves a defender out
		ActivityLineup lineup = (ActivityLineup) device.launch(ActivityLineup.class, new Intent());
		lineup.selectTab(1);
		lineup.findViewById(R.id.ButtonLineupSystem).performClick();
		ListView systems = (ListView) ((ViewGroup) device.follow().findViewById(android.R.id.content)).getChildAt(0);
		// A real row view from the adapter is passed, so the click listener receives a view for
		// position 2.
		systems.performItemClick(systems.getAdapter().getView(2, null, systems), 2, 2);
		device.follow();
		lineup.findViewById(R.id.ButtonLineupSave).performClick();
		device.settle();
		board.findViewById(R.id.ReloadButton).performClick();
		device.settle();
		// The saved lineup changes the live points, so after the reload the figure differs.
		assertNotEquals(before, live(board, "Test Manager"));
	}

	@Test
	public void liveScoreGatedByPremium() {
		ActivityLeaderboard basic = board("plain", "plain1");
		List<View> live = rows(basic, 1);
		// A basic account sees "?" instead of live points, along with the buy prompt.
		assertEquals("?", ((TextView) live.get(0).findViewById(R.id.PlayerPoints)).getText().toString());
		assertTrue(Device.visibleText(basic).contains(basic.getString(R.string.buyButtonLastPoints)));

		ActivityLeaderboard pro = board("tester", "secret");
		live = rows(pro, 1);
		// A PRO account sees points in the form "points (+live)", for example "230 (+12)".
		assertTrue(((TextView) live.get(0).findViewById(R.id.PlayerPoints)).getText().toString().matches("\\d+ \\(\\+\\d+\\)"));
		assertTrue(!Device.visibleText(pro).contains(pro.getString(R.string.buyButtonLastPoints)));
	}

	@Test
	public void managerRowExpandsToLineup() {
		ActivityLeaderboard board = board("tester", "secret");
		View rival = rows(board, 0).get(2);
		rival.performClick();
		device.settle();
		assertTrue(Device.visibleText(board).contains("Ortmann"));
		// The expanded lineup lies in the grandparent of the manager row; its first child that has
		// a PlayerTeam view is a player row.
		ViewGroup parent = (ViewGroup) rival.getParent().getParent();
		View player = null;
		for (int i = 0; i < parent.getChildCount() && player == null; i++) {
			View c = parent.getChildAt(i).findViewById(R.id.PlayerTeam);
			if (c != null) player = parent.getChildAt(i).findViewById(R.id.ColorSwitch);
		}
		player.performClick();
		Intent details = shadowOf(board).getNextStartedActivity();
		// Tapping a player from another manager's lineup opens the offer screen, marked as coming
		// from another team.
		assertEquals(ActivityManageOffer.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getBooleanExtra("fromOtherTeam", false));
	}

	private ActivityPredictionGame prediction() {
		Activity news = loggedIn();
		return (ActivityPredictionGame) device.launch(ActivityPredictionGame.class, SessionManager.createNavIntent(news, R.string.PredictionGame));
	}

	/** The tip card of the match between the given clubs' ids (home club id 2 plays 4712). */
	private static View tipCard(Activity game, int homeClub) {
		// The card id is the home club id plus 2000, so the match of club 2 is view 2002.
		return game.findViewById(homeClub + 2000);
	}

	/** Taps the tip card, which takes the focus, and types the keys. */
	private static void type(View card, int... keys) {
		card.performClick();
		// Only ACTION_UP events are sent; the card reacts to those after the tap has given it
		// focus.
		for (int key : keys) card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	@Test
	public void predictionPagesTipsAndStandings() {
		ActivityPredictionGame game = prediction();
		// The game opens on matchday 12, and Next moves it to matchday 13.
		assertTrue(Device.visibleText(game).contains("12. " + game.getString(R.string.Gameday)));
		View card = tipCard(game, 2);
		assertTrue(card.isShown());
		type(card, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1);
		device.settle();
		assertTrue(server.requests.toString().contains("\"method\":\"setPrediction\""));

		game.findViewById(R.id.ButtonNext).performClick();
		device.settle();
		assertTrue(Device.visibleText(game).contains("13. " + game.getString(R.string.Gameday)));

		// Even with the cached schedule replaced by an empty one, the relaunched screen shows the
		// 2:1 tip typed earlier.
		SessionManager.schedule = new de.pelnevan.comunio2018.content.ScheduleList();
		ActivityPredictionGame again = (ActivityPredictionGame) device.launch(ActivityPredictionGame.class, new Intent());
		assertEquals("2", ((TextView) tipCard(again, 2).findViewById(R.id.tiphome)).getText().toString());
		assertEquals("1", ((TextView) tipCard(again, 2).findViewById(R.id.tipguest)).getText().toString());

		// Finishing match 4712 at 2:1 matches the tip, which puts the logged-in manager first
		// among the three standings rows.
		server.finishGame(4712, 2, 1);
		ActivityLeaderboard board = (ActivityLeaderboard) device.launch(ActivityLeaderboard.class, new Intent());
		board.selectTab(2);
		device.settle();
		List<View> standings = rows(board, 2);
		assertEquals("Test Manager", name(standings.get(0)));
		assertEquals(3, standings.size());
		assertTrue(Device.visibleText(board).contains("3"));

		// a later visit (News, then Leaderboard again) lists the standings again
		Activity news = device.launch(ActivityNews.class, SessionManager.createNavIntent(board, R.string.News));
		ActivityLeaderboard later = (ActivityLeaderboard) device.launch(ActivityLeaderboard.class, SessionManager.createNavIntent(news, R.string.Leaderboard));
		later.selectTab(2);
		device.settle();
		assertEquals(3, rows(later, 2).size());
	}

	@Test
	public void serverFiguresBehindBoardsAndBids() {
		Activity news = loginAs("rival", "rival1");
		ActivityPredictionGame game = (ActivityPredictionGame) device.launch(ActivityPredictionGame.class, SessionManager.createNavIntent(news, R.string.PredictionGame));
		type(tipCard(game, 2), KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_1);
		device.settle();
		server.finishGame(4712, 2, 1);
		ActivityLeaderboard board = (ActivityLeaderboard) device.launch(ActivityLeaderboard.class, new Intent());
		board.selectTab(2);
		device.settle();
		// The rival's matching tip makes that account first in the standings.
		assertEquals("Rudi Rival", name(rows(board, 2).get(0)));

		View rival = null;
		for (View row : rows(board, 1)) if (name(row).equals("Rudi Rival")) rival = row;
		Matcher live = Pattern.compile("(\\d+) \\(\\+(\\d+)\\)").matcher(((TextView) rival.findViewById(R.id.PlayerPoints)).getText());
		assertTrue(live.matches());
		// The live text must satisfy total = 230 + live; for example "245 (+15)" passes.
		assertEquals(230 + Integer.parseInt(live.group(2)), Integer.parseInt(live.group(1)));

		Activity market = device.launch(ActivityMarket.class, new Intent());
		int myOffers = SessionManager.myOffers.size();
		((ViewGroup) market.findViewById(TabActivityBase.firstTabContentId)).findViewById(R.id.ColorSwitch).performClick();
		Activity offer = device.follow();
		((TextView) offer.findViewById(R.id.OfferMoney)).setText("");
		// An empty offer is refused with an alert. After the cached market is cleared and loaded
		// again, the count of own offers is unchanged.
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		device.settle();
		assertEquals("Enter an offer above 0", alertMessage());
		SessionManager.transferPlayers = null;
		ServerApi.loadMarket();
		assertEquals(myOffers, SessionManager.myOffers.size());
	}

	@Test
	public void tipNeedsTwoDigits() {
		ActivityPredictionGame game = prediction();
		View card = tipCard(game, 2);
		type(card, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_3);
		device.settle();
		// KEYCODE_A is ignored and 3 fills the home tip; with only one digit typed, no
		// setPrediction request is sent.
		assertEquals("3", ((TextView) card.findViewById(R.id.tiphome)).getText().toString());
		assertTrue(!server.requests.toString().contains("setPrediction"));
	}
}
