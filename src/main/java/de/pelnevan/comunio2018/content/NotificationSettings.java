/*
 * Keeps an on/off flag for twelve notification kinds, addressed by index 0 to 11. Three parallel
 * static arrays map each index to its setting title, its label and its display level. `parse`
 * reads JSON whose "notifications" values are 1-based ids and switches on the matching indexes.
 * `toCsv` writes the enabled indexes back as 1-based ids. `isEnabled` and `setEnabled` map an
 * index to its field.
 */
package de.pelnevan.comunio2018.content;

import de.pelnevan.comunio2018.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings  {
	/**
	 * Position i in each of the three arrays refers to the same setting. The length of this array,
	 * 12, is also the count that `toCsv` walks.
	 */
	public static final int[] settingTitleIds = new int[] {
		R.string.setting_notifications_pmessage,
		R.string.setting_notifications_playernews,
		R.string.setting_notifications_watchlist,
		R.string.setting_notifications_watchlist_player,
		R.string.setting_notifications_negativebalancewarning,
		R.string.setting_notifications_negativebalanceforecasted,
		R.string.setting_notifications_newoffer,
		R.string.setting_notifications_matchdaylineup,
		R.string.setting_notifications_activityreminder,
		R.string.setting_notifications_exchangemarket,
		R.string.setting_notifications_statuschangedsquad,
		R.string.setting_notifications_statuschangedwatchlist
	};
	
	public static final int[] notificationLabelIds = new int []{
		R.string.nm_pmessage,
		R.string.nm_playernews,
		R.string.nm_watchlist,
		R.string.nm_watchlist_player,
		R.string.nm_negativebalancewarning,
		R.string.nm_negativebalanceforecasted,
		R.string.nm_newoffer,
		R.string.nm_matchdaylineup,
		R.string.nm_activityreminder,
		R.string.nm_exchangemarket,
		R.string.nm_statuschangedsquad,
		R.string.nm_statuschangedwatchlist
	};
	
	// setting levels for displaying
	public static final int[] notificationLevels = new int[] {
		2,
		1,
		1,
		1,
		1,
		2,
		1,
		1,
		0,
		1,
		1,
		1
	};
	
	/**
	 * Starts with every flag off. Only the values under "notifications" are read; the keys are
	 * ignored. Each value is a 1-based id, so {"notifications":{"a":1,"b":7}} switches on indexes
	 * 0 and 6.
	 */
	public static NotificationSettings parse(String jsonString) {
		NotificationSettings result = new NotificationSettings();
		
		try {
			JSONObject json = new JSONObject(jsonString);
			
			// A reply with an "error" key yields all settings off.
			if (json.has("error")) {
				return result;
			}
			
			if (json.has("notifications")) {
				JSONObject notifications = json.getJSONObject("notifications");
				Iterator<String> keys = notifications.keys();
				while(keys.hasNext()) {
					// An id outside 1 to 12 maps to an index that `setEnabled` ignores. A
					// non-integer value throws, and the exception is caught below, so the result
					// keeps only the flags set before that point.
					int setting = notifications.getInt(keys.next());
					result.setEnabled(setting-1, true);
				}
			}
						
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	/**
	 * Builds comma-separated 1-based ids in index order; indexes 0 and 6 enabled give "1,7", and
	 * none enabled gives an empty string.
	 */
	public String toCsv() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < settingTitleIds.length; i++) {
			if (this.isEnabled(i)) {
				result.append(i+1);
				result.append(",");
			}
		}
		
		if (result.length() > 0) {
			// Drops the trailing comma left by the loop.
			result = new StringBuilder(result.substring(0, result.length()-1));
		}
		
		return result.toString();		
	}
		
	private boolean pmessage 				= false;
	private boolean playerNews 				= false; 
	private boolean watchlist 				= false; 
	private boolean watchlistPlayer 		= false; 
	private boolean negativeBalanceWarning 	= false; 
	private boolean negativeBalanceForecasted = false;
	private boolean newOffer				= false; 
	private boolean matchdayLineup			= false; 
	private boolean activityReminder 		= false;
	private boolean exchangeMarket 			= false; 
	private boolean statusChangedSquad 		= false;
	private boolean statusChangedWatchlist 	= false;
	
	
	/**
	 * Any index outside 0 to 11 reports false.
	 */
	public boolean isEnabled(int settingIndex) {
		switch(settingIndex) {
			case  0: return pmessage;
			case  1: return playerNews ;
			case  2: return watchlist ;
			case  3: return watchlistPlayer ;
			case  4: return negativeBalanceWarning ;
			case  5: return negativeBalanceForecasted ;
			case  6: return newOffer ;
			case  7: return matchdayLineup ;
			case  8: return activityReminder ;
			case  9: return exchangeMarket ;
			case 10: return statusChangedSquad ;
			case 11: return statusChangedWatchlist;
			default: return false;
		}
	}
	
	/**
	 * Returns true only when the flag actually changed; an index outside 0 to 11 changes nothing
	 * and returns false.
	 */
	public boolean setEnabled(int settingIndex, boolean newValue) {
		switch(settingIndex) {
			case  0: 
				if(newValue != pmessage) { pmessage = newValue; return true; }
				else { return false; }
			case  1: 
				if(newValue != playerNews) { playerNews = newValue; return true; }
				else { return false; }
			case  2: 
				if(newValue != watchlist) { watchlist = newValue; return true; }
				else { return false; }
			case  3: 
				if(newValue != watchlistPlayer) { watchlistPlayer = newValue; return true; }
				else { return false; }
			case  4:
				if(newValue != negativeBalanceWarning) { negativeBalanceWarning = newValue; return true; }
				else { return false; }
			case  5:
				if(newValue != negativeBalanceForecasted) { negativeBalanceForecasted = newValue; return true; }
				else { return false; }
			case  6: 
				if(newValue != newOffer) { newOffer = newValue; return true; }
				else { return false; }
			case  7: 
				if(newValue != matchdayLineup) { matchdayLineup = newValue; return true; }
				else { return false; }
			case  8:
				if(newValue != activityReminder) { activityReminder = newValue; return true; }
				else { return false; }
			case  9: 
				if(newValue != exchangeMarket) { exchangeMarket = newValue; return true; }
				else { return false; }
			case 10:
				if(newValue != statusChangedSquad) { statusChangedSquad = newValue; return true; }
				else { return false; }
			case 11:
				if(newValue != statusChangedWatchlist) { statusChangedWatchlist = newValue; return true; }
				else { return false; }
			default: return false;
		}
	}
}
