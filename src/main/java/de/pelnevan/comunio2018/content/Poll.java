/*
 * Holds one news poll: its question, options with vote counts, end date, the user's chosen option
 * and whether voting is hidden. createView builds the poll view with one row per option. It tags
 * each radio button with the news id and option id and sends the button's clicks to the news
 * activity. uncheckOthers then keeps those buttons acting as one group, since each sits in its own
 * inflated row. uncheckOthers needs createView to have run first, because the button list is
 * created there.
 */
package de.pelnevan.comunio2018.content;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import de.pelnevan.comunio2018.ActivityNews;
import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.Player;
import de.pelnevan.comunio2018.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Poll {
    /**
     * Option id of the user's vote; 0 counts as no vote for the submit button text.
     */
    private int selectedOption = 0;
    private boolean hideVotes = false;
    private String endDate = "";
    private String endDateText = "";
    private String question = "";
    
    private long newsId = 0;
    private ArrayList<RadioButton> radioButtons = null;
    private final ArrayList<PollOption> options = new ArrayList<PollOption>();

    public long getNewsId() {
        return newsId;
    }

    public View createView(ActivityNews activityNews)
    {
        radioButtons = new ArrayList<RadioButton>();

    	View view = View.inflate(activityNews, R.layout.poll, null);
    	
    	TextView pollDescription = (TextView)view.findViewById(R.id.PollDescription);
    	pollDescription.setText(question);
    	
    	// The total decides between scaled bars and empty bars, and mostVotes becomes each bar's
    	// maximum.
    	int totalVotes=0, mostVotes=0;
    	for(PollOption option : options) {
    		totalVotes += option.votes;
    		mostVotes = Math.max(option.votes, mostVotes);
    	}
    	
    	TextView pollEnds = (TextView) view.findViewById(R.id.PollEndsDate);
    	if(endDate.length() == 0)
    		pollEnds.setVisibility(View.GONE);
    	else
    		pollEnds.setText(activityNews.getResources().getString(R.string.PollEnds) + " " + endDateText);
    	
    	ViewGroup layout = (ViewGroup)view.findViewById(R.id.PollLayout);
    	for(PollOption option : options)
    	{
    		View item = View.inflate(activityNews, R.layout.pollitem, null);
    		RadioButton rb = (RadioButton)item.findViewById(R.id.PollRadioButton);
    		rb.setTag(R.id.poll_news_id, newsId);
    		rb.setTag(R.id.poll_news_option, option.optionId);
    		rb.setOnClickListener(activityNews);
            radioButtons.add(rb);
    		
    		// hideVotes hides the radio buttons and, below, the button area, while counts and bars
    		// stay visible.
    		if(this.hideVotes)
    			rb.setVisibility(View.GONE);
    		
    		TextView text = (TextView)item.findViewById(R.id.PollOption);
    		String rtext = option.text;
    		// The chosen option is starred, checked and highlighted, then passed to the activity's
    		// click handler as a tap would be.
    		if(selectedOption == option.optionId) {
    			rtext = "* " + rtext;
    			rb.setChecked(true);
    			item.setBackgroundResource(R.drawable.tablelightyellow);

                activityNews.onClick(rb);
    		}
  
    		text.setText(rtext);
    		ProgressBar bar = (ProgressBar)item.findViewById(R.id.PollBar);
    		bar.setMinimumHeight(50);
    		if(totalVotes > 0)
    		{
    			// Bars are scaled to the leading option: with 10, 5 and 0 votes the bars are full,
    			// half and empty.
    			bar.setMax(mostVotes);
    			bar.setProgress(option.votes);
    		}
    		else
    		{
    			// With no votes at all, a maximum of 100 and progress 0 show every bar empty,
    			// instead of a maximum of 0.
    			bar.setMax(100);
    			bar.setProgress(0);
    		}
    		text = (TextView)item.findViewById(R.id.PollNumVotes);
    		text.setText("" + option.votes);
    		
    		layout.addView(item);
    	}
    	
    	if(this.hideVotes)
    		view.findViewById(R.id.PollButtons).setVisibility(View.GONE);

    	Button btn = (Button)view.findViewById(R.id.PollSubmit);
    	btn.setTag(R.id.poll_news_id, newsId);
    	if(selectedOption > 0)
    		btn.setText(activityNews.getResources().getString(R.string.PollVoteChange));
    	btn.setOnClickListener(activityNews);
    	
    	return view;
    }

    public void uncheckOthers(int optionId) {
        for(int i=0; i<radioButtons.size(); ++i)
        {
            // The tag holds the option id stored in createView, so the given option keeps its
            // state and all others are cleared.
            if(optionId == (int)radioButtons.get(i).getTag(R.id.poll_news_option))
                continue;

            radioButtons.get(i).setChecked(false);
        }
    }
    
    public class PollOption {
    	public int votes = 0;
    	public String text = "";
    	public int optionId = 0;
    }

    /**
     * Adds a new option to this poll.
     *
     * @param id    id of the option
     * @param votes number of votes received by now
     * @param text  text of the option
     */
    public void addOption(int id, int votes, String text)
    {
        PollOption option = new PollOption();
        option.optionId = id;
        option.votes = votes;
        option.text = text;
        options.add(option);
    }

    /**
     * Sets the news id of this poll.
     *
     * @param id new id of the news
     */
    public void setNewsId(long id) {
		newsId = id;
	}

	/**
	 * An empty date clears both the stored value and its display text, and createView then hides
	 * the end line.
	 */
	public void setEndsAt(String date){
		endDate = date;
		if(date.length() == 0)
			endDateText = "";
		else
		    endDateText = Player.formatDate(date, Player.dayMonthTimeFormat);
	}
	
	public void setHideVotes(boolean hideVotes) {
		this.hideVotes = hideVotes;
	}
	
	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}
	
	/**
	 * Sets endDate to the current time plus days, so 3 gives three days from now; 0 or less clears
	 * it. Only endDate changes here, while the shown text comes from endDateText, which setEndsAt
	 * sets.
	 */
	public void setEndsInDays(int days) {
		if(days > 0)
		{
			// The offset is written as a fixed "+01:00" text, so the time is given in that zone,
			// whatever the device time zone is.
			final String format = "yyyy-MM-dd'T'HH:mm+01:00";
			SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
			Calendar stamp = Calendar.getInstance();
			stamp.add(Calendar.DATE, days);
			
			endDate = sdf.format(stamp.getTime());
			FileLogger.log("NEWSPOLL", "enddate: " + endDate);
		}
		else
		{
			endDate = "";
		}
	}
	
	public String getEndDate(){
		return endDate;
	}

	public void setSelectedOption(int id) {
		this.selectedOption = id;
	}
	
	public int getOptionCount() {
		return options.size();
	}
	
	public PollOption getOption(int index) {
		return options.get(index);
	}
}
