/*
 * Shows a three-tab leaderboard of total standings, live scores and prediction standings. Each tab
 * is a LeaderboardFragment subclass that differs only in its "viewtype" argument (0, 1 or 2). The
 * activity's background load refills the SessionManager board lists, and onDataLoaded then points
 * the total and live fragments at the new lists and redraws them. The prediction tab loads only
 * when it is first selected: LoadPredictionTask shows a progress dialog, loads prediction data,
 * rebinds the fragment to SessionManager.predictionStandings and marks it loaded. populateList
 * rebuilds a tab's rows from its items, and the total tab sorts them by the state of its two
 * toggle buttons.
 */
package de.pelnevan.comunio2018;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.pelnevan.comunio2018.activity.ActivityBase;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.activity.TabActivityBase;
import de.pelnevan.comunio2018.activity.TextViewFactory;
import de.daltalix.core.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Comparator;

public class ActivityLeaderboard extends TabActivityBase {
	/**
	 * Kept so onTabSelected can read its loaded flag; it is assigned in prepareTabs, so
	 * prepareTabs must run before any tab is selected.
	 */
	private PredictionBoard predictionBoard = null;
	
	@Override
	protected void onTabSelected(int tab) {
		// Index 2 is the third tab added in prepareTabs, the prediction board. loaded turns true
		// only at the end of the task's dismissDialog, so selecting the tab again before that
		// starts another task.
		if (tab == 2 && !predictionBoard.loaded) { // we load up our prediction scoring data
			(new LeaderboardFragment.LoadPredictionTask(this, predictionBoard)).execute();
		}
	}
	
	@Override
	public boolean prepareTabs() {
		addTab(R.string.Leaderboard, new TotalBoard());
		addTab(R.string.LiveScore, new LiveScoreBoard());
		predictionBoard = new PredictionBoard();
		addTab(R.string.PredictionScore, predictionBoard);
		return true;
	}

	@Override
	public boolean loadDataInBackground() {
		// The result is true only when ServerApi.loggedIn holds after the load.
		ServerApi.loadLeaderboards();
		if (ServerApi.loggedIn) {
			return true;
		}
		return false;
	}

	@Override
	public void onPreLoad() {
		// drop the cached board lists
		SessionManager.leaderboard = null;
		// With these lists null, populateList returns early for any fragment that redraws before
		// onDataLoaded rebinds it.
		SessionManager.liveLeaderboard = null;
		SessionManager.predictionStandings = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tracker.resumeTracking();
		tracker.trackEventItem(AnalyticsEvent.ViewAppeared, "Leaderboard");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// back from the background without a new onCreate
		tracker.resumeTracking();
	}

	@Override
	public void onStop() {
		// Paused before super.onStop; onCreate and onRestart resume it.
		tracker.pauseTracking();
		
		super.onStop();
	}

	@Override
	public boolean onDataLoaded() {
		// rebuild the lists of all tabs
		for (int i = 0; i < tabFragments.size(); i++) {
			// Every tab added in prepareTabs is a LeaderboardFragment subclass, so this cast
			// holds; null entries are skipped.
			LeaderboardFragment fragment = (LeaderboardFragment) tabFragments.get(i);
			if (fragment != null) {
				// a load replaces the session's board lists, so the total and live tabs take the
				// new ones
				if (fragment.viewType == 0) fragment.items = SessionManager.leaderboard;
				// The prediction fragment (viewType 2) keeps its current items here, because only
				// LoadPredictionTask rebinds it.
				if (fragment.viewType == 1) fragment.items = SessionManager.liveLeaderboard;
				fragment.populateList();
			}
		}
		return true;
	}

	/**
	 * The viewtype is stored in the arguments so onCreateView can read it; the TotalBoard uses
	 * viewtype 0.
	 */
	public static class TotalBoard extends LeaderboardFragment {
		public TotalBoard() {
			Bundle args = new Bundle();
			args.putInt("viewtype", 0);
			this.setArguments(args);
		}
	}

	/**
	 * Viewtype 1 selects the live list, the live points column and the purchase row.
	 */
	public static class LiveScoreBoard extends LeaderboardFragment {
		public LiveScoreBoard() {
			Bundle args = new Bundle();
			args.putInt("viewtype", 1);
			this.setArguments(args);
		}
	}

	/**
	 * Viewtype 2 selects the prediction header layout and prediction rows, which get no click
	 * listener.
	 */
	public static class PredictionBoard extends LeaderboardFragment {
		/**
		 * Set by LoadPredictionTask.dismissDialog after a successful redraw; onTabSelected starts
		 * no load while it is true.
		 */
		public boolean loaded = false;
		
		public PredictionBoard() {
			Bundle args = new Bundle();
			args.putInt("viewtype", 2);
			this.setArguments(args);
		}
	}

	
	
	/*
	 * Leaderboard
	 */

	public static class LeaderboardFragment extends Fragment implements View.OnClickListener {
		public int expandedPosition = -1;
		public int expandedUserId = -1;
		View root;
		LinearLayout listWrapper;
		int viewType = 0;
		ProgressDialog progressDialog;
		/**
		 * Holds the SessionManager list itself, so sorting in populateList reorders the session's
		 * list.
		 */
		public ArrayList<ManagerItem> items = null;
		/**
		 * String resource for the board header; 0 until onCreateView picks one for the view type.
		 */
		public int headerTextRes = 0;
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Cleared so a new view never draws with the lists or views of a previous one before
			// the switch below rebinds them.
			items = null;
			headerTextRes = 0;
			listWrapper = null;
			root = null;
			
			// getArguments() is non-null here because each subclass constructor sets the
			// arguments.
			viewType = getArguments().getInt("viewtype");
			if (viewType == 2) {
				root = inflater.inflate(R.layout.predboardheader, container, false);
			} else {
				// enable leaderboard switch buttons
				root = inflater.inflate(R.layout.boardheader, container, false);
				ToggleButton button = (ToggleButton)root.findViewById(R.id.leaderboard_select_total);
				button.setOnClickListener(this);
				// Total is the default: with this button checked and the last-day button
				// unchecked, populateList sorts by total points.
				button.setChecked(true);
				button = (ToggleButton)root.findViewById(R.id.leaderboard_select_lastday);
				button.setOnClickListener(this);
			}
			
			// get the listWrapper now, so it can be used from now on
			listWrapper = (LinearLayout)root.findViewById(R.id.ScrollContentWrapper);
			
			// load data
			switch (viewType)
			{
			// Total and live tabs share SessionManager lists the activity reloads; tab 2 starts
			// with whatever predictionStandings hold and is refilled by LoadPredictionTask.
			case 0:
				items = SessionManager.leaderboard;
				headerTextRes = R.string.Leaderboard;
				ActivityBase a = (ActivityBase)getActivity(); 
				// Text3 must exist in listWrapper for tabs 0 and 2; the live tab leaves it as the
				// layout defines.
				listWrapper.findViewById(R.id.Text3).setVisibility(View.VISIBLE);
				a.addBannerAds(listWrapper);
				
				break;
			case 1:
				items = SessionManager.liveLeaderboard;
				headerTextRes = R.string.LiveScore;
				break;
			case 2:
				items = SessionManager.predictionStandings;
				headerTextRes = R.string.PredictionScore;
				listWrapper.findViewById(R.id.Text3).setVisibility(View.GONE);				
				break;
			}
			
			// Does nothing while items is null, for example after onPreLoad cleared the lists;
			// onDataLoaded redraws the tab later.
			populateList();
			
			return root;
		}
		
		void populateList() {
			// Both checks let onDataLoaded call this on a fragment whose view or list does not
			// exist yet.
			if (items == null)
				return;
			
			if (listWrapper == null)
				return;

			TextView boardHeaderText = (TextView)listWrapper.findViewById(R.id.TextHeader);
			boardHeaderText.setText(headerTextRes);

			// delOffset counts views in linear that come before the first row: 2 kept header
			// children plus 1 for the purchase row. posOffset stays 0. With no Leaderboard_items
			// container and the purchase row shown, the row for pos 0 sits at child index 3.
			int delOffset = 0;
			int posOffset = 0;
			LinearLayout linear = (LinearLayout) listWrapper.findViewById(R.id.Leaderboard_items);
			if (linear != null) {
				linear.removeAllViews();
			} else {
				// keep the first two children, the rows follow them
				linear = listWrapper;
				delOffset = 2;
				// Trims children from the end until only the first two remain.
				while (linear.getChildCount() > 2) {
					linear.removeViewAt(linear.getChildCount() - 1);
				}
			}

			// Sort our feed items
			ToggleButton button = (ToggleButton) root.findViewById(R.id.leaderboard_select_lastday);
			// Only the total tab sorts, and it sorts the shared list in place, so other readers of
			// SessionManager.leaderboard see the new order.
			if (viewType == 0) {
				if (button.isChecked()) {
					// Show points won since last matchday
					java.util.Collections.sort(items, new Comparator<ManagerItem>() {
						// Descending by pointsDelta, so deltas 5 and 12 order as 12, 5; ties
						// return 0, and Collections.sort is stable, so tied managers keep their
						// previous order.
						public int comparePointsDelta(ManagerItem y1, ManagerItem y2) {
							if (y1.pointsDelta < y2.pointsDelta)
								return 1;
							else if (y1.pointsDelta > y2.pointsDelta)
								return -1;

							return 0;
						}

						@Override
						public int compare(ManagerItem a1, ManagerItem a2) {
							return comparePointsDelta(a1, a2);
						}
					});
				} else {
					// Show total points
					java.util.Collections.sort(items, new Comparator<ManagerItem>() {
						// Descending by points, then by teamValue for equal points: two managers
						// on 80 points with team values 10 and 15 order as 15 first.
						public int compareTotal(ManagerItem y1, ManagerItem y2) {
							if (y1.points < y2.points)
								return 1;
							else if (y1.points > y2.points)
								return -1;
							if (y1.teamValue < y2.teamValue)
								return 1;
							else if (y1.teamValue > y2.teamValue)
								return -1;

							return 0;
						}
						@Override
						public int compare(ManagerItem a1, ManagerItem a2) {
							return compareTotal(a1, a2);
						}
					});
				}
			} else {
				// The other tabs empty the container of the switch buttons when the layout has
				// one.
				if (root.findViewById(R.id.leaderboard_select) != null)
					((ViewGroup)root.findViewById(R.id.leaderboard_select)).removeAllViews();
			}

			int listCount = items.size();
			FragmentActivity activity = getActivity();
			
			// offer purchase
			if (!SessionManager.hasFallbackAccess() && viewType == 1) {
				LinearLayout buyLayout = new LinearLayout(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				float dp = 7;
				// Converts 7dp to pixels at the screen density, so a density of 2.0 gives 14 px.
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
				params.setMargins(px, 0, px, 0);
				buyLayout.setLayoutParams(params);
				buyLayout.setBackgroundResource(R.drawable.tabledark);
				TextView buyText = TextViewFactory.createTextView(activity, 14, R.string.buyButtonLastPoints, 0);
				buyLayout.addView(buyText);
				Button buyButton = new Button(activity);
				buyButton.setText(R.string.buy);
				buyButton.setOnClickListener(new BuyLicenseClickListener(activity));
				buyLayout.addView(buyButton);
				linear.addView(buyLayout);
				// The purchase row comes before the first manager row, so every row's child index
				// moves up by one.
				delOffset += 1;
			}

			// go through all our elements
			for (int pos = 0; pos < listCount; pos++) {
				ManagerItem item = items.get(pos);
				View view;
				if (viewType == 2) {
					// When the view is null the row is skipped, but pos still advances, so rank
					// numbers and stripes still count that item.
					view = item.inflatePredictionItem(activity);
				} else {
					view = item.inflateBoardItem(activity);
				}

				if (view != null) {
					View box = view.findViewById(R.id.ColorSwitch);
					TextView number = (TextView) box.findViewById(R.id.BoardPosition);
					// The rank is the position in the list after sorting plus one.
					number.setText((pos + 1) + ".");

					if (viewType == 1) {
						if (SessionManager.hasFallbackAccess()) {
							TextView desc = (TextView) box.findViewById(R.id.PlayerPoints);
							int live = item.points;
							String text;
							try {
								// item.livePoints holds the live points as text; e.g. points 40 and
								// livePoints "-3" show "37 (-3)", "5" shows "45 (+5)".
								int points = Integer.parseInt(item.livePoints);
								live += points;
								text = "" + live;
								if (points >= 0)
									text += " (+" + points + ")";
								else
									text += " (" + points + ")";
							} catch (Exception e) {
								text = live + " -";
							}
							desc.setText(text);
						} else {
							TextView desc = (TextView) box.findViewById(R.id.PlayerPoints);
							desc.setText("?");
						}
					}

					// Stripes alternate by list position, even light and odd dark.
					if (pos % 2 == 0) {
						box.setBackgroundResource(R.drawable.tablelight);
					} else {
						box.setBackgroundResource(R.drawable.tabledark);
					}

					linear.addView(view);
					// The current user's row is repainted yellow after the stripe, which overrides
					// it.
					if (item.userId == SessionManager.currentUser.userId) {
						box.setBackgroundResource(R.drawable.tablelightyellow);
					}

					if (viewType != 2) {
						// LeaderboardRow receives the row's child index in linear and whether this
						// is the live tab.
						LeaderboardRow listener = new LeaderboardRow(this, linear, item, pos + posOffset + delOffset, viewType == 1);
						box.setOnClickListener(listener);
					}
				}
			}

			// Show SofaScore
			if (viewType == 1) {
				if (activity != null) {
					View sofascoreBox = activity.getLayoutInflater().inflate(R.layout.sofascore, null);
					View sofascoreIcon = sofascoreBox.findViewById(R.id.SofascoreImage);
					if (sofascoreIcon != null) {
						sofascoreIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String url = "https://play.google.com/store/apps/details?id=com.sofascore.results&referrer=utm_source%3DComunio%26utm_campaign%3DComunio";
								AnalyticsWrapper.trackWeblink(activity, url);
								
								Intent ie = new Intent(android.content.Intent.ACTION_VIEW);
								FileLogger.log("comleaderboard", "click sofascore");
								ie.setData(Uri.parse(url));
								activity.startActivity(ie);
							}
						});
					}

					linear.addView(sofascoreBox);
				}
			} else {
				ActivityBase a = (ActivityBase) getActivity();
				a.addBottomBanner(linear);
			}
		}
		
		@Override
		public void onClick(View v) {
			// The two toggles act as a radio pair: a tap checks the tapped one and unchecks the
			// other, so tapping the checked one leaves it checked. The list is then redrawn in the
			// matching sort.
			ToggleButton totalButton = (ToggleButton) root.findViewById(R.id.leaderboard_select_total);
			ToggleButton dayButton = (ToggleButton) root.findViewById(R.id.leaderboard_select_lastday);
			if (v.getId() == R.id.leaderboard_select_total) {
				totalButton.setChecked(true);
				dayButton.setChecked(false);
			} else if (v.getId() == R.id.leaderboard_select_lastday) {
				totalButton.setChecked(false);
				dayButton.setChecked(true);
			}

			ViewGroup linearLayout = (ViewGroup) listWrapper.findViewById(R.id.Leaderboard_items);
			linearLayout.removeAllViews();
			populateList();
		}
		
		/**
		 * onPreExecute shows the dialog, doInBackground runs loadInBackground, and onPostExecute
		 * hands over to dismissDialog, which redraws the prediction board.
		 */
		public static class LoadPredictionTask extends BaseAsyncTask<Void, Void, Void> {

			public LoadPredictionTask(ActivityBase activity, PredictionBoard fragment) {
				super(activity, fragment);
			}

			protected Void loadInBackground(Void... params) {
				ServerApi.loadPredictionTeam();
				
				return null;
			}

			@Override
			protected void onPreExecute() {
				LeaderboardFragment b = (LeaderboardFragment) getFragment();
				ActivityBase a = getActivity();
				// Shows no dialog when the activity or fragment is gone.
				if (a == null || b == null) {
					return;
				}
				b.progressDialog = ProgressDialog.show(a, "", a.getResources().getString(R.string.LoadingDialog), true);
			}

			@Override
			protected void dismissDialog(Void result) {
				ActivityBase a = getActivity();
				PredictionBoard b = (PredictionBoard) getFragment();
				// loaded stays false on this return, so the next selection of the tab starts the
				// load again.
				if (a == null || b == null) {
					return;
				}
				
				// Prediction data arrives in SessionManager.predictionStandings, so the fragment rebinds to
				// the new list before redrawing.
				b.items = SessionManager.predictionStandings;
				b.headerTextRes = R.string.PredictionScore;
				b.listWrapper.findViewById(R.id.Text3).setVisibility(View.GONE);
				b.populateList();
				b.progressDialog.dismiss();
				b.progressDialog = null;
				
				// Set only after the redraw, so a failed redraw leaves the tab to load again.
				b.loaded = true;
			}

			@Override
			protected Void doInBackground(Void... params) {
				return loadInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				dismissDialog(result);
			}
			
		}
	}
}
