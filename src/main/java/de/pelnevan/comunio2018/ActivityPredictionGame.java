/*
 * Shows one matchday's matches with a tip field for each and lets the user key in a home digit and
 * then a guest digit, sending each finished tip to the server. loadDataInBackground fills the
 * shared SessionManager.schedule only when it is empty. onDataLoaded then picks getFrontCount(),
 * and showPredictions/showGameDay rebuild the scroll content below the banner. The previous/next
 * buttons either show a matchday already marked complete in the schedule or start
 * PredictionLoader, which fetches it, inserts it and redraws. onClick highlights a tip field and
 * opens the keyboard; TipKeyListener reads digits from that field and moves on to the match's
 * nextTipCardId.
 */
package de.pelnevan.comunio2018;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import de.pelnevan.comunio2018.activity.BaseActivity;
import de.pelnevan.comunio2018.activity.BaseAsyncTask;
import de.pelnevan.comunio2018.content.ScheduleList;
import de.pelnevan.comunio2018.data.Match;
import de.pelnevan.comunio2018.data.Matchday;
import de.daltalix.core.AnalyticsEvent;

/**
 * Screen for entering score tips per match of one matchday, paging between matchdays held in
 * SessionManager.schedule.
 */
public class ActivityPredictionGame extends BaseActivity implements android.view.View.OnClickListener
{
	private final String tag = "ActivityPredictionGame";
	
	/**
	 * Index into schedule of the matchday on screen; -1 means none chosen yet, so
	 * showPredictions falls back to getFrontCount().
	 */
	private int selectedIndex = -1;
	
	/**
	 * View ids of the tip fields on screen, in match order. onClick uses each id's list index
	 * parity to restore the same light/dark yellow striping that showGameDay gave the field.
	 */
	private final ArrayList<Integer> tableRowIds = new ArrayList<Integer>();
	
	/**
	 * Fetched on first need by either onClick or TipKeyListener and reused afterwards.
	 */
	private InputMethodManager inputMethodManager = null;
	
	/**
	 * Despite its name, gameIndex receives a matchday id from PageClickListener, not a position in
	 * the schedule.
	 */
	private static class PredictionLoader extends BaseAsyncTask<Void, Void, Void>
	{
		int gameIndex = 0;
		Matchday loadedGame = null;
		
		PredictionLoader(ActivityPredictionGame inActivity, int gameIndex)
		{
			super(inActivity);
			this.gameIndex = gameIndex;
		}
		
		/**
		 * Loads the matchday, then its match grades into that same object; loadedGame is read
		 * later by dismissDialog on the UI thread.
		 */
		protected Void loadInBackground(Void... params)
		{
			loadedGame = ServerApi.loadGamesByEvent(gameIndex);
			ServerApi.loadMatchGrades(loadedGame);
			return null;
		}
		
		@Override
		protected void dismissDialog(Void unused)
		{
			super.dismissDialog(unused);
			ActivityPredictionGame host = (ActivityPredictionGame)getActivity();
			// A null result redraws nothing, so the matchday already on screen stays. Marking the
			// entry complete lets later page clicks show it from the schedule without fetching it
			// again; insertEntry's returned position is what gets shown.
			if (loadedGame != null)
			{
				loadedGame.complete = true;
				int newIndex = SessionManager.schedule.insertEntry(loadedGame);
				host.showGameDay(newIndex);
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
	
	/**
	 * Two-stage state per tip field: stage 0 takes the home digit, stage 1 takes the guest digit,
	 * sends the tip and goes back to stage 0. Example: keys 2 then 1 give homeTip 2 and guestTip
	 * 1, with "2" and "1" shown in the row.
	 */
	private class TipKeyListener implements View.OnKeyListener
	{
		ViewGroup row = null;
		int stage = 0;
		int homeTip = 0;
		int guestTip = 0;
		
		final Match match;
		
		TipKeyListener(ViewGroup row, Match match)
		{
			this.row = row;
			this.match = match;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 gives 7; any other key
				// falls outside 0..9 and is passed on by returning false.
				int number = event.getKeyCode() - KeyEvent.KEYCODE_0;
				boolean inRange = number >= 0 && number <= 9;
				if(!inRange)
				{
					return false;
				}
				if(stage == 0)
				{
					homeTip = number;
					stage = 1;
					TextView view = (TextView)row.findViewById(R.id.tiphome);
					view.setText("" + number);
				}
				else if(stage == 1)
				{
					guestTip = number;
					stage = 0;
					TextView view = (TextView)row.findViewById(R.id.tipguest);
					view.setText("" + number);
					// Yellow replaces the tablesubstitute highlight that onClick set, marking the
					// tip as entered.
					row.setBackgroundResource(R.drawable.tabledarkyellow);
					UserActionTask task = new UserActionTask(ActivityPredictionGame.this, 15, match.matchId, homeTip, guestTip);
					
					// The Match keeps the new tip as soon as it is typed, without waiting for the
					// request to finish.
					match.homeTip = homeTip;
					match.guestTip = guestTip;
					
					task.setFinishOnDone(false);
					task.execute(new Void[0]);
					
					// A nonzero nextTipCardId moves on as if the next field had been tapped; 0
					// means there is no following field, so the keyboard is closed instead.
					if(match.nextTipCardId != 0)
					{
						onClick(findViewById(match.nextTipCardId));
					}
					else
					{
						if(inputMethodManager == null)
						{
							inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						}
						inputMethodManager.hideSoftInputFromWindow(row.getWindowToken(), 0);
					}
				}
				return true;
			}
			return false;
		};
	}
	
	/**
	 * Whenever the schedule has entries, this resets the view to getFrontCount(), replacing any
	 * matchday the user had paged to.
	 */
	@Override
	public boolean onDataLoaded()
	{
		if (SessionManager.schedule.size() > 0)
		{
			selectedIndex = SessionManager.schedule.getFrontCount();
		}
		return showPredictions();
	}
	
	@Override
	public void onPreLoad()
	{
		SessionManager.schedule = new ScheduleList();
	}
	
	/**
	 * Always returns true; with an empty schedule only the banner and a "No Games available" label
	 * remain.
	 */
	public boolean showPredictions()
	{
		if (SessionManager.schedule.size() > 0)
		{
			if (selectedIndex == -1)
			{
				selectedIndex = SessionManager.schedule.getFrontCount();
			}
			showGameDay(selectedIndex);
		}
  	    else
  	    {
  	    	LinearLayout outer = (LinearLayout) findViewById(R.id.ScrollContentWrapper);
  	    	// the banner stays first and an earlier label goes
  	    	clearBelowBanner(outer);
  	    	
  	    	TextView label = new TextView(this);
  	    	label.setText("No Games available");
  	    	outer.addView(label);
  	    }
		return true;
	}

	@Override
	public boolean loadDataInBackground()
	{
		if(SessionManager.schedule.isEmpty())
		{
			Matchday game = ServerApi.loadCurrentGames();
			if (!ServerApi.loggedIn)
			{
				// loggedIn is read after loadCurrentGames, so it reflects that request; a null
				// game while logged in is not treated as a failure.
				return false;
			}
			if(game != null)
			{
				game.complete = true;
				SessionManager.schedule.insertEntry(game);
			}
			// The tips, and the pending state that shows the tip cards, come from the
			// prediction schedule, which is merged into the games loaded above.
			ServerApi.loadPredictionGame(0, 1);
		}
		return true;
	}
	
	/**
	 * On an empty wrapper the banner ads are added; otherwise child 0 stays and the rest go.
	 * Example: 5 children lead to removeViews(1, 4).
	 */
	private void clearBelowBanner(LinearLayout outer)
	{
		if(outer.getChildCount() == 0)
		{
			addBannerAds(outer);
		}
		else
		{
			outer.removeViews(1, outer.getChildCount()-1);
		}
	}

	/**
	 * selectedIndex is stored even when index is out of range; the header then reads "schedule not
	 * available", and no rows or bottom banner are added.
	 */
	private void showGameDay(int index)
	{
		selectedIndex = index;
		
		Matchday gameEvent = null;
		
		LinearLayout outer = (LinearLayout) findViewById(R.id.ScrollContentWrapper);
		
		clearBelowBanner(outer);
		
		ViewGroup header = (ViewGroup) View.inflate(this, R.layout.predictionheader, null);
		
		if(index >= 0 && index < SessionManager.schedule.size())
		{
			gameEvent = SessionManager.schedule.get(index);
		}
		
		if(gameEvent == null)
		{
			TextView statusText = (TextView) header.findViewById(R.id.TextEvent);
			statusText.setText("schedule not available");
		
			TextView subText = (TextView) header.findViewById(R.id.TextEvent2);
			subText.setText("");
		}
		else
		{
			TextView eventText = (TextView) header.findViewById(R.id.TextEvent);
			eventText.setText(gameEvent.number + ". " + getResources().getString(R.string.Gameday));
			
			TextView subText = (TextView) header.findViewById(R.id.TextEvent2);
			subText.setText(gameEvent.dateIso);
		}
  	    
        outer.addView(header);
        if(gameEvent == null)
        {
        	return;
        }
        
        gameEvent.linkMatches();
        
		ImageButton previousGame = (ImageButton) header.findViewById(R.id.ButtonPrev);
		// Keeps a matchday id and looks up its position only at click time, because insertEntry
		// can shift positions. An id that is missing (negative index) or an entry that is not
		// complete is fetched by PredictionLoader.
		class PageClickListener implements View.OnClickListener
		{
			private int page = 0;
			
			PageClickListener(int targetPage)
			{
				page = targetPage;
			}

			@Override
			public void onClick(View v)
			{
				int pageIndex = SessionManager.schedule.indexOfId(page);
				if (pageIndex >= 0 && SessionManager.schedule.get(pageIndex).complete)
				{
					showGameDay(pageIndex);
				}
				else
				{
					(new PredictionLoader(ActivityPredictionGame.this, page)).execute(new Void[0]);
				}
			}
		}
		// previousId and nextId hold the ids of the previous and next matchday; 0 means there is none
		// and the button is hidden.
		if(gameEvent.previousId == 0)
  	    {
			previousGame.setVisibility(View.GONE);
  	    }
  	    else
  	    {
  	    	previousGame.setOnClickListener(new PageClickListener(gameEvent.previousId));
  	    }
  	    
  	    ImageButton nextGame = (ImageButton) header.findViewById(R.id.ButtonNext);
  	    if(gameEvent.nextId == 0)
  	    {
  	    	nextGame.setVisibility(View.GONE); 	    	
  	    }
  	    else
  	    {
  	    	nextGame.setOnClickListener(new PageClickListener(gameEvent.nextId));
  	    }
  	    
  	    // Rebuilt on every redraw, so onClick only touches the fields of the matchday now shown.
  	    tableRowIds.clear();
  	    
	    int i = 0;
  	    for(Match match : gameEvent.matches)
  	    {
  	    	tableRowIds.add(match.tipCardId);
  	    	// Even rows are light and odd rows are dark; the yellow variant marks an open tip
  	    	// field. Example: the third match (i = 2) gets tablelight and tablelightyellow.
  	    	int altColor = R.drawable.tabledark;
  	    	int normalColor = R.drawable.tabledarkyellow;
  	    	if(i % 2 == 0)
  	    	{
  	    		altColor = R.drawable.tablelight;
  	    		normalColor = R.drawable.tablelightyellow;
  	    	}
  	    	i += 1;
  	    	ViewGroup row = match.inflateView(this, true);
  	    	row.findViewById(R.id.ColorSwitch).setBackgroundResource(altColor);
  	    	outer.addView(row);
  	    	ViewGroup tipField = (ViewGroup) row.findViewById(match.tipCardId);
  	    	// Tip fields are hidden unless the matchday is pending. Kicked-off matches get no
  	    	// click or key listener, so no tip can be entered for them.
  	    	if(gameEvent.pending == false)
  	    	{
  	    		tipField.setVisibility(View.GONE);
  	    	}
  	    	if(match.kickedOff)
  	    	{
  	    		tipField.setBackgroundResource(altColor);
  	    		continue;
  	    	}
  	    	tipField.setBackgroundResource(normalColor);
  	    	tipField.setTag(match);
  	    	tipField.setOnClickListener(this);
  	    	tipField.setOnKeyListener(new TipKeyListener(tipField, match));
  	    	tipField.clearFocus();
  	    	
  	    }
  	    addBottomBanner(outer);
	}

	/**
	 * Serves both taps on tip fields and the advance step from TipKeyListener. It resets every
	 * field to its yellow stripe, then focuses, highlights and opens the keyboard on v only.
	 */
	@Override
	public void onClick(View v)
	{
		FileLogger.log("YAY");
		for (int i = 0; i < tableRowIds.size(); ++i)
		{
			View widget = findViewById(tableRowIds.get(i));
			widget.setBackgroundResource(i % 2 == 0 ? R.drawable.tablelightyellow : R.drawable.tabledarkyellow);
			widget.clearFocus();
		}
		v.requestFocus();
		if(inputMethodManager == null)
        {
        	inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		v.setBackgroundResource(R.drawable.tablesubstitute);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		tracker.resumeTracking();
		// Tracking resumes here and in onRestart and pauses in onStop, so each visible span is
		// paired.
		tracker.trackEventItem(AnalyticsEvent.ViewAppeared, "PredictionGame");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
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
