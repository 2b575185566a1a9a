/*
 * Drives the search screen: filters and spinners must shape the search request and the shown
 * results, and a player opened from the results can be added to and removed from the watchlist,
 * which is checked by relaunching the screen.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.standin.Device;

import org.junit.Test;

public class WatchlistTest extends AppTestBase {

	private ActivityWatchlist watchlist() {
		Activity news = loggedIn();
		return (ActivityWatchlist) device.launch(ActivityWatchlist.class, SessionManager.createNavIntent(news, R.string.Search));
	}

	/**
	 * Counts only rows holding a PlayerName view, so other rows in the list are skipped.
	 */
	private static int players(ViewGroup list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(R.id.PlayerName) != null) n++;
		return n;
	}

	@Test
	public void searchByFiltersAndSpinners() {
		ActivityWatchlist search = watchlist();
		Spinner teams = search.findViewById(R.id.filterTeamEdit);
		// The team spinner must offer five entries.
		assertEquals(5, teams.getAdapter().getCount());
		Spinner position = search.findViewById(R.id.filterPositionEdit);
		// Index 1 must be the keeper position, as the request and the goal position of every
		// result show.
		position.setSelection(1);
		((EditText) search.findViewById(R.id.filterValueMinEdit)).setText("1000000");
		search.findViewById(R.id.buttonSearch).performClick();
		device.settle();
		assertTrue(server.requests.toString().contains("\"position\":\"keeper\""));
		assertTrue(SessionManager.searchResults.size() > 0);
		for (Player p : SessionManager.searchResults) {
			assertEquals(Player.PlayerPosition.goal, p.position);
			assertTrue(p.value >= 1000000);
		}
		// Each result must be rendered as one player row.
		assertEquals(SessionManager.searchResults.size(), players(search.findViewById(TabActivityBase.firstTabContentId)));
	}

	@Test
	public void addToAndRemoveFromWatchlist() {
		ActivityWatchlist search = watchlist();
		((EditText) search.findViewById(R.id.editSearchTerm)).setText("Roth");
		search.findViewById(R.id.buttonSearch).performClick();
		device.settle();
		ViewGroup results = search.findViewById(TabActivityBase.firstTabContentId);
		for (int i = 0; i < results.getChildCount(); i++) {
			View row = results.getChildAt(i);
			if (row.findViewById(R.id.PlayerName) != null) {
				// Opens only the first player row found.
				row.findViewById(R.id.ColorSwitch).performClick();
				break;
			}
		}
		Activity player = device.follow();
		player.findViewById(R.id.ButtonAdd).performClick();
		device.settle();
		// A relaunch rebuilds the lists; tab 1 shows the watchlist.
		ActivityWatchlist again = (ActivityWatchlist) device.launch(ActivityWatchlist.class, new android.content.Intent());
		again.selectTab(1);
		assertEquals(1, SessionManager.watchlistPlayers.size());
		assertTrue(Device.visibleText(again).contains("Roth"));

		// The player screen opened before is reused for the removal.
		player.findViewById(R.id.ButtonRemove).performClick();
		device.settle();
		again = (ActivityWatchlist) device.launch(ActivityWatchlist.class, new android.content.Intent());
		assertEquals(0, SessionManager.watchlistPlayers.size());
	}
}
