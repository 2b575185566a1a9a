/*
 * Holds one manager's league and prediction figures as public fields and turns them into list
 * rows. inflateBoardItem builds the standings row and inflatePredictionItem the prediction row;
 * both fill text views by id and append badge icons through ImageLoader. Sorting goes through
 * compareTo, which uses compareByRank.
 */
package de.pelnevan.comunio2018;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ManagerItem implements Comparable<ManagerItem>
{
	public String name = "";
	public int points = 0;
	public int teamValue = 0;
	public int position = 0;
	public int userId = 0;
	/**
	 * addBadges draws each badge amount times.
	 */
	public final ArrayList<Badge> badges = new ArrayList<Badge>();
	public int accountType = 0;
	/**
	 * Makes compareByRank compare previousPoints instead of points; only this item's flag counts.
	 */
	public boolean byPreviousPoints = false;
	public int previousPoints = 0;
	public int pointsDelta = 0;
	public int currentRank = 0;
	/**
	 * Compared with currentRank to show the rank change.
	 */
	public int previousRank = 0;
	public boolean negativeBudget = false;
	public boolean blocked = false;
	public String livePoints;
	public int predictionTotalPoints = 0;
	public int predictionRight = 0;
	public int predictionTendence = 0;
	public int predictionMatches = 0;
	public int teamCount = 0;
	public int predictionMatchesTotal = 0;
	public int predictionTotalLastDay = 0;
	public int predictionRightLastDay = 0;
	public int predictionTendenceLastDay = 0;
	public int predictionMatchesLastDay = 0;
	public int lastDayPoints = 0;
	public int predictionMatchesLastDayTotal = 0;
	public int predictionDifference = 0;
	public int predictionDifferenceLastDay = 0;
	public int unpredictedCount = 0;
	public int unpredictedCountLastMatchday = 0;
	
	/**
	 * A null container, as in a layout without a Badges view, adds nothing. A badge with amount 3
	 * adds three image views with a minimum of 40 pixels each. Each view gets its own CachedImage
	 * for a URL built from the current user's display domain and the badge id.
	 */
	private void addBadges(Context context, ViewGroup badgelayout)
	{
		if (badgelayout == null) return;
		for (Badge badge : badges)
		{
			FileLogger.log("MANAGER", "badge: " + badge.badgeName + " amount: " + badge.amount);
			for (int i = 0; i<badge.amount; i++)
			{
				ImageView iv = new ImageView(context);
				iv.setMinimumWidth(40);
				iv.setMinimumHeight(40);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				CachedImage ci = new CachedImage(
						iv, "http://" + SessionManager.currentUser.displayDomain() 
						+ "/getImg.phtml?cid=" + badge.badgeId);
				// The file name is "b" plus the badge id. 30L forces long arithmetic, because 30
				// days is 2,592,000,000 ms, above the int maximum of 2,147,483,647.
				ci.refreshFromFile("b" + badge.badgeId + ".dat", 30L*24*60*60*1000);
				ImageLoader.loadImage(ci);
				badgelayout.addView(iv);
			}
		}
	}
	
	/**
	 * Orders descending: higher previous or current points first, ties broken by higher team
	 * value.
	 */
	public int compareByRank(ManagerItem other)
	{
		// E.g. 50 points against 40 returns -1, so the item with 50 sorts first.
		if (byPreviousPoints)
		{
			if (previousPoints < other.previousPoints) return 1;
			if (previousPoints > other.previousPoints) return -1;
		} else
		{
			if (points < other.points) return 1;
			if (points > other.points) return -1;
		}
		if (teamValue < other.teamValue) return 1;
		if (teamValue > other.teamValue) return -1;
		return 0;
	}
	
	/**
	 * Inflates predboarditem without a parent and fills two groups, the last matchday and the
	 * season. Matches show as a count over the total, e.g. 7 of 9 as "7/9".
	 */
	public ViewGroup inflatePredictionItem(Context context)
	{
		FileLogger.log("getAsPredictionItemLayout", "Trying to inflate item " + name);
		ViewGroup select = (ViewGroup)ViewGroup.inflate(
				context, R.layout.predboarditem, null);
		TextView boardPos = (TextView)select.findViewById(R.id.BoardPosition);
		boardPos.setText(position+".");
		TextView tvName = (TextView)select.findViewById(R.id.PlayerName);
		tvName.setText(name);
	
		
		((TextView)select.findViewById(
				R.id.PredTendenceLastDay)).setText("" + predictionTendenceLastDay);
		((TextView)select.findViewById(
				R.id.PredDifferenceLastDay)).setText("" + predictionDifferenceLastDay);
		((TextView)select.findViewById(
				R.id.PredRightLastDay)).setText("" + predictionRightLastDay);
		((TextView)select.findViewById(
				R.id.PredMatchesLastDay)).setText(predictionMatchesLastDay + "/" + predictionMatchesLastDayTotal);
		((TextView)select.findViewById(
				R.id.PredTotalLastDay)).setText("" + predictionTotalLastDay);
		
		
		((TextView)select.findViewById(
				R.id.PredTendence)).setText("" + predictionTendence);
		((TextView)select.findViewById(
				R.id.PredDifference)).setText("" + predictionDifference);
		((TextView)select.findViewById(
				R.id.PredRight)).setText("" + predictionRight);
		((TextView)select.findViewById(
				R.id.PredMatches)).setText(predictionMatches + "/" + predictionMatchesTotal);
		((TextView)select.findViewById(
				R.id.PredTotalPoints)).setText("" + predictionTotalPoints);
		addBadges(context, (ViewGroup)select.findViewById(R.id.Badges));
		return select;
	}
	
	public ViewGroup inflateBoardItem(Context context)
	{
		// Groups thousands with the default locale's separator, e.g. 1234567 as "1,234,567" in
		// English.
		DecimalFormat formatter = new DecimalFormat(",##0");
		
		ViewGroup select = (ViewGroup)ViewGroup.inflate(
				context, R.layout.boarditem, null);
		TextView boardPos = (TextView)select.findViewById(R.id.BoardPosition);
		boardPos.setText(position+".");
		TextView tvName = (TextView)select.findViewById(R.id.PlayerName);
		tvName.setText(name);
		
		TextView tvValue = (TextView)select.findViewById(R.id.PlayerValue);
		// A team value of 0 leaves the cell blank.
		tvValue.setText(teamValue==0 ? "" : formatter.format(teamValue));
		
		TextView tvPoints = (TextView)select.findViewById(R.id.PlayerPoints);
		// E.g. 120 points with a delta of 8 give "120 (+8)", with -3 give "120 (-3)", and with 0
		// give "120 (+0)".
		tvPoints.setText(
				"" + points 
				+ " (" + (pointsDelta >= 0 ? "+" : "") + pointsDelta + ")");
		
		TextView tvPrevPos = (TextView)select.findViewById(R.id.BoardPositionPrevText);
		// Layouts without this text view skip the whole rank-change display.
		if (tvPrevPos != null)
		{
			if (previousRank == 0)
			{
				// a previousRank of 0 means no earlier rank, so the change box is hidden
				select.findViewById(R.id.BoardPositionPrev).setVisibility(View.GONE);
			} 
			else
			{
				ImageView arrow = (ImageView)select.findViewById(R.id.BoardPositionPrevImage);
				// A higher previousRank than currentRank counts as moving up, e.g. 5 and 3 show "+2"
				// with the up arrow.
				if (previousRank > currentRank)
				{
					tvPrevPos.setText("+" + (previousRank - currentRank));
					arrow.setImageResource(R.drawable.boardposup);
				} 
				else if (previousRank >= currentRank)
				{
					tvPrevPos.setText("");
				} 
				else
				{
					// E.g. a previous rank of 3 and a current rank of 5 show "-2" with the down
					// arrow.
					tvPrevPos.setText("-" + (currentRank - previousRank));
					arrow.setImageResource(R.drawable.boardposdown);
				}
			}
		}
		addBadges(context, (ViewGroup)select.findViewById(R.id.Badges));
		return select;
	}
	
	@Override
	public int compareTo(ManagerItem other)
	{
		// Same order as compareByRank, so sorting a list puts the most points first.
		return compareByRank(other);
	}
	
	@Override
	public String toString()
	{
		// Short summary for log lines, e.g. "Manager: X Points: 120 Team: 5000000".
		String msg = "Manager: " + name;
		msg += " Points: " + points;
		msg += " Team: " + teamValue;
		return msg;
	}
}
