/*
 * Robolectric tests of the lineup screen and of another manager's lineup. They open ActivityLineup
 * with SessionManager's navigation intent, drive its tabs, choosers and dialogs, and then read
 * SessionManager's static player pool or the JSON requests the server object recorded. Chooser
 * screens are reached with device.follow() after a click and answered with pick(), and a second
 * follow() returns to the lineup. Step order matters: a slot or formation change must come before
 * the save, revert or back-press checks that observe it.
 */
package de.pelnevan.comunio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.standin.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LineupTest extends AppTestBase {

	/**
	 * Logs in, then launches the lineup with the same intent the navigation drawer builds for its
	 * Lineup entry.
	 */
	private ActivityLineup lineup() {
		Activity news = loggedIn();
		return (ActivityLineup) device.launch(ActivityLineup.class, SessionManager.createNavIntent(news, R.string.Lineup));
	}

	/**
	 * Assumes the ListView is the first child of the chooser's content view. The row is built
	 * through the adapter, so the click reaches the activity's item listener with position also
	 * used as id; pick(chooser, 2) picks the third row.
	 */
	private static void pick(Activity chooser, int position) {
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The last saveLineup request the stand-in got. */
	private JSONObject lastSave() throws Exception {
		String last = null;
		// Keeps the last matching request rather than the first, since a test can save several
		// times.
		for (String r : server.requests) if (r.contains("\"method\":\"saveLineup\"")) last = r;
		// A recorded request holds a prefix up to its first space and a JSON body after it; the
		// body's action object is returned, or null when no save was sent.
		return last == null ? null : new JSONObject(last.substring(last.indexOf(' ') + 1)).getJSONObject("action");
	}

	@Test
	public void squadListedByPositionOpensPlayerDetails() {
		ActivityLineup lineup = lineup();
		List<String> text = Device.visibleText(lineup);
		// indexOf on the flattened visible text checks the section order goalie, defender,
		// striker.
		assertTrue(text.indexOf("Goalie") < text.indexOf("Defender"));
		assertTrue(text.indexOf("Defender") < text.indexOf("Striker"));
		assertTrue(text.contains("Adler"));
		// Clicking a row's colour switch in the first tab starts the details screen for a result,
		// flagged as opened from the lineup.
		lineup.findViewById(TabActivityBase.firstTabContentId).findViewById(R.id.ColorSwitch).performClick();
		Intent details = shadowOf(lineup).getNextStartedActivityForResult().intent;
		assertEquals(ActivityManageOffer.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getBooleanExtra("fromLineup", false));
	}

	@Test
	public void nextSeasonCandidatesAreLimitedAndSaved() throws Exception {
		ActivityLineup lineup = lineup();
		((ToggleButton) lineup.findViewById(R.id.nextSeasonToggleButton)).setChecked(true);
		List<CheckBox> boxes = new ArrayList<>();
		collect(lineup.findViewById(TabActivityBase.firstTabContentId), boxes);
		for (CheckBox box : boxes) box.setChecked(true);
		int checked = 0;
		for (CheckBox box : boxes) if (box.isChecked()) checked++;
		assertEquals(5, checked);
		lineup.findViewById(R.id.nextSeasonSendButton).performClick();
		device.settle();
		String sent = null;
		for (String r : server.requests) if (r.contains("setNextSeasonCandidates")) sent = r;
		// The candidate ids are the second element of the action array in the last matching
		// request, and there must be exactly the five checked players.
		assertEquals(5, new JSONObject(sent.substring(sent.indexOf(' ') + 1)).getJSONArray("action").getJSONArray(1).length());
	}

	/**
	 * Depth-first walk that collects only visible checkboxes, so hidden ones do not count towards
	 * the five.
	 */
	private static void collect(View v, List<CheckBox> out) {
		if (v instanceof CheckBox && v.getVisibility() == View.VISIBLE) out.add((CheckBox) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void formationAndSlotChosenThenSaved() throws Exception {
		ActivityLineup lineup = lineup();
		// Tab 1 holds the pitch, and settle lets it lay out so the goalie slot gets a real height.
		lineup.selectTab(1);
		device.settle();
		View goalie = lineup.findViewById(R.id.LineupGoalie1);
		assertTrue(goalie.isShown() && goalie.getHeight() > 0);
		lineup.findViewById(R.id.ButtonLineupSystem).performClick();
		Activity chooser = device.follow();
		assertTrue(chooser instanceof ActivityChooseFromList);
		// Row 2 of the formation chooser is 3-5-2, as the button text then confirms, and the save
		// later sends it as tactic 2.
		pick(chooser, 2);
		device.follow();
		assertEquals("3-5-2", ((TextView) lineup.findViewById(R.id.ButtonLineupSystem)).getText().toString());

		Player benched = null;
		// Takes the last defender in the pool who is not in the lineup; the chooser's second row
		// must be this player.
		for (Player p : SessionManager.playerPool) if (p.position == Player.PlayerPosition.def && !p.inLineup) benched = p;
		ViewGroup defence = lineup.findViewById(R.id.LineupDefender1);
		defence.getChildAt(0).performClick();
		Activity players = device.follow();
		assertTrue(players instanceof ActivityChooseLineupItem);
		ListView list = (ListView) ((ViewGroup) players.findViewById(android.R.id.content)).getChildAt(0);
		// The defender chooser lists the slot's current player first and then the single benched
		// defender, two rows in all.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(((Player) list.getAdapter().getItem(0)).inSlot);
		assertEquals(benched, list.getAdapter().getItem(1));
		// the current player's row shows his name and the word to clear the slot; a row reused
		// for the next player shows that player's name only
		View current = list.getAdapter().getView(0, null, list);
		assertEquals(((Player) list.getAdapter().getItem(0)).lastName, ((TextView) current.findViewById(R.id.PlayerName)).getText().toString());
		assertEquals(players.getString(R.string.Clear), ((TextView) current.findViewById(R.id.PlayerClear)).getText().toString());
		// Passing the first row as convertView checks that a reused row blanks the clear text
		// rather than keeping it from the previous player.
		View reused = list.getAdapter().getView(1, current, list);
		assertEquals(benched.lastName, ((TextView) reused.findViewById(R.id.PlayerName)).getText().toString());
		assertEquals("", ((TextView) reused.findViewById(R.id.PlayerClear)).getText().toString());
		// Choosing row 1 puts the benched defender in the slot; the save then sends tactic 2 and a
		// ten-entry lineup object holding his id as a quoted string.
		pick(players, 1);
		device.follow();
		lineup.findViewById(R.id.ButtonLineupSave).performClick();
		device.settle();
		JSONObject saved = lastSave();
		assertEquals(2, saved.getInt("tactic"));
		assertTrue(saved.getJSONObject("lineup").toString().contains("\"" + benched.playerId + "\""));
		assertEquals(10, saved.getJSONObject("lineup").length());
		// the lineup is read back from the server after saving
		assertEquals(3, SessionManager.defenderCount);
		assertEquals(5, SessionManager.midfieldCount);
	}

	@Test
	public void formationDropsPlayersBeyondItsSlots() {
		// A formation with fewer slots must drop the players beyond them: row 8 is 5-4-1, after
		// which at most four midfielders and five defenders stay in the lineup.
		ActivityLineup lineup = lineup();
		lineup.selectTab(1);
		lineup.findViewById(R.id.ButtonLineupSystem).performClick();
		pick(device.follow(), 8);
		device.follow();
		int midfielders = 0, defenders = 0;
		for (Player p : SessionManager.playerPool) {
			if (p.inLineup && p.position == Player.PlayerPosition.mid) midfielders++;
			if (p.inLineup && p.position == Player.PlayerPosition.def) defenders++;
		}
		assertEquals("5-4-1", ((TextView) lineup.findViewById(R.id.ButtonLineupSystem)).getText().toString());
		assertTrue(midfielders <= 4);
		assertTrue(defenders <= 5);

		// with a midfield slot empty, three midfielders all fit a 4-3-3
		clearMidfieldSlot(lineup);
		lineup.findViewById(R.id.ButtonLineupSystem).performClick();
		pick(device.follow(), 3);
		device.follow();
		// Row 3 is 4-3-3, and the count must be exactly three, so the switch neither dropped a
		// midfielder nor filled the emptied slot.
		assertEquals("4-3-3", ((TextView) lineup.findViewById(R.id.ButtonLineupSystem)).getText().toString());
		midfielders = 0;
		for (Player p : SessionManager.playerPool) if (p.inLineup && p.position == Player.PlayerPosition.mid) midfielders++;
		assertEquals(3, midfielders);
	}

	/** Presses back after a change: the not-saved dialog. */
	private AlertDialog unsavedDialog(ActivityLineup lineup) {
		// Sends the back key straight to onKeyDown; after settle, the latest AlertDialog in the
		// shadow is the not-saved prompt.
		lineup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Empties the first midfield slot (its player picked again in the chooser). */
	private void clearMidfieldSlot(ActivityLineup lineup) {
		((ViewGroup) lineup.findViewById(R.id.LineupMidfield1)).getChildAt(0).performClick();
		// Row 0 is the slot's current player, and picking him again is what empties the slot.
		pick(device.follow(), 0);
		device.follow();
	}

	@Test
	public void notSavedDialogSavesOrReverts() throws Exception {
		ActivityLineup lineup = lineup();
		lineup.selectTab(1);
		// The visible text and the ids of the players in the lineup are snapshotted as the
		// reference for the reverts and the first save below.
		List<String> loaded = Device.visibleText(lineup);
		List<Integer> loadedIds = new ArrayList<>();
		for (Player p : SessionManager.playerPool) if (p.inLineup) loadedIds.add(p.playerId);
		// Cancel on the freshly opened screen: after a slot change, then after a formation change
		clearMidfieldSlot(lineup);
		assertFalse(loaded.equals(Device.visibleText(lineup)));
		// The negative button discards the change, and the screen must return exactly to the
		// snapshot.
		unsavedDialog(lineup).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.settle();
		assertEquals(loaded, Device.visibleText(lineup));
		lineup.findViewById(R.id.ButtonLineupSystem).performClick();
		pick(device.follow(), 8);
		device.follow();
		assertEquals("5-4-1", ((TextView) lineup.findViewById(R.id.ButtonLineupSystem)).getText().toString());
		unsavedDialog(lineup).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.settle();
		assertEquals(loaded, Device.visibleText(lineup));
		// Neither revert may have sent a saveLineup request.
		assertEquals(null, lastSave());
		// Save then sends exactly the loaded lineup
		lineup.findViewById(R.id.ButtonLineupSave).performClick();
		device.settle();
		JSONObject sent = lastSave().getJSONObject("lineup");
		List<Integer> sentIds = new ArrayList<>();
		// The lineup object's values are player ids; both lists are sorted because JSONObject key
		// order is not fixed, so the comparison ignores order.
		for (Iterator<String> it = sent.keys(); it.hasNext(); ) sentIds.add(sent.getInt(it.next()));
		Collections.sort(sentIds);
		Collections.sort(loadedIds);
		// Tactic 0 is the formation the screen loaded with, since no change survived the reverts.
		assertEquals(0, lastSave().getInt("tactic"));
		assertEquals(loadedIds, sentIds);

		// after a save, Cancel goes back to the saved lineup
		lineup.findViewById(R.id.ButtonLineupSystem).performClick();
		pick(device.follow(), 2);
		device.follow();
		// The positive button saves from the dialog, so tactic 2 for 3-5-2 reaches the server.
		unsavedDialog(lineup).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(2, lastSave().getInt("tactic"));

		// Clearing the requests lets the final null check prove that a revert after a save sends
		// nothing.
		server.requests.clear();
		List<String> saved = Device.visibleText(lineup);
		clearMidfieldSlot(lineup);
		assertFalse(saved.equals(Device.visibleText(lineup)));
		unsavedDialog(lineup).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.settle();
		assertEquals(null, lastSave());
		// Cancel now returns to the lineup as last saved, not as first loaded.
		assertEquals(saved, Device.visibleText(lineup));
	}

	@Test
	public void nextGamesPageThroughMatchdays() {
		ActivityLineup lineup = lineup();
		// Tab 2 lists the next games, and Next moves the matchday heading from 12 to 13.
		lineup.selectTab(2);
		assertTrue(Device.visibleText(lineup).contains("12. " + lineup.getString(R.string.Gameday)));
		lineup.findViewById(R.id.ButtonNext).performClick();
		device.settle();
		assertTrue(Device.visibleText(lineup).contains("13. " + lineup.getString(R.string.Gameday)));
	}

	@Test
	public void otherManagersLineupOpensItsPlayers() {
		Activity news = loggedIn();
		// Opens another manager's lineup by the arrayid extra, here manager 1002.
		Activity other = device.launch(ActivityShowOtherLineup.class, new Intent(news, ActivityShowOtherLineup.class).putExtra("arrayid", 1002));
		assertTrue(Device.visibleText(other).contains("Rudi Rival"));
		ViewGroup rows = other.findViewById(R.id.ScrollContentWrapper);
		View firstPlayer = null;
		// Scans the scroll rows for the first one with a team field, which marks a player row; the
		// loop stops once one is found.
		for (int i = 0; i < rows.getChildCount() && firstPlayer == null; i++) firstPlayer = rows.getChildAt(i).findViewById(R.id.PlayerTeam) != null ? rows.getChildAt(i) : null;
		firstPlayer.findViewById(R.id.ColorSwitch).performClick();
		Intent details = shadowOf(other).getNextStartedActivity();
		assertNotNull(details);
		// The details screen is started normally, not for a result, and flagged as opened from
		// another team.
		assertTrue(details.getBooleanExtra("fromOtherTeam", false));
	}
}
