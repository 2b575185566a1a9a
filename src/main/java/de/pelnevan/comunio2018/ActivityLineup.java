/*
 * Shows a squad in three tabs: a list of all players, a pitch where lineup slots are filled, and
 * the upcoming match days, all driven by the shared SessionManager.playerPool and each player's
 * inLineup and isSubstitute flags. Tapping a pitch or bench slot starts a chooser activity whose
 * request code is the position group, 0 to 3; onActivityResult then flips the flags, rebinds the
 * tapped view, re-sorts the group lists and redraws the list tab. The formation chooser answers on
 * request code 4, and the offer screen answers on code 5, which forces a pool reload. Saving posts
 * a slot-to-player map from a background task. A static deep-copied backup, taken after each load
 * or save, lets revertChanges undo unsaved edits, and the static lineupChanged flag makes back
 * navigation warn once.
 */
package de.pelnevan.comunio2018;

import de.daltalix.core.AnalyticsEvent;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

import de.pelnevan.comunio2018.Player.PlayerPosition;
import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.comunio2018.activity.TextViewFactory;
import de.pelnevan.comunio2018.content.ImageCache;
import de.pelnevan.comunio2018.data.Matchday;

public class ActivityLineup extends TabActivityBase {

	/**
	 * Set when request code 5 comes back from the offer screen; it makes the next
	 * loadDataInBackground fetch the pool even when one is present, and that method clears it
	 * again.
	 */
	private boolean poolReloadNeeded = false;

	/**
	 * Both tab fragments are kept so activity-level handlers can rebuild the pitch
	 * (lineupFragment) or redraw the list (playersFragment).
	 */
	private LineupPageFragment lineupFragment = null;
	private LineupPageFragment playersFragment = null;
	/**
	 * Used as the pitch background only when sportType is 0 and region is 1.
	 */
	private ImageCache lineupBackground = new ImageCache();

    /**
     * True while tab 1 is on screen, so the disappear event is sent at most once per visible
     * period.
     */
    private boolean playfieldVisible = false;

    private static ProgressDialog progressDialog2;
    
    private static final Calendar seasonStartCal = Calendar.getInstance();
    private static final Calendar seasonEndCal = Calendar.getInstance();

	/**
	 * Pitch tab: viewtype 2 makes onCreateView inflate the lineup layout and makes onResume build
	 * the slots.
	 */
	public static class LineupFragment extends LineupPageFragment{
		public LineupFragment()
		{
			super();
			Bundle args = new Bundle();
			args.putInt("viewtype", 2);
			this.setArguments(args);	
		}
	}
	
	/**
	 * List tab: viewtype 1 selects the scrolling player list that refreshLayout draws.
	 */
	public static class PlayersFragment extends LineupPageFragment{
		public PlayersFragment()
		{
			super();
			Bundle args = new Bundle();
			args.putInt("viewtype", 1);
			this.setArguments(args);
		}
	}
	
	/**
	 * Shared by both tabs; the viewtype from the argument bundle decides which half of the methods
	 * is used. The four group lists and the substitutes list are refilled from the pool by
	 * sortPlayersByPosition, and SaveLineupTask reads them.
	 */
	public static class LineupPageFragment extends Fragment implements OnClickListener, OnCheckedChangeListener {

		private int viewtype = 1;

        /**
         * When true, the list shows a checkbox for each player and the send button is enabled.
         */
        private boolean nextSeasonChecked = false;

        /**
         * Ids ticked for next season, at most five; rebuilt from nextSeasonCandidate on every
         * refreshLayout while checkbox mode is on.
         */
        private final Vector<Integer> nextSeasonSelectedIds = new Vector<>();
		
		View rootView = null;

		Button systemButton = null;
		Button saveButton = null;

        /**
         * Formation text such as "4-4-2"; the order of its parts depends on sportType, as set in
         * buildLineupView.
         */
        public String lineupSystem = "";

		final ArrayList<Player> strikers = new ArrayList<>();
		final ArrayList<Player> midfielders = new ArrayList<>();
		final ArrayList<Player> defenders = new ArrayList<>();
		final ArrayList<Player> goalkeepers = new ArrayList<>();

		final ArrayList<Player> substitutes = new ArrayList<>();
	
		/**
		 * Sends the ticked next-season ids. On success it leaves checkbox mode and redraws the
		 * list; otherwise it shows the server's last message.
		 */
		private static class SaveNextSeasonTask extends BaseAsyncTask<Void, Void, Void>{

			private boolean saveSucceeded = true;
			private final Vector<Integer> selectedIds;

            private final FilterOption request;

			public SaveNextSeasonTask(ActivityBase act, LineupPageFragment frag, Vector<Integer> ids)
			{
				super(act, frag);
				selectedIds = ids;

                request = new FilterOption();
			}

			protected Void saveInBackground(Void... data)
			{
				// The flag starts out true, so the server call is always made once.
				if(saveSucceeded)
					saveSucceeded = ServerApi.saveNextSeasonCandidates(selectedIds, request);
				
				return null;
			}

			@Override
			protected void dismissDialog(Void data) {
				super.dismissDialog(data);
				
			    ActivityLineup activity = (ActivityLineup)getActivity();
			    LineupPageFragment frag = (LineupPageFragment) getFragment();

   				// If the activity or the fragment is gone, nothing is left to update.
   				if(activity == null) return;
   				if(frag == null) return;
				
				if(saveSucceeded)
				{
					frag.nextSeasonChecked = false;
					frag.refreshLayout();
				}
				else{
					//set error message
					Dialog mdf = MessageDialogFragment.createConnectionErrorDialog(activity, ServerApi.lastMessage);
					mdf.show();
				}
			}

            @Override
            protected Void doInBackground(Void... params) {
                return saveInBackground(params);
            }
            @Override
            protected void onPostExecute(final Void result) {
                dismissDialog(result);
            }
		}
		
		
		/**
		 * Opens the offer screen for the player at arrayId, which is the player's index in
		 * SessionManager.playerPool. The fragment's activity starts it, so the result comes back
		 * to the activity as request code 5.
		 */
		private class ManageOfferClickListener implements OnClickListener{
			private int arrayId;
			
			public ManageOfferClickListener(int id)
			{
				arrayId = id;
			}

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(LineupPageFragment.this.getActivity(), ActivityManageOffer.class);
				intent.putExtra("arrayid", arrayId);				
				intent.putExtra("fromLineup", true);				
				
				LineupPageFragment.this.getActivity().startActivityForResult(intent, 5);
			}
		}
		
		/**
		 * Fills one position group on the pitch. Slots 0 to 2 go into bufferId1 and slots from 3
		 * on go into bufferId2; the method returns the number of rows used, which is 1 unless
		 * count exceeds 3. For example, 4 defenders with layouts 4 and 5 put three batches in
		 * layout 4 and the fourth in layout 5, and the method returns 2. Each view's id is its
		 * slot index, which onActivityResult uses together with the layout index to find the view
		 * again.
		 */
		private int addPositionRow(int position, int count, ArrayList<Player> playerList, int bufferId1, int bufferId2)
		{
			int resultCount = 1;
			int bufferId = bufferId1;
			ActivityLineup activity = (ActivityLineup)getActivity();
			slotLayouts.get(bufferId1).removeAllViews();
			slotLayouts.get(bufferId2).removeAllViews();

			for(int i = 0; i < count; i++)
			{
				// From the fourth slot on, batches go to the group's second row.
				if(i == 3)
				{
					bufferId = bufferId2;
					resultCount = 2;
				}
				
				View view;
				SlotClickListener listener;
				
				// When the group has fewer players than slots, each remaining slot gets an empty
				// batch with player id 0.
				if(i < playerList.size())
				{
					view = playerList.get(i).inflateBatch(activity);
					listener = activity.new SlotClickListener(position, i, bufferId, playerList.get(i).playerId);
				}
				else{
					view = View.inflate(activity, R.layout.playerbatch, null);
					Player.resetPlayerViews(activity, view);

					listener = activity.new SlotClickListener(position, i, bufferId, 0);
				}
				
				// The listener is also kept as the tag, so onActivityResult can update its current
				// player id after a change.
				view.setTag(listener);
				view.setId(i);
				view.setOnClickListener(listener);
				
				slotLayouts.get(bufferId).addView(view);
			}
			slotLayouts.get(bufferId1).requestLayout();
			slotLayouts.get(bufferId2).requestLayout();
			
			return resultCount;
		}
		
		/**
		 * Used for the list tab. The scroll wrapper gets firstTabContentId so refreshLayout can
		 * find it through the activity.
		 */
		private View inflateLineupView(LayoutInflater inflater, ViewGroup container)
		{
			rootView = inflater.inflate(R.layout.defaultview, container, false);
			rootView.findViewById(R.id.ScrollContentWrapper).setId(firstTabContentId);
			
			return rootView;
		}
		
		/**
		 * Builds the substitute bench: one slot per group, where both position and slot index
		 * equal the group (0 striker, 1 midfield, 2 defence, 3 goal) and the layout index is -1,
		 * which onActivityResult reads as a bench slot. Views get the id 100 plus the group, so
		 * they can be found inside substitutelayout.
		 */
		private void fillSubstitutes(ArrayList<Player> substitutes)
		{
			ActivityLineup activity = (ActivityLineup)getActivity();
			
			ArrayList<View> views = new ArrayList<>();
			// Four empty batches come first, so a group without a substitute still shows a slot
			// that can be tapped.
			for(int i = 0; i < 4; i++)
			{
				View view = View.inflate(activity, R.layout.playerbatch, null);
				Player.resetPlayerViews(activity, view);
				
				SlotClickListener listener = null;
				switch(i){
				case 0:
					listener = Objects.requireNonNull(activity).new SlotClickListener(0, i, -1, 0);
					break;
				case 1:
					listener = Objects.requireNonNull(activity).new SlotClickListener(1, i, -1, 0);
					break;
				case 2:
					listener = Objects.requireNonNull(activity).new SlotClickListener(2, i, -1, 0);
					break;
				case 3:
					listener = Objects.requireNonNull(activity).new SlotClickListener(3, i, -1, 0);
					break;
				}
		
				view.setTag(listener);
				view.setId(100 + i);
				view.setOnClickListener(listener);
				views.add(view);
			}
			
			// If two substitutes share a group, the one later in the list takes the slot.
			for(int i = 0; i < substitutes.size(); i++)
			{
				View view = substitutes.get(i).inflateBatch(activity);
				SlotClickListener listener = null;
				
				// Each substitute replaces the empty batch of its group and takes over its slot
				// index and view id, which onActivityResult looks up.
				switch(substitutes.get(i).position)
				{
				case str:
					listener = Objects.requireNonNull(activity).new SlotClickListener(0, 0, -1, substitutes.get(i).playerId);
					views.set(0, view);
					break;
				case mid:
					listener = Objects.requireNonNull(activity).new SlotClickListener(1, 1, -1, substitutes.get(i).playerId);
					views.set(1, view);
					break;
				case def:
					listener = Objects.requireNonNull(activity).new SlotClickListener(2, 2, -1, substitutes.get(i).playerId);
					views.set(2, view);
					break;
				case goal:
					listener = Objects.requireNonNull(activity).new SlotClickListener(3, 3, -1, substitutes.get(i).playerId);
					views.set(3, view);
					break;
				}

				view.setTag(listener);
				view.setId(100 + listener.slotIndex);
				view.setOnClickListener(listener);
			}
			
			// Each placeholder is emptied first, so a rebuild never stacks a second batch.
			LinearLayout placeholderLayout =(LinearLayout)rootView.findViewById(R.id.substitutestr);
			placeholderLayout.removeAllViews();
			placeholderLayout.addView(views.get(0));
			
			placeholderLayout = (LinearLayout) rootView.findViewById(R.id.substitutemid);
			placeholderLayout.removeAllViews();
			placeholderLayout.addView(views.get(1));
			
			placeholderLayout = (LinearLayout) rootView.findViewById(R.id.substitutedef);
			placeholderLayout.removeAllViews();
			placeholderLayout.addView(views.get(2));
			
			placeholderLayout = (LinearLayout) rootView.findViewById(R.id.substitutegoal);
			placeholderLayout.removeAllViews();
			placeholderLayout.addView(views.get(3));
			
			rootView.findViewById(R.id.substitutelayout).requestLayout();
		}

		/**
		 * Builds the pitch from the pool. It collects the seven row layouts, sets up the formation
		 * and save buttons, sorts the pool into groups, picks a background by sportType, fills
		 * each group with addPositionRow and then fills the bench. It returns early without a host
		 * activity, and shows the connection error when the pool is null.
		 */
		private void buildLineupView()
		{
			// slotLayouts is static and shared, so it is emptied before the seven rows are added
			// again.
			slotLayouts.clear();
		
			ActivityLineup activity = (ActivityLineup)getActivity();
			systemButton = null;

			if(activity == null)
			{
				return;
			}
			
			// The index order matters: 0-1 strikers, 2-3 midfield, 4-5 defence, 6 goal. The
			// bufferIds passed to addPositionRow and the "lid" extras refer to these indexes.
			slotLayouts.add((LinearLayout) rootView.findViewById(R.id.LineupStriker1));
			slotLayouts.add((LinearLayout) rootView.findViewById(R.id.LineupStriker2));
			
			slotLayouts.add((LinearLayout) rootView.findViewById(R.id.LineupMidfield1));
			slotLayouts.add((LinearLayout) rootView.findViewById(R.id.LineupMidfield2));
			
			slotLayouts.add((LinearLayout) rootView.findViewById(R.id.LineupDefender1));
			slotLayouts.add((LinearLayout) rootView.findViewById(R.id.LineupDefender2));
			
			slotLayouts.add((LinearLayout) rootView.findViewById(R.id.LineupGoalie1));
			
			systemButton = (Button) rootView.findViewById(R.id.ButtonLineupSystem);
			
			// For sportType 2 the parts are striker-mid-defender-goalkeeper; for other types they
			// are defender-mid-striker. For example, 4 defenders, 4 midfielders and 2 strikers
			// give "4-4-2". applyLineupSystem parses the string in the same orders.
			if(SessionManager.sportType == 2)
			{
				lineupSystem = SessionManager.strikerCount+"-" + SessionManager.midfieldCount + "-" + SessionManager.defenderCount + "-" + SessionManager.goalkeeperCount;
			}
			else
				lineupSystem = SessionManager.defenderCount+"-" + SessionManager.midfieldCount + "-" + SessionManager.strikerCount;

			systemButton.setText(lineupSystem);
			systemButton.setOnClickListener(activity.new ChooserClickListener());
			//initialize save button
			saveButton = (Button) rootView.findViewById(R.id.ButtonLineupSave);
			// The save uses the group lists as they are sorted at the moment of the click.
			saveButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					new SaveLineupTask(activity, LineupPageFragment.this, goalkeepers, defenders, midfielders, strikers).execute();
				}
			}); 
			
			// lineupPlayers is static and is the list sortPlayersByPosition walks, so it is
			// pointed at the current pool here, before sorting.
			lineupPlayers = SessionManager.playerPool;
			
			if(lineupPlayers == null)
			{
	    		//set error message
	    		Dialog mdf = MessageDialogFragment.createConnectionErrorDialog(activity, ServerApi.lastMessage);
	    		mdf.show();

	    		return;
			}
		
			sortPlayersByPosition();

			// sportType 1 hides the formation button, so the counts cannot be changed there.
			if(SessionManager.sportType == 1)
			{
				FileLogger.log("comactivitylineup", "Type " + SessionManager.sportType);

				TextView posText = new TextView(activity);
				posText.setText(R.string.Driver);
				slotLayouts.get(0).addView(posText);
				
				posText = new TextView(activity);
				posText.setText(R.string.Engine);
				slotLayouts.get(2).addView(posText);
				
				posText = new TextView(activity);
				posText.setText(R.string.Team);
				slotLayouts.get(4).addView(posText);
				
				posText = new TextView(activity);
				posText.setText(R.string.TeamLeader);
				slotLayouts.get(6).addView(posText);
				
				systemButton.setVisibility(View.GONE);

				rootView.findViewById(R.id.ContentWrapper).setBackgroundResource(R.drawable.lineup_grand_prix);
			}
			
			if(SessionManager.sportType == 2)
			{
				rootView.findViewById(R.id.ContentWrapper).setBackgroundResource(R.drawable.lineup_winter);
			}

			// The custom background applies only when the image cache object exists; the playfield
			// ads are added together with it.
			if(SessionManager.sportType == 0 && SessionManager.region == 1 && activity.lineupBackground != null)
			{
				rootView.findViewById(R.id.ContentWrapper).setBackgroundDrawable(activity.lineupBackground.getDrawable());
			
				SessionManager.addPlayfieldAds(activity, rootView);
			}
			
			// Each group adds 1 or 2 rows. For 3 defenders, 4 midfielders, 3 strikers and 1
			// goalkeeper the total is 1 + 2 + 1 + 1 = 5, so the filler below is added.
			int numberOfRows = 0;
			numberOfRows += addPositionRow(0, SessionManager.strikerCount, strikers, 0, 1);
			numberOfRows += addPositionRow(1, SessionManager.midfieldCount, midfielders, 2, 3);			
			numberOfRows += addPositionRow(2, SessionManager.defenderCount, defenders, 4, 5);			
			numberOfRows += addPositionRow(3, SessionManager.goalkeeperCount, goalkeepers, 6, 6);		

			FileLogger.log("comactivitylineup", "num lines is " + numberOfRows);
			
			//fill empty lines on the bottom
			if(numberOfRows < 6)
			{
				// The filler is 131 dp high, scaled by display density, and is placed in the
				// goalkeeper row to stand in for the missing row.
				FrameLayout frame = new FrameLayout(activity);
				float dpi = activity.getResources().getDisplayMetrics().density;
				frame.setMinimumHeight((int)(dpi * 131));
				slotLayouts.get(6).addView(frame);
			}

			//add substitutes
			if(SessionManager.currentUser != null)
			{
				if(SessionManager.currentUser.substitutesEnabled)
		    		fillSubstitutes(substitutes);
				
				else
					rootView.findViewById(R.id.substitutelayout).setVisibility(View.GONE);
			}
		}

		/**
		 * Rebuilds the four group lists and the bench from lineupPlayers. Each group merges three
		 * PlayerPosition values (str, dri and nor all count as strikers, for example) and keeps
		 * pool order. inLineup and isSubstitute are checked separately, so a player with both
		 * flags lands both in a group and on the bench.
		 */
		private void sortPlayersByPosition(){
			strikers.clear();
			midfielders.clear();
			defenders.clear();
			goalkeepers.clear();
			substitutes.clear();

			for(int i = 0; i < lineupPlayers.size(); i++)
			{
                Player player = lineupPlayers.get(i);

				if(player.inLineup)
				{
					if(player.position == PlayerPosition.str || player.position ==PlayerPosition.dri || player.position ==PlayerPosition.nor){
						strikers.add(player);
					}
					
					if(player.position == PlayerPosition.mid  || player.position == PlayerPosition.eng  || player.position == PlayerPosition.bia){
						midfielders.add(player);
					}
		
					if(player.position == PlayerPosition.def || player.position == PlayerPosition.team || player.position ==PlayerPosition.alp){
						defenders.add(player);
					}
					
					if(player.position == PlayerPosition.goal || player.position == PlayerPosition.lead || player.position == PlayerPosition.ski)
					{
						goalkeepers.add(player);
					}
				}
				
				if(player.isSubstitute){
					substitutes.add(player);
				}
        	}
        }

		/**
		 * Pitch layout; buildLineupView looks up the slot rows in it.
		 */
		private View inflateLineupLayout(LayoutInflater inflater, ViewGroup container) {
			
			rootView = inflater.inflate(R.layout.lineup, container, false);
			
			return rootView;
		}

		/**
		 * Applies a formation string from the chooser. The new counts are written to
		 * SessionManager and lineupChanged is set if any count differs. Surplus players are then
		 * taken out of the lineup, and the pitch and list are rebuilt.
		 */
		private void applyLineupSystem(String system)
		{
			FileLogger.log("comactivitylineup", "lineup change");
			lineupSystem = system;

			int strikerCount = SessionManager.strikerCount;
			int midfieldCount = SessionManager.midfieldCount;
			int defenderCount = SessionManager.defenderCount;
			int goalieCount = SessionManager.goalkeeperCount;

			if(SessionManager.sportType == 2)
			{
				// Four parts for sportType 2; this is the only place the goalkeeper count changes.
				SessionManager.strikerCount = Integer.parseInt(system.split("-")[0]);
				SessionManager.midfieldCount = Integer.parseInt(system.split("-")[1]);
				SessionManager.defenderCount = Integer.parseInt(system.split("-")[2]);
				SessionManager.goalkeeperCount = Integer.parseInt(system.split("-")[3]);

				if(goalieCount != SessionManager.goalkeeperCount || strikerCount != SessionManager.strikerCount || midfieldCount != SessionManager.midfieldCount || defenderCount != SessionManager.defenderCount)
					lineupChanged = true;
			}
			else
			{
				// Three parts in defender-mid-striker order; the goalkeeper count is kept.
				SessionManager.strikerCount = Integer.parseInt(system.split("-")[2]);
				SessionManager.midfieldCount = Integer.parseInt(system.split("-")[1]);
				SessionManager.defenderCount = Integer.parseInt(system.split("-")[0]);

				if(strikerCount != SessionManager.strikerCount || midfieldCount != SessionManager.midfieldCount || defenderCount != SessionManager.defenderCount)
					lineupChanged = true;
			}

			//drop players that no longer fit the new system, starting from the end of the list;
			//the counts are the players each group holds now
			sortPlayersByPosition();
			strikerCount = strikers.size();
			midfieldCount = midfielders.size();
			defenderCount = defenders.size();
			goalieCount = goalkeepers.size();
			ArrayList<Player> players = SessionManager.playerPool;
			// Walking the pool backwards removes the last players of each group. For example, with
			// 3 strikers in the lineup and a new count of 2, only the striker that comes last in
			// the pool is dropped.
			for(int i = players.size() - 1; i >= 0; i--)
			{
				if(players.get(i).inLineup)
				{
					PlayerPosition pos = players.get(i).position;

					if(strikerCount > SessionManager.strikerCount && (pos == PlayerPosition.str || pos == PlayerPosition.dri || pos == PlayerPosition.nor))
					{
						players.get(i).inLineup = false;
						strikerCount--;
					}

					if(midfieldCount > SessionManager.midfieldCount && (pos == PlayerPosition.mid || pos == PlayerPosition.eng || pos == PlayerPosition.bia))
					{
						players.get(i).inLineup = false;
						midfieldCount--;
					}

					if(defenderCount > SessionManager.defenderCount && (pos == PlayerPosition.def || pos == PlayerPosition.team || pos == PlayerPosition.alp))
					{
						players.get(i).inLineup = false;
						defenderCount--;
					}

					if(goalieCount > SessionManager.goalkeeperCount && (pos == PlayerPosition.goal || pos == PlayerPosition.lead || pos == PlayerPosition.ski))
					{
						players.get(i).inLineup = false;
						goalieCount--;
					}
				}
			}

			slotLayouts.clear();
			buildLineupView();
			refreshLayout();

			// buildLineupView may have returned early and left systemButton null.
			if(systemButton != null)
				systemButton.setText(system);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			// The subclass constructors set the viewtype: 1 gives the list, and any other value
			// gives the pitch.
			Bundle args = this.getArguments();
			viewtype = args.getInt("viewtype");

			if(viewtype == 1)
				return inflateLineupView(inflater, container);
			else 
				return inflateLineupLayout(inflater, container);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			// Chooser results go to the activity's onActivityResult; here they are only logged.
			if(resultCode == RESULT_OK)
			{
				FileLogger.log("comactivitylineup", "on result 2 "+requestCode);
			}
		}
		
		public void revertChanges()
		{			
			// The backup entries are cloned again, so later edits to the pool never change the
			// backup itself; the formation comes back with them. Without a backup, only the views
			// are rebuilt from the current pool.
			if(lineupBackup != null && SessionManager.playerPool != null){
				SessionManager.strikerCount = formationBackup[0];
				SessionManager.midfieldCount = formationBackup[1];
				SessionManager.defenderCount = formationBackup[2];
				SessionManager.goalkeeperCount = formationBackup[3];
				SessionManager.playerPool.clear();
				FileLogger.log("comactivitylineup", "reverting");
				try{
					for(int i = 0; i < lineupBackup.size();i++)
						SessionManager.playerPool.add((Player) lineupBackup.get(i).clone());
				}
				catch(CloneNotSupportedException e){
					//.. should not happen at all
				}
			}
			sortPlayersByPosition();
			slotLayouts.clear();
			buildLineupView();
			refreshLayout();
		}
		
	
		/**
		 * The same save as the pitch's save button, reachable from the activity.
		 */
		public void saveLineup()
		{
			new SaveLineupTask((ActivityBase) getActivity(), this, goalkeepers, defenders, midfielders, strikers).execute();
		}

		/**
		 * Takes a snapshot of the lineup when it is constructed: slotPlayerIds maps 1-based slot
		 * numbers to player ids, and substituteIds maps a group to its bench player. Only the
		 * server request runs in the background.
		 */
		private static class SaveLineupTask extends BaseAsyncTask<Void, Void, Void>{
		
			private final HashMap<PlayerPosition, Integer> substituteIds = new HashMap<>();
			private final SparseIntArray slotPlayerIds = new SparseIntArray();
			private boolean saveSucceeded = true;

			public SaveLineupTask(ActivityBase act, LineupPageFragment frag, ArrayList<Player> goalkeepers, ArrayList<Player> defenders, ArrayList<Player> midfielders, ArrayList<Player> strikers )
			{
				super(act, frag);
				// Slots are numbered from 1, group by group, and a group's unused slots are
				// skipped so each group starts at a fixed number. For example, with a striker
				// count of 2 and one striker, the striker gets slot 1, then slotCount 2 plus 1
				// unused slot means the midfielders start at 3.
				int slotCount = 1;
				int numberOfSlots = SessionManager.strikerCount;
			
				for(int i = 0; i < strikers.size(); i++){
					slotPlayerIds.put(slotCount, strikers.get(i).playerId);
					slotCount++;
					numberOfSlots--;
				}
				
				slotCount += numberOfSlots;
				numberOfSlots = SessionManager.midfieldCount;
				for(int i = 0; i < midfielders.size(); i++)
				{
					slotPlayerIds.put(slotCount, midfielders.get(i).playerId);
					slotCount++;
					numberOfSlots--;
				}
				
				slotCount += numberOfSlots;
				numberOfSlots = SessionManager.defenderCount;
				for(int i = 0; i < defenders.size(); i++)
				{
					slotPlayerIds.put(slotCount, defenders.get(i).playerId);
					slotCount++;
					numberOfSlots--;	
				}
				
				// No skip is needed after the goalkeepers, because they are the last group.
				slotCount += numberOfSlots;
				for(int i = 0; i < goalkeepers.size(); i++)
				{
					slotPlayerIds.put(slotCount, goalkeepers.get(i).playerId);
					slotCount++;
				}
				
				//get substitutes per position
				if(SessionManager.currentUser != null)
				{
					if(SessionManager.currentUser.substitutesEnabled)
					{
						// A later substitute of the same group overwrites an earlier one in the
						// map.
						ArrayList<Player> subs = SessionManager.playerPool;
						for(int i = 0; i < subs.size(); i++)
						{
							if(subs.get(i).isSubstitute)
							{
								int id = subs.get(i).playerId;
								PlayerPosition pos =subs.get(i).position;
								
								if(pos ==PlayerPosition.str || pos == PlayerPosition.dri || pos == PlayerPosition.nor)
									substituteIds.put(PlayerPosition.str, id);
								
								if(pos == PlayerPosition.mid || pos == PlayerPosition.eng || pos == PlayerPosition.bia)
									substituteIds.put(PlayerPosition.mid, id);

								if(pos == PlayerPosition.def || pos == PlayerPosition.team || pos == PlayerPosition.alp)
									substituteIds.put(PlayerPosition.def, id);

								if(pos ==PlayerPosition.goal || pos == PlayerPosition.lead || pos == PlayerPosition.ski)
									substituteIds.put(PlayerPosition.goal, id);
							}
						}
					}
				}
			}

			protected Void saveInBackground(Void... data)
			{
				LineupPageFragment frag = (LineupPageFragment) getFragment();

				if(frag != null)
				{
		    		// The formation string is read from the fragment at the time the request is
		    		// sent.
		    		saveSucceeded = ServerApi.saveLineup(slotPlayerIds, substituteIds, frag.lineupSystem);
				}
				
				return null;
			}

			@Override
			protected void dismissDialog(Void data) {
				super.dismissDialog(data);
				
			    ActivityLineup activity = (ActivityLineup)getActivity();
			    LineupPageFragment frag = (LineupPageFragment) getFragment();

   				if(activity == null) return;
   				if(frag == null) return;

				// Tracked whether or not the save succeeded.
				AnalyticsWrapper.trackGameAction(activity, "aSetLineup");

				if(saveSucceeded)
				{
					// After a successful save the dirty flag is cleared, the saved lineup becomes
					// the one Cancel reverts to, and the shared layouts are emptied before they
					// are rebuilt.
					lineupChanged = false;
					backupLineup();
					slotLayouts.clear();
					SessionManager.newsEntries = null;

		    		Dialog mdf = MessageDialogFragment.createServerMessageDialog(activity, activity.getResources().getString(R.string.Lineup), activity.getResources().getString(R.string.LineupSaved), false);
		    		mdf.show();
		    			
					// Rebuilds the slot views and their listeners from the pool.
					frag.buildLineupView();
				}
				else{
		    		//set error message
		    		Dialog mdf = MessageDialogFragment.createConnectionErrorDialog(activity, ServerApi.lastMessage);
		    		mdf.show();
				}

			}

            @Override
            protected Void doInBackground(Void... params) {
                return saveInBackground(params);
            }
            @Override
            protected void onPostExecute(final Void result) {
                dismissDialog(result);
            }
		}
		
		/**
		 * Redraws the player list. The wrapper's first child is the top banner, which is added
		 * once; later calls remove everything after it. Players appear in pool order, with a
		 * position header whenever a player's position differs from the previous one, so the
		 * headers group correctly only when the pool is ordered by position. Row colours mark
		 * lineup players, bench players and the rest, alternating by pool index.
		 */
		public void refreshLayout() 
		{
			final ActivityLineup activity = (ActivityLineup)getActivity();

			if(activity == null)
				return;
			
			// The next-season controls appear only for rules 3, 4 and 5.
			boolean showSeasonChange = SessionManager.currentUser != null && (SessionManager.currentUser.nextSeasonRule == 3 || SessionManager.currentUser.nextSeasonRule == 5 ||  SessionManager.currentUser.nextSeasonRule == 4);

			// The wrapper is looked up through the activity by the id set in inflateLineupView; if
			// that fails, the rootView fallback tags the wrapper with that id again.
			LinearLayout wrapperLayout = activity.findViewById(ActivityLineup.firstTabContentId);

			if(wrapperLayout == null)
			{
				wrapperLayout = rootView.findViewById(R.id.ScrollContentWrapper);
		
				if(wrapperLayout == null)
					return;
		
				wrapperLayout.setId(ActivityLineup.firstTabContentId);
			}
			
			// An empty wrapper means this is the first draw.
			if(wrapperLayout.getChildCount() == 0)
				activity.addBannerAds(wrapperLayout);
			else
				wrapperLayout.removeViews(1, wrapperLayout.getChildCount() - 1);

			//finally prepare german analytics section
        	if(SessionManager.isGermanSite())
        	{
				View GermanTitleLayout = View.inflate(activity, R.layout.comanalyticsview, null);
				GermanTitleLayout.findViewById(R.id.ComAnalyticsButton).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intentUrl = new Intent(Intent.ACTION_VIEW);
						FileLogger.log("comactivitylineup", "https://www.com-analytics.de");
						intentUrl.setData(Uri.parse("https://www.com-analytics.de"));
						activity.startActivity(intentUrl);
					}});
				wrapperLayout.addView(GermanTitleLayout);
        	}
        	
			if(SessionManager.playerPool != null)
				{
				// Rebuilt below from nextSeasonCandidate while checkbox mode is on.
				nextSeasonSelectedIds.clear();
					
				ArrayList<Player> players = SessionManager.playerPool;
				Player.PlayerPosition lastPosition = Player.PlayerPosition.inv;

				for(int i = 0, size = SessionManager.playerPool.size(); i < size; i++)
				{
					Player player = players.get(i);

					if(lastPosition != player.position)
					{
						lastPosition = player.position;
						TextView tvPlayerPosition = TextViewFactory.createTextView(activity, 14, 0, 1);
						player.setPositionText(tvPlayerPosition);

                        tvPlayerPosition.setBackgroundResource(R.drawable.listborder);
						wrapperLayout.addView(tvPlayerPosition);
		            }

					View playerLayout = player.inflateListItem(activity , nextSeasonChecked);
					
					if(playerLayout != null)
					{
						View colorSwitchLayout = playerLayout.findViewById(R.id.ColorSwitch);
						
						//get id of background frame
						int backgroundId = 0;
						// The lineup colour takes priority over the bench colour, so a player with
						// both flags is shown yellow.
						if(player.inLineup)
							backgroundId = (i % 2 == 0) ? R.drawable.tablelightyellow : R.drawable.tabledarkyellow;
						else if(player.isSubstitute)
							backgroundId = R.drawable.tablesubstitute;
						else
							backgroundId = (i % 2 == 0) ? R.drawable.tablelight : R.drawable.tabledark;		

						//set background			
						colorSwitchLayout.setBackgroundResource(backgroundId);
						
						// Players on the exchange market and with an accepted offer override the
						// background set just above with gray.
						if(player.onExchangeMarket || player.hasAcceptedOffer)
						{
							colorSwitchLayout.setBackgroundResource((i % 2 == 0) ? R.drawable.tablelightgray : R.drawable.tabledarkgray);

							if(player.hasAcceptedOffer)
							{
                                TextView tvDetailedStatus = colorSwitchLayout.findViewById(R.id.PlayerStatusDetailed);

                                if(tvDetailedStatus != null)
								{
									tvDetailedStatus.setText(R.string.HasAcceptedOffer);
									tvDetailedStatus.setVisibility(View.VISIBLE);
								}
							}
						}
						
						// A value of 0 hides the value field.
						if(player.value == 0)
							colorSwitchLayout.findViewById(R.id.PlayerValue).setVisibility(View.GONE);
						
						// Index i is the player's index in the pool, passed on to the offer
						// screen.
						colorSwitchLayout.setOnClickListener(new ManageOfferClickListener(i));
					
						if(nextSeasonChecked)
						{
							CheckBox cb = playerLayout.findViewById(R.id.PlayerNextSeasonCheckbox);

							if(cb != null)
							{
								// setChecked runs before this fragment's listener is attached, so
								// the preselection does not reach onCheckedChanged.
								if(player.nextSeasonCandidate)
								{
									nextSeasonSelectedIds.add(player.playerId);
									cb.setChecked(true);
								}
								cb.setOnCheckedChangeListener(this);
								cb.setTag(player);
							}
						}
						
						wrapperLayout.addView(playerLayout);
					}
				}

				//add Seasonchange
				if(showSeasonChange)
				{
					TextView header = new TextView(activity);
					header.setText(R.string.Seasonchange);
					header.setGravity(Gravity.CENTER_HORIZONTAL);
					header.setTextSize(14);
					header.setTextColor(ContextCompat.getColor(activity, R.color.cstdtextcolor));
					header.setBackgroundResource(R.drawable.listborder);
					wrapperLayout.addView(header);
					
					// The toggle is set from nextSeasonChecked before its listener is attached,
					// and the send button is enabled only while checkbox mode is on.
					View seasonChangeSelect = View.inflate(activity, R.layout.nextseasonselect, null);
					wrapperLayout.addView(seasonChangeSelect);
					
					((ToggleButton) seasonChangeSelect.findViewById(R.id.nextSeasonToggleButton)).setChecked(nextSeasonChecked);
					((ToggleButton) seasonChangeSelect.findViewById(R.id.nextSeasonToggleButton)).setOnCheckedChangeListener(this);
					seasonChangeSelect.findViewById(R.id.nextSeasonSendButton).setOnClickListener(this);
					seasonChangeSelect.findViewById(R.id.nextSeasonSendButton).setEnabled(nextSeasonChecked);
				}
                    ((ActivityBase) getActivity()).addBottomBanner(wrapperLayout);
				}
			}
		/**
		 * Handles both the mode toggle and the per-player checkboxes, told apart by view id; each
		 * checkbox carries its Player as its tag.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if(buttonView.getId() == R.id.nextSeasonToggleButton)
			{
				// Turning the mode on or off redraws the whole list, with or without checkboxes.
				nextSeasonChecked = isChecked;
				refreshLayout();
				return;
			}

			Player player = (Player) buttonView.getTag();
			if(player == null)
			{
				return;
			}
			
			// Unchecking removes the first matching id and stops there.
			for(int i = 0; i < nextSeasonSelectedIds.size(); i++)
			{			
				if(!isChecked && player.playerId == nextSeasonSelectedIds.get(i))
				{
					nextSeasonSelectedIds.remove(i);
					return;
				}
					
			}
			if(isChecked)
			{
				// The limit is five, so a sixth tick is undone at once. That setChecked(false)
				// calls back here with false and finds no id for the newly ticked player, so the
				// list stays at five.
				if(nextSeasonSelectedIds.size() >= 5)
				{
					buttonView.setChecked(false);
					return;
				}
				if(!nextSeasonSelectedIds.contains(player.playerId))
					nextSeasonSelectedIds.add(player.playerId);
			}
		}

		/**
		 * Marks the ticked players in the pool, then sends the ids.
		 */
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.nextSeasonSendButton)
			{
				//set all ids
				FileLogger.log("comactivitylineup", "next season players:");
				
				// nextSeasonCandidate is rewritten for the whole pool before saving, so the next
				// refreshLayout preselects exactly the ids that were sent.
				for(int i = 0; i < SessionManager.playerPool.size(); i++)
				{
					SessionManager.playerPool.get(i).nextSeasonCandidate = false;
					for(int j = 0; j < nextSeasonSelectedIds.size(); j++)
					{
						if(SessionManager.playerPool.get(i).playerId == nextSeasonSelectedIds.get(j))
						{
								FileLogger.log("comactivitylineup", SessionManager.playerPool.get(i).lastName);
								SessionManager.playerPool.get(i).nextSeasonCandidate = true;
						}
					}
				}
				
				// The task is given the fragment's own vector, not a copy.
				new SaveNextSeasonTask((ActivityLineup) getActivity(), this, nextSeasonSelectedIds).execute();
			}
		}

		/**
		 * Each time the tab resumes, the list is redrawn or the pitch rebuilt from the current
		 * pool.
		 */
		@Override
		public void onResume() {
        	super.onResume();
        	FileLogger.log("comactivitylineup", "on resume");
        	if(viewtype == 1)
        		refreshLayout();
        	
        	if(viewtype == 2)
        		buildLineupView();
		}
	}

    /**
     * Fetches one match day by group id for NextGamesFragment. When it arrives, the day is marked
     * complete, inserted into SessionManager.schedule and shown at the index insertEntry returns.
     */
    private static class LoadNextGamesTask extends BaseAsyncTask<Void, Void, Void>{
        /**
         * The group id to request, taken from the fragment's previous or next id.
         */
        int groupId = 0;

        Matchday gameday = null;

        LoadNextGamesTask(ActivityBase activity, NextGamesFragment fragment, int g )
        {
            super(activity, fragment);
            groupId = g;
        }

        protected Void loadInBackground(Void... data)
        {
            gameday = ServerApi.loadGamesByEvent(groupId);
            return null;
        }
        @Override
        protected void dismissDialog(final Void data) {
            super.dismissDialog(data);

            final ActivityLineup activity = (ActivityLineup)getActivity();
            final NextGamesFragment frag = (NextGamesFragment) getFragment();

            if(activity == null) return;
            if(frag == null) return; //not active

            // A failed load leaves the current day on screen.
            if(gameday != null)
            {
                gameday.complete = true;
                frag.showGameday(SessionManager.schedule.insertEntry(gameday));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }
        @Override
        protected void onPostExecute(final Void result) {
            dismissDialog(result);
        }
    }

    /**
     * Third tab: shows one match day from SessionManager.schedule with previous and next arrows.
     * The arrows use the group ids stored by showGameday; a cached complete entry is shown
     * directly, and otherwise the day is loaded.
     */
    public static class NextGamesFragment extends Fragment implements OnClickListener
	{
		/**
		 * Group ids of the neighbouring days; a value of 0 or less hides that arrow.
		 */
		private int prevGroupId = 0;
		private int nextGroupId = 0;
		/**
		 * Number of the match day on screen, used as a fallback when searching the schedule for a
		 * neighbour.
		 */
		private int currentGameday = 0;

		/**
		 * An index of -1 means the default day, schedule.getFrontCount(), when the schedule is not
		 * empty; with an empty schedule the wrapper is left cleared.
		 */
		private void showGameday(int index){
			final ActivityLineup activity = (ActivityLineup)getActivity();

			LinearLayout wrapperLayout = activity.findViewById(ActivityLineup.thirdTabContentId);

			if(wrapperLayout == null)
			{
				if(getView() == null)
					return;

				wrapperLayout = getView().findViewById(R.id.ScrollContentWrapper);

				if(wrapperLayout == null)
					return;

				wrapperLayout.setId(ActivityLineup.thirdTabContentId);
			}

			if(wrapperLayout == null)
				return;

			// The previous day's header and matches are cleared before drawing.
			wrapperLayout.removeAllViews();
			
			ViewGroup prediction = (ViewGroup) View.inflate(activity, R.layout.predictionheader, null);

			if(index == -1 && SessionManager.schedule.size() > 0)
				index = SessionManager.schedule.getFrontCount();

            if(index == -1)
                return;
			
			currentGameday = SessionManager.schedule.get(index).number;
			
			ArrayList<de.pelnevan.comunio2018.data.Match> matches = SessionManager.schedule.get(index).matches;

			// Without matches, the arrows stay hidden and the stored neighbour ids keep their old
			// values.
			if(matches == null)
            {
                ((TextView)prediction.findViewById(R.id.TextEvent)).setText("Next Games not available");
				((TextView)prediction.findViewById(R.id.TextEvent2)).setText("");
			}
			else
            {
                ((TextView)prediction.findViewById(R.id.TextEvent)).setText(currentGameday + ". " + activity.getResources().getString(R.string.Gameday));
                ((TextView)prediction.findViewById(R.id.TextEvent2)).setText(SessionManager.schedule.get(index).dateIso);
            }
            ((TextView)prediction.findViewById(R.id.TextEvent2)).setGravity(Gravity.CENTER_HORIZONTAL);
            ((TextView)prediction.findViewById(R.id.TextEvent2)).setTextSize(14);
            ((TextView)prediction.findViewById(R.id.TextEvent2)).setTextColor(ContextCompat.getColor(activity, R.color.cstdtextcolor));
            wrapperLayout.addView(prediction);

			//hide prev and next buttons by default
            ((ImageButton)prediction.findViewById(R.id.ButtonPrev)).setVisibility(View.GONE);
            ((ImageButton)prediction.findViewById(R.id.ButtonNext)).setVisibility(View.GONE);

			if(matches != null)
			{
				//check if we start with the first game day of an event
				//or if we end with the last
				prevGroupId = SessionManager.schedule.get(index).previousId;
				nextGroupId = SessionManager.schedule.get(index).nextId;
			
				if(prevGroupId > 0)
				{
                    ImageButton b = prediction.findViewById(R.id.ButtonPrev);
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(this);
                }

				if(nextGroupId > 0)
				{
                    ImageButton b = prediction.findViewById(R.id.ButtonNext);
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(this);
                }

				// Rows alternate light and dark in match order.
				int counter = 0;
				for(de.pelnevan.comunio2018.data.Match m: matches)
				{
					ViewGroup match = m.inflateView(activity, false);
			
					View backgroundFrame;
					//get id of background frame
					if(counter % 2 == 0)
					{
						backgroundFrame = match.findViewById(R.id.ColorSwitch);
						backgroundFrame.setBackgroundResource(R.drawable.tablelight);
					}
					else{
						backgroundFrame = match.findViewById(R.id.ColorSwitch);
						backgroundFrame.setBackgroundResource(R.drawable.tabledark);
					}
		
					counter++;
					wrapperLayout.addView(match);
				}	
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
			// The wrapper gets thirdTabContentId so showGameday can find it through the activity.
			View view = inflater.inflate(R.layout.defaultview, container, false);
			view.findViewById(R.id.ScrollContentWrapper).setId(ActivityLineup.thirdTabContentId);
			return view;
		}

		@Override
		public void onClick(View v)
		{
			final ActivityLineup activity = (ActivityLineup)getActivity();

			// A schedule entry qualifies by group id or by having the next number, and only
			// complete entries are shown without loading. For example, while day 12 is shown, a
			// complete entry numbered 13 is shown from the cache.
			if(v.getId() == R.id.ButtonNext)
			{
				for(int i = 0; i < SessionManager.schedule.size(); i++)
				{
					if((nextGroupId == SessionManager.schedule.get(i).eventId) || (currentGameday + 1 == SessionManager.schedule.get(i).number))
					{
						if(SessionManager.schedule.get(i).complete){
							showGameday(i);
							//do some logging
							FileLogger.log("comactivitylineup", "found id, not downloading");
							return;
						}
					}
				}
				
				// No complete entry matched, so the day is loaded by group id.
				new LoadNextGamesTask(activity, this, nextGroupId).execute();
			}
			if(v.getId() == R.id.ButtonPrev)
			{
				for(int i = 0; i < SessionManager.schedule.size(); i++)
				{
					if((prevGroupId == SessionManager.schedule.get(i).eventId) || (currentGameday - 1 == SessionManager.schedule.get(i).number))
					{
						if(SessionManager.schedule.get(i).complete){
							showGameday(i);
							//do some logging
							FileLogger.log("comactivitylineup", "found id, not downloading");
							return;
						}
					}
				}
				
				new LoadNextGamesTask(activity, this, prevGroupId).execute();
			}
		}

		@Override
		public void onResume() {
        	super.onResume();
			// Always starts from the default day when the tab resumes.
			showGameday(-1);
		}
	}
	
	
	/**
	 * RefreshLineupTask calls this from doInBackground. It returns false only when the refresh
	 * ended logged out; otherwise it returns true, including when no reload was needed.
	 */
	@Override
	protected boolean loadDataInBackground() {
		// Community settings are loaded only for next-season rule 9.
		if(SessionManager.currentUser != null && SessionManager.currentUser.nextSeasonRule == 9)
			ServerApi.loadCommunitySettings();

		// The player pool reloads when it is missing or a reload was requested (request code 5),
		// and each such load takes a deep copy for revertChanges.
		if(SessionManager.playerPool == null || poolReloadNeeded)
		{
			ServerApi.refreshLineup();
			poolReloadNeeded = false;

			if(!ServerApi.loggedIn)
				return false;

			backupLineup();

			//preload next games
			Matchday nextGames = ServerApi.loadCurrentGames();

			// The preloaded day goes into the shared schedule, so NextGamesFragment can show it
			// without a request.
			if(nextGames != null)
				SessionManager.schedule.insertEntry(nextGames);
		}

		return true;
	}
	
	
    /**
     * Reloads data in the background on later resumes, then redraws the player list.
     */
    private static class RefreshLineupTask extends BaseAsyncTask<Void, Void, Void>{

        public RefreshLineupTask(ActivityBase activity)
        {
            super(activity);
        }

        protected Void reloadInBackground(Void... data)
        {
            final ActivityLineup activity = (ActivityLineup)getActivity();

            if(activity != null)
                activity.loadDataInBackground();

            return null;
        }

        @Override
        protected void dismissDialog(final Void data) {
            super.dismissDialog(data);

            final ActivityLineup activity = (ActivityLineup)getActivity();

            if(activity == null) return;

            // Null until prepareTabs has run.
            if(activity.playersFragment != null)
                activity.playersFragment.refreshLayout();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return reloadInBackground(params);
        }
        @Override
        protected void onPostExecute(final Void result) {
            dismissDialog(result);
        }
    }

    /**
     * Static deep copy of the pool plus the four counts (striker, midfield, defence, goal) that
     * revertChanges restores; null until the first backup.
     */
    private static ArrayList<Player> lineupBackup;
    private static int[] formationBackup;

	/** Takes the deep copy of the pool and the formation counts that revertChanges restores. */
	private static void backupLineup()
	{
		//init backup list for reverting changes
		lineupBackup = new ArrayList<>();
		// The counts are stored in the same order revertChanges reads them.
		formationBackup = new int[]{SessionManager.strikerCount, SessionManager.midfieldCount, SessionManager.defenderCount, SessionManager.goalkeeperCount};

		if(SessionManager.playerPool != null)
		{
			try{
				for(int i = 0; i < SessionManager.playerPool.size();i++)
					lineupBackup.add((Player) SessionManager.playerPool.get(i).clone());
			}
			catch(CloneNotSupportedException e){
				//.. should not happen at all
			}
		}
	}
	/**
	 * Set from the pool when the class loads and pointed at the current pool again by
	 * buildLineupView.
	 */
	private static ArrayList<Player> lineupPlayers = SessionManager.playerPool;
	/**
	 * Unsaved-change flag shared by all instances. Slot and formation changes set it; a successful
	 * save, or the warning dialog being shown, clears it.
	 */
	private static boolean lineupChanged = false;

	/**
	 * The seven pitch row layouts, indexed as set in buildLineupView; the "lid" extras index into
	 * this list.
	 */
	private final static ArrayList <LinearLayout> slotLayouts = new ArrayList<>();
	
	/**
	 * Sends the disappear event only if the pitch was marked visible, then clears the mark.
	 */
	private void reportPlayfieldHidden()
    {
        if(playfieldVisible)
        {
            playfieldVisible = false;
            tracker.trackEventItem(AnalyticsEvent.ViewDisappeared, "LineupPlayfield");
        }
    }

	/**
	 * Tab 1 is the pitch, given the order in prepareTabs.
	 */
	@Override
	protected void onTabSelected(int position) {
		FileLogger.log("comactivitylineup", "ontab select " + position);

        //intercept lineup fragment here
        if(position == 1)
        {
            playfieldVisible = true;
            tracker.trackEventItem(AnalyticsEvent.ViewAppeared, "LineupPlayfield");
        }
        else{
            reportPlayfieldHidden();
        }
	}

	/**
	 * Tab order is 0 list, 1 pitch, 2 next games.
	 */
	@Override
	public boolean prepareTabs() {
		playersFragment = new PlayersFragment();
		addTab(R.string.ViewPlayers, playersFragment);

		lineupFragment = new LineupFragment();
		addTab(R.string.ViewLineup, lineupFragment);
		
		addTab(R.string.ViewNextGames, new NextGamesFragment());
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker.resumeTracking();
        tracker.trackEventItem(AnalyticsEvent.ViewAppeared, "Lineup");

		// Both static season calendars are cleared and set again on each creation.
		seasonStartCal.clear();
		seasonStartCal.set(2017, Calendar.MAY, 0);
		seasonEndCal.clear();
		seasonEndCal.set(2017, Calendar.JUNE, 0);
	}

	/**
	 * The first back press with unsaved changes shows the warning and consumes the key; clearing
	 * the flag lets the next press leave.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && lineupChanged){
			MessageDialogFragment.showDialogById(this, R.attr.dialogLineupNotSaved);
			lineupChanged = false;
    		return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();

        // The sort mode is set before any list refresh on this screen.
        Player.sortMode = 1;

		// On the first resume the base class loads the data. Later resumes refresh in the
		// background, which clears the reload flag once it has reloaded.
		if(dataLoaded)
		{
			new RefreshLineupTask(this).execute();
			FileLogger.log("comactivitylineup", "resume1");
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
        // Closes the pitch's visible period before tracking pauses.
        reportPlayfieldHidden();

        tracker.pauseTracking();

        super.onStop();
    }

	/**
	 * Receives results from the slot choosers (codes 0 to 3, the group index), the formation
	 * chooser (4) and the offer screen (5). For slots, the extras give the new id, the old id, the
	 * slot index and the layout index; a negative layout index marks a bench slot.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		View targetLayout; 
		
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case 1:
				case 2:
				case 3:
				case 0:
					int id = data.getIntExtra("id", 0);
					int oldId = data.getIntExtra("oldid", 0);
					int batchId = data.getIntExtra("bid", 0);
					int layoutId = data.getIntExtra("lid", 0);

					// A pitch slot is found by its slot index inside its row layout.
					if(layoutId >= 0)
					{
						targetLayout = slotLayouts.get(layoutId).findViewById(batchId);
						FileLogger.log("comactivitylineup", "numbers: " + id + " " + oldId + " " + batchId + " " + layoutId);
						if(targetLayout == null)
							break;

						lineupChanged = true;
						FileLogger.log("comactivitylineup", "CHANGED");

						// There are three cases: a different player replaces the old one, the same
						// id as the old one clears the slot, or an empty slot gets a player. For
						// example, old 17 and new 17 clears the slot, and old 0 and new 23 fills
						// it.
						if(oldId != 0 && oldId != id)
						{
                            Player oldPlayer = SessionManager.findPlayerById(oldId);
                            Player newPlayer = SessionManager.findPlayerById(id);
                            oldPlayer.inLineup = false;
                            newPlayer.inLineup = true;
							newPlayer.bindView(this, targetLayout);
							
							((SlotClickListener)targetLayout.getTag()).setCurrentPlayerId(id);
						}
						else if(oldId != 0){
							Player oldPlayer = SessionManager.findPlayerById(oldId);
                            oldPlayer.inLineup = false;
							Player.resetPlayerViews(this, targetLayout);
	
							((SlotClickListener)targetLayout.getTag()).setCurrentPlayerId(0);
						}
						else if(oldId != id){
							Player newPlayer = SessionManager.findPlayerById(id);
                            newPlayer.inLineup = true;                            
                            newPlayer.bindView(this, targetLayout);
							
							((SlotClickListener)targetLayout.getTag()).setCurrentPlayerId(id);
						}

						// The position lists are rebuilt from inLineup, so a save that follows
						// uses the new assignment.
						lineupFragment.sortPlayersByPosition();
					}
					else{
						FileLogger.log("comactivitylineup", "numbers: " + id + " " + oldId + " " + batchId + " " + layoutId);

					//substitutes
					targetLayout = findViewById(R.id.substitutelayout).findViewById(100 + batchId);

						// On the bench, choosing the slot's current player again empties it; an
						// old and new id of 0 leaves everything untouched.
						if(id == oldId)
						{
							if(oldId == 0)
								break;

							SessionManager.findPlayerById(oldId).isSubstitute = false;
							Player.resetPlayerViews(this, targetLayout);
							((SlotClickListener)targetLayout.getTag()).setCurrentPlayerId(0);
						}
						else
						{
							if(oldId != 0)
							{
								SessionManager.findPlayerById(oldId).isSubstitute = false;
							}

							Player newPlayer = SessionManager.findPlayerById(id);
							newPlayer.isSubstitute = true;
							newPlayer.bindView(this, targetLayout);
							((SlotClickListener)targetLayout.getTag()).setCurrentPlayerId(id);
						}

						lineupChanged = true;
					}
		
					// The list tab shows lineup and bench colours, so it is redrawn after any slot
					// change.
					playersFragment.refreshLayout();
					break;
				case 4:
		
					// The formation string picked in the chooser, passed on unchanged.
					String choice = data.getStringExtra("choice");
					lineupFragment.applyLineupSystem(choice);

					break;
				case 5:
					// The pool reloads in the RefreshLineupTask that onResume starts.
					poolReloadNeeded = true;
					onResume();
					break;
    			default:
    				super.onActivityResult(requestCode, resultCode, data);
    				break;
			}
		}
	}

	/**
	 * Entry point from outside the fragment; does nothing until prepareTabs has created the pitch
	 * fragment.
	 */
	public void saveLineup(){

		if(lineupFragment != null)
			lineupFragment.saveLineup();
	}
	
	public void revertLineup()
	{
		if(lineupFragment != null)
			lineupFragment.revertChanges();
	}

	/**
	 * Clearing the pool forces loadDataInBackground to fetch it.
	 */
	@Override
	public void onPreLoad(){
		SessionManager.playerPool = null;
		SessionManager.transferPlayers = null;
	}

	/**
	 * Redraws the list once data is loaded; the pitch draws itself in its own onResume.
	 */
	@Override
	public boolean onDataLoaded(){
		if(playersFragment != null)
			playersFragment.refreshLayout();
			
		return true;
	}

    /**
     * Gives the same one-time warning as the back key: it returns false and clears the flag, so
     * the next call returns true.
     */
    @Override
    public boolean isReady() {
        if(lineupChanged){
            MessageDialogFragment.showDialogById(this, R.attr.dialogLineupNotSaved);
            lineupChanged = false;
            return false;
        }
        return true;
    }

	/**
	 * Listener for one pitch or bench slot. It opens the player chooser with the group as the
	 * request code, so the result arrives as case 0 to 3 with this slot's own extras.
	 */
	private class SlotClickListener implements OnClickListener	
	{
		public final int position;
		public final int slotIndex;
		public final int layoutIndex;
		private Intent slotIntent;
		
		public int currentPlayerId;
		
		public SlotClickListener (int pos, int index, int lid, int id)
		{
			position = pos;
			slotIndex = index;
			layoutIndex = lid;
			currentPlayerId = id;
			
			buildIntent();
		}
		
		/**
		 * The intent carries the current player id, so it is rebuilt whenever that id changes.
		 */
		private void buildIntent(){
			slotIntent = new Intent(ActivityLineup.this, ActivityChooseLineupItem.class);
			slotIntent.putExtra("pos", position);
			slotIntent.putExtra("curid", currentPlayerId);
			slotIntent.putExtra("bid", slotIndex);
			slotIntent.putExtra("lid", layoutIndex);
		}
		
		public void setCurrentPlayerId(int id){
			currentPlayerId = id;
			
			buildIntent();
		}

		@Override
		public void onClick(View v) {
			startActivityForResult(slotIntent, position);
		}
	}
	
	/**
	 * Formation chooser: "choices" is 1 for sportType 2, whose systems have four parts, and 0
	 * otherwise; the result comes back as request code 4.
	 */
	private class ChooserClickListener implements OnClickListener
	{
		private final Intent chooserIntent = new Intent(ActivityLineup.this, ActivityChooseFromList.class);

		public ChooserClickListener(){

			chooserIntent.putExtra("choices", ((SessionManager.sportType == 2) ? 1 : 0)  );
		}
		
		@Override
		public void onClick(View v) {
			startActivityForResult(chooserIntent, 4);
		}
	}
}
