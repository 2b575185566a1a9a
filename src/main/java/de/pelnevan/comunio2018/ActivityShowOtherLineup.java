/*
 * Shows one manager's leaderboard entry followed by their players. onCreate builds a ManagerItem
 * holding only the userId from the "arrayid" extra, notes whether it is the user's own lineup, and
 * starts LineupLoadTask. In the background, the task loads the leaderboards and that manager's
 * lineup into SessionManager, takes the name from the first player with an owner name, and swaps
 * in the matching leaderboard entry. dismissDialog then sorts the shared managerPlayers list and
 * adds rows with position headers. Tapping a row opens ActivityManageOffer with that row's index.
 */
package de.pelnevan.comunio2018;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import de.pelnevan.comunio2018.activity.BaseActivity;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.activity.TextViewFactory;

public class ActivityShowOtherLineup extends BaseActivity
{
	protected boolean isOwnLineup = false;
	
	private static class LineupLoadTask extends BaseAsyncTask<Void, Void, Void>
	{
		/**
		 * Starts as a placeholder carrying only userId; it is replaced by the matching leaderboard
		 * entry, or else keeps the name copied from a player.
		 */
		ManagerItem lineupEntry;
		
		public LineupLoadTask(ActivityShowOtherLineup inActivity, ManagerItem entry)
		{
			super(inActivity);
			lineupEntry = entry;
		}
		
		protected Void loadInBackground(Void... arg0)
		{
			ServerApi.loadLeaderboards();
			ServerApi.loadManagerLineup(lineupEntry.userId);
			if(SessionManager.managerPlayers != null)
			{
				for(Player player : SessionManager.managerPlayers)
				{
					// Takes the first non-empty owner name in list order.
					if(player.ownerName.length() > 0)
					{
						lineupEntry.name = player.ownerName;
						break;
					}
				}
			}
			if(SessionManager.leaderboard != null)
			{
				for(ManagerItem entry : SessionManager.leaderboard)
				{
					if(entry.userId == lineupEntry.userId)
					{
						lineupEntry = entry;
						break;
					}
				}
			}
			return null;
		}
		
		@Override
		protected void dismissDialog(Void result)
		{
			super.dismissDialog(result);
			
			ActivityShowOtherLineup host = (ActivityShowOtherLineup) getActivity();
			if(host == null)
			{
				return;
			}
			ViewGroup wrapper = (ViewGroup) host.findViewById(R.id.ScrollContentWrapper);
			ViewGroup boardItem = lineupEntry.inflateBoardItem(host);
			boardItem.setBackgroundResource(R.drawable.tablelight);
			wrapper.addView(boardItem);
			
			ArrayList<Player> players = SessionManager.managerPlayers;
			// Sorted in place in the shared list, so other screens see this order; keepOrder is
			// set only for this sort.
			Player.sortMode = 1;

			if(players == null)
			{
				return;
			}
			Player.keepOrder = true;
			Collections.sort(players);

			Player.keepOrder = false;
			
			// A header is added before each row whose position differs from the row before;
			// starting at inv gives the first row a header unless its own position is inv.
			Player.PlayerPosition lastPosition = Player.PlayerPosition.inv;
			for (int i = 0; i < players.size(); ++i)
			{
				Player player = players.get(i);
				// Players of this manager with no owner name get the entry's name, written into
				// the shared Player objects.
				if(player.ownerName.length() == 0 && player.ownerId == lineupEntry.userId)
				{
					player.ownerName = lineupEntry.name;
				}
				ViewGroup row = (ViewGroup)player.inflateThinItem(host, false, false);
                if(lastPosition != player.position)
                {
                	lastPosition = player.position;
                    TextView title = TextViewFactory.createTextView(host, 14.0F, 0, 1);
                    player.setPositionText(title);
                    title.setBackgroundResource(R.drawable.listborder);
                    wrapper.addView(title);
                }
                // Pending transfers are yellow; other rows stripe by i, which also counts rows
                // with a header before them. Example: i = 3 gives tabledark.
                if(player.transferState == Player.TransferState.pending)
                {
                    row.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelightyellow);
                }
                else
                {
	                if (i % 2 == 0)
	                {
	                    row.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
	                }
	                else
	                {
	                    row.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
	                }
                }
                wrapper.addView(row);
                
                // Passes the index into the sorted managerPlayers list to ActivityManageOffer.
                row.findViewById(R.id.ColorSwitch).setOnClickListener(host.new LineupClickListener(i));
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			dismissDialog(result);
		}
	}
	
	private class LineupClickListener implements View.OnClickListener
	{
		private final int position;
		
		public LineupClickListener(int position)
		{
			this.position = position;
		}
		
		@Override
		public void onClick(View v)
		{
			Intent targetPage = new Intent(ActivityShowOtherLineup.this, ActivityManageOffer.class);
			targetPage.putExtra("arrayid", position);
			// The own lineup passes false, so ActivityManageOffer does not treat it as another
			// team.
			targetPage.putExtra("fromOtherTeam", !isOwnLineup);
			startActivity(targetPage);
		}
	}
	
	@Override
	public boolean loadDataInBackground()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// These flags are set before super.onCreate so they are in place while it runs.
		hasNavDrawer = false;
		showAds = false;
		loadsOnResume = false;
		super.onCreate(savedInstanceState);
		
		ManagerItem entry = new ManagerItem();
		// Without the extra, userId is -1.
		entry.userId = getIntent().getIntExtra("arrayid", -1);
		
		if(SessionManager.currentUser != null && SessionManager.currentUser.userId == entry.userId)
		{
			isOwnLineup = true;
		}
		
		LineupLoadTask task = new LineupLoadTask(this, entry);
		task.execute(new Void[0]);
		
		tracker.resumeTracking();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A session that ended while this screen was in the background closes it.
		if(!ServerApi.loggedIn)
		{
			finish();
		}
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		// back from the background without a new onCreate
		tracker.resumeTracking();
	}

	@Override
	public void onStop()
	{
		tracker.pauseTracking();
		super.onStop();
	}
}
