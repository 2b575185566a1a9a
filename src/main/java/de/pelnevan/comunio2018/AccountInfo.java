/*
 * Holds one game account's login data and community settings as public fields, and converts
 * next-season rule codes between names, integer codes and localized labels. parseRule and
 * ruleToName are inverses for the nine known names, which map to codes 0 through 8 but not in the
 * order they are listed. ruleLabel turns the same codes into string resources. createAccountView
 * and the display helpers read the fields to build list rows and text, and login code keeps the
 * active instance in SessionManager.currentUser.
 */
package de.pelnevan.comunio2018;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class AccountInfo {
	public String username = null;
	public String domain = null;
	public String password = null;
	public String communityType;
	public String communityPassword;
	public int lastOffer = 0;
	public int level = 0;
	public long lastLogin = 0;
	public long accountId = -1;
	public int userId = 0;
	public int balance = 0;
	public boolean proPlayer = false;
	public boolean isLeader = false;
	public int status = 0;
	public int adService = 3;
	public int adServiceDe = 1;
	public int adServiceEs = 2;
	public int announcementId = 0;
	public String announcementText = "";
	public int communityId = 0;
	public String locale = "de_DE";
	public boolean salaries = false;
	public boolean publicTransactionValues = false;
	public int maxDaysOffersPending = 0;
	public int maxDaysOffersPendingUsers = 0;
	public int tradablesOnExchangeMarket = 0;
	public int maxTradablesPerUser = 0;
	public int injuredTradableOfferFactor = 0;
	public int salesBan = 0;
	public boolean secondHighestOffers = false;
	public int playersPerClub = 0;
	public boolean exchangeEnabled = false;
	public boolean substitutesEnabled = false;
	public boolean communityLocked = false;
	public String communityDescription = "";
	public int creditFactor = 0;
	public int newMembersRule = 0;
	/**
	 * Defaults to 9, outside the codes parseRule produces, so ruleToName and ruleLabel both give
	 * an empty string until a rule is set.
	 */
	public int nextSeasonRule = 9;
	public String communityName = null;

	public String fullName;

	
	/**
	 * Matches case-insensitively, so "keep_five" yields 3; any unknown name falls back to 0, the
	 * same code as KEEP_ALL. ruleStr must not be null because equalsIgnoreCase is called on it.
	 */
	public static int parseRule(String ruleStr) {
		if (ruleStr.equalsIgnoreCase("KEEP_ALL"))
			return 0;
		if (ruleStr.equalsIgnoreCase("ASSIGN_ANEW"))
			return 1;
		if (ruleStr.equalsIgnoreCase("NO_TRADABLES"))
			return 2;
		if (ruleStr.equalsIgnoreCase("KEEP_FIVE"))
			return 3;
		if (ruleStr.equalsIgnoreCase("ASSIGN_ANEW_COMPENSATION"))
			return 7;
		if (ruleStr.equalsIgnoreCase("KEEP_FIVE_NO_TRADABLES"))
			return 5;
		if (ruleStr.equalsIgnoreCase("KEEP_TRADABLE_VALUE"))
			return 6;
		if (ruleStr.equalsIgnoreCase("REALLOCATE_BUDGETS"))
			return 8;
		if (ruleStr.equalsIgnoreCase("KEEP_FIVE_VARIABLE_TYPES"))
			return 4;
		return 0;
	}
	/**
	 * Inverse of parseRule; any code outside 0..8, such as the default nextSeasonRule of 9,
	 * returns an empty string.
	 */
	public static String ruleToName(int rule) {
		switch (rule) {
		case 0: return "KEEP_ALL";
		case 1: return "ASSIGN_ANEW";
		case 2: return "NO_TRADABLES";
		case 3: return "KEEP_FIVE";
		case 7: return "ASSIGN_ANEW_COMPENSATION";
		case 5: return "KEEP_FIVE_NO_TRADABLES";
		case 6: return "KEEP_TRADABLE_VALUE";
		case 8: return "REALLOCATE_BUDGETS";
		case 4: return "KEEP_FIVE_VARIABLE_TYPES";
		}
		return "";
	}
	/**
	 * usePlus picks the _COMDUO variant of each label; codes outside 0..8 fall through both
	 * switches to an empty string.
	 */
	public static String ruleLabel(Context context, int selectedRule, boolean usePlus) {
		if (usePlus) {
			switch(selectedRule) {
				case 0:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_ALL_COMDUO);
				case 1:
					return context.getResources().getString(R.string.NEXT_SEASON_ASSIGN_ANEW_COMDUO);
				case 2:
					return context.getResources().getString(R.string.NEXT_SEASON_NO_TRADABLES_COMDUO);
				case 3:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_FIVE_COMDUO);
				case 7:
					return context.getResources().getString(R.string.NEXT_SEASON_ASSIGN_ANEW_COMPENSATION_COMDUO);
				case 5:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_FIVE_NO_TRADABLES_COMDUO);
				case 6:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_TRADABLE_VALUE_COMDUO);
				case 8:
					return context.getResources().getString(R.string.NEXT_SEASON_REALLOCATE_BUDGETS_COMDUO);
				case 4:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_FIVE_VARIABLE_TYPES_COMDUO);
			}
		} else {
			switch(selectedRule) {
				case 0:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_ALL);
				case 1:
					return context.getResources().getString(R.string.NEXT_SEASON_ASSIGN_ANEW);
				case 2:
					return context.getResources().getString(R.string.NEXT_SEASON_NO_TRADABLES);
				case 3:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_FIVE);
				case 7:
					return context.getResources().getString(R.string.NEXT_SEASON_ASSIGN_ANEW_COMPENSATION);
				case 5:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_FIVE_NO_TRADABLES);
				case 6:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_TRADABLE_VALUE);
				case 8:
					return context.getResources().getString(R.string.NEXT_SEASON_REALLOCATE_BUDGETS);
				case 4:
					return context.getResources().getString(R.string.NEXT_SEASON_KEEP_FIVE_VARIABLE_TYPES);
			}
		}
		return "";
	}
	
	public ViewGroup createAccountView(final Context context) {
		ViewGroup accountView = (ViewGroup)ViewGroup.inflate(context, R.layout.accountitem, null);
		TextView username = (TextView)accountView.findViewById(R.id.AccountName);
		username.setText(this.username);
		ImageView domainImage = (ImageView)accountView.findViewById(R.id.AccountDomainImage);
		// ServerApi is initialized lazily here so that the icon lookup below has a helper even
		// when this row is built before any other server call.
		if (ServerApi.serverHelper == null) {
			ServerApi.init(context);
		}
		// Without a domain the image keeps whatever the layout defines.
		if (this.domain != null) {
			domainImage.setImageResource(ServerApi.serverHelper.getIconResource(this.domain));
		}
		return accountView;
	}
	public String formattedBalance() {
		// The ",##0" pattern groups thousands with the locale's separator and shows no decimals,
		// e.g. 1234567 becomes "1,234,567" in an English locale.
		DecimalFormat format = new DecimalFormat(",##0");
		return format.format(balance);
	}
	public String displayDomain() {
		if (domain != null) {
			// compareTo returns 0 only for an exact, case-sensitive match; that one host is shown
			// under a different name, any other domain as is, and a null domain as "".
			if (domain.compareTo("www.comunio.de") == 0) {
				return "classic.comunio.de";
			}
			return domain;
		}
		return "";
	}
	
	@Override
	public String toString() {
		// The password is left out of this text.
		String accountString = "Account Info:\n"
				+ "Username: " + username + "\n"
				+ "ID: " + userId + "\n"
				+ "Balance: " + balance + "\n"
				+ "Domain: " + domain + "\n";
		if (proPlayer) {
			accountString += "ProPlayer\n";
		}
		return accountString;
	}
	
	
}
