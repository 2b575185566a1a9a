/*
 * Shows one manager's lineup: the manager's leaderboard row first, then the players grouped under
 * position headers. onCreate reads the manager id from the "arrayid" extra, makes the screen
 * editable when that id is the current user's, and starts LedgerLoadTask. In the background the
 * task loads leaderboards and the lineup and finds the manager's name and row; afterwards
 * dismissDialog builds the views. Tapping a player opens ActivityManageOffer with that player's
 * index in the sorted list.
 */
package de.pelnevan.comunio2018;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pelnevan.comunio2018.activity.BaseActivity;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.activity.TextViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ActivityLedger extends BaseActivity {
	/**
	 * True only when the shown lineup is the current user's; OfferClickListener passes its inverse
	 * as "fromOtherTeam".
	 */
	protected boolean isEditable = false;
	
	@Override
	public boolean allowsBackNavigation() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class setup sees them.
		hasNavDrawer = false;
		showAds = false;
		loadsOnResume = false;
		
		super.onCreate(savedInstanceState);
		
		// Holds only the id, which is -1 when the extra is missing; the task swaps in the
		// leaderboard's entry when it finds that id.
		ManagerItem item = new ManagerItem();
		item.userId = getIntent().getIntExtra("arrayid", -1);
		if (SessionManager.currentUser != null && SessionManager.currentUser.userId == item.userId)
			isEditable = true;
		
		LedgerLoadTask loadTask = new LedgerLoadTask(this, item);
		loadTask.execute();
		
		tracker.resumeTracking();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Closes the screen when the session is no longer logged in.
		if (!ServerApi.loggedIn) {
			finish();
			return;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// back from the background without a new onCreate
		tracker.resumeTracking();
	}

	@Override
	public void onStop() {
		tracker.pauseTracking();
		
		super.onStop();
	}
	
	private class OfferClickListener implements View.OnClickListener {
		/**
		 * An index into SessionManager.managerPlayers after the sort in dismissDialog, not a
		 * player id.
		 */
		private final int arrayId;

		public OfferClickListener(int id) {
			this.arrayId = id;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ActivityLedger.this, ActivityManageOffer.class);
			intent.putExtra("arrayid", arrayId);
			intent.putExtra("fromOtherTeam", !isEditable);
			startActivity(intent);
		}
	}

	private static class LedgerLoadTask extends BaseAsyncTask<Void, Void, Void> {

		ManagerItem entry;
		
		public LedgerLoadTask(ActivityLedger activity, ManagerItem e) {
			super(activity);
			entry = e;
		}
		
		protected Void loadInBackground(Void... params) {
			ServerApi.loadLeaderboards();
			ServerApi.loadManagerLineup(entry.userId);

			if (SessionManager.managerPlayers != null) {
				Iterator<Player> iterator = SessionManager.managerPlayers.iterator();
				while (iterator.hasNext()) {
					Player item = iterator.next();
					// The first player with a non-empty ownerName supplies the manager's name.
					if (item.ownerName.length() > 0) {
						entry.name = item.ownerName;
						break;
					}
				}
			}
			
			if (SessionManager.leaderboard != null) {
				Iterator<ManagerItem> iterator = SessionManager.leaderboard.iterator();
				while (iterator.hasNext()) {
					ManagerItem item = iterator.next();
					if (item.userId == entry.userId) {
						// Replaces the placeholder, along with the name set above, with the
						// leaderboard's own entry for this id.
						entry = item;
						break;
					}
				}
			}
			
			return null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialog(result);
		}
		
		@Override
		protected void dismissDialog(Void result) {
			super.dismissDialog(result);
			ActivityLedger actCtx = (ActivityLedger) getActivity();

			if (actCtx == null) {
				return;
			}

			// add the manager's own row on top
			ViewGroup entryLayout = (ViewGroup) actCtx.findViewById(R.id.ScrollContentWrapper);
			// This row is the placeholder when the id was not found in the leaderboard.
			ViewGroup newEntry = this.entry.inflateBoardItem(actCtx);
			newEntry.setBackgroundResource(R.drawable.tablelight);
			entryLayout.addView(newEntry);

			ArrayList<Player> items = SessionManager.managerPlayers;
			// Sort mode and keepOrder are static on Player, so they affect every Player sort while
			// set; keepOrder is set only for this sort.
			Player.sortMode = 1;
			if (items == null)
				return;
			Player.keepOrder = true;
			Collections.sort(items);
			Player.keepOrder = false;

			// Starting from inv makes a header appear before the first player, unless that
			// player's position is inv.
			Player.PlayerPosition lastPosition = Player.PlayerPosition.inv;
			for (int i = 0; i < items.size(); i++) {
				Player curPlayer = items.get(i);
				
				// Players with no owner name that belong to this manager take the manager's name.
				if (curPlayer.ownerName.length() == 0 && curPlayer.ownerId == entry.userId) {
					curPlayer.ownerName = entry.name;
				}
				
				ViewGroup playerBox = (ViewGroup) curPlayer.inflateThinItem(actCtx, false, false);
				if (lastPosition != curPlayer.position) {
					lastPosition = curPlayer.position;
					TextView box = TextViewFactory.createTextView(actCtx, 14, 0, 1);
					curPlayer.setPositionText(box);
					box.setBackgroundResource(R.drawable.listborder);
					entryLayout.addView(box);
				}
				
				// A pending transfer paints the row yellow in place of the stripe; the stripes
				// follow index i.
				if (curPlayer.transferState == Player.TransferState.pending) {
					playerBox.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelightyellow);
				} else if (i % 2 == 0) {
					playerBox.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
				} else {
					playerBox.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
				}

				entryLayout.addView(playerBox);
				// Passes i, the player's index in the sorted list.
				playerBox.findViewById(R.id.ColorSwitch).setOnClickListener(actCtx.new OfferClickListener(i));
			}
		}
	}
}
