/*
 * Models one tradable player as parsed from the server, with public mutable fields that list and
 * detail screens read directly. compareTo sorts by the static sortMode and keepOrder switches,
 * which are shared by every Player, so callers set them before sorting. The static helpers turn
 * server strings into dates, positions and statuses, falling back to null, inv or ok. The view
 * methods inflate the playeritem or playerbatch layout, fill the common text views through fill,
 * and then show or hide extra views for each row type. Premium flags on SessionManager decide
 * whether status, match statistics and last points appear.
 */
package de.pelnevan.comunio2018;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.pelnevan.comunio2018.content.TradeOffer;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One player (tradable) as the server lists it: club, position, value, points, owner, the offer
 * or transfer on him and his match statistics, with the views that show him.
 */
public class Player implements Cloneable, Comparable<Player> {
	public enum PlayerPosition {
		goal, def, mid, str, dri, eng, team, lead, nor, bia, alp, ski, inv
	}

	public enum TransferState {
		none, pending, accepted, declined, canceled, processed, nullified, timeout
	}

	public enum PointsState {
		none, scored, didnotscore, substitute, scoredbutnotinlineup
	}

	public enum PlayerStatus {
		ok, injured, rehabilitation, weakened, yellowbanned, yellowredbanned, redbanned, suspended, retired, away
	}

	/** Sort key: 0 date, 1 position, 2 value, 3 points, 4 owner. */
	public static int sortMode = 0;
	/** While true, equal keys keep their list order (no tie-breaker). */
	public static boolean keepOrder = false;

	/**
	 * These static formatters are shared by all callers; formatDate takes one of them as its
	 * output format. The German locale gives day-first output with dots.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
	public static SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
	public static SimpleDateFormat dayMonthTimeFormat = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY);
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	/**
	 * parseDate tries these patterns in order and keeps the first one that parses. Order matters
	 * because SimpleDateFormat.parse(String) accepts a leading match. The zoned pattern therefore
	 * comes first, so an offset is not silently dropped by the plain pattern. A date-only string
	 * fails every time pattern and falls through to the last one.
	 */
	private static final String[] serverDatePatterns = {
		"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm+01:00", "yyyy-MM-dd"
	};

	public int playerId = 0;
	public String lastName = "";
	public String nickname = "";
	public String firstName = "";
	public int clubId = 0;
	public String teamName = "";
	/**
	 * Starts as inv, the position that parsePosition returns for unknown input, until the server
	 * value is parsed.
	 */
	public PlayerPosition position = PlayerPosition.inv;
	public String rawId = "";
	public int value = 0;
	public int marketPrice = 0;
	public int points = 0;
	public String avgPoints = "";
	public String avgGrade = "";
	public PlayerStatus status = PlayerStatus.ok;
	public String hotnews = "";
	public String hotnewsText = "";
	public String hotnewsDate = "";
	public String hotnewsId = "";

	public int ownerId = -1;
	public String ownerName = "";

	public long offerId = 0;
	public int offerAmount = 0;
	public int offerTeamId = 0;
	public String offerBy = "";
	public String offerDate = "";
	public String transferDate = "";
	public String lastDate = "";
	public String info = "";
	public String deadline = "";
	public String actionText = "";
	public TransferState transferState = TransferState.none;
	public TradeOffer exchange = null;
	public int purchasePrice = 0;
	public String purchaseDate = "";
	public int pendingCount = 0;
	public String soldDate = "";
	public String daysLeft = "";

	public boolean inLineup = false;
	public boolean isSubstitute = false;
	public boolean nextSeasonCandidate = false;
	public boolean onExchangeMarket = false;
	public boolean onWatchlist = false;
	public boolean hasAcceptedOffer = false;
	public boolean hasOwnOffer = false;
	public boolean acceptingOffer = false;
	public boolean inSlot = false;
	public boolean isLoaded = false;
	public boolean hasOffer = false;
	public boolean hasQuotes = false;
	public int listIndex = 0;

	public int lastPoints = 0;
	public PointsState pointsState = PointsState.none;
	public int pointsTotal = -10000;
	public int transferCount = 0;
	public int positionRank = 0;
	public int lastPointsHome = 0;
	public PointsState lastPointsStateHome = PointsState.none;
	public int pointsHome = 0;
	public int maxPoints = 0;
	public int pointsAway = 0;

	/**
	 * Per-gameday statistics; createDetailView walks the list in order and skips null slots.
	 */
	public ArrayList<GamedayStats> history = new ArrayList<GamedayStats>();
	public int goals = 0, penalties = 0, sumYellow = 0, sumYellowRed = 0, sumRed = 0, games = 0;
	public GamedayStats lastHistory = null;

	/**
	 * linkSites and linkUrls are parallel lists that addLink keeps in step; createDetailView pairs
	 * them by index.
	 */
	public ArrayList<String> linkSites = new ArrayList<String>();
	public ArrayList<String> linkUrls = new ArrayList<String>();
	/**
	 * Filled by separate calls (setQuoteDate and addQuoteValue), so their lengths match only if
	 * callers add one of each.
	 */
	public ArrayList<String> quoteDates = new ArrayList<String>();
	public ArrayList<String> quoteValues = new ArrayList<String>();

	/**
	 * Pre-fills history with 45 null slots, so set(i, ...) works for any index from 0 to 44
	 * without growing the list first.
	 */
	public Player() {
		for (int i = 0; i < 45; i++) {
			history.add(null);
		}
	}

	/**
	 * Object.clone makes a shallow copy. The clone shares history, the link and quote lists,
	 * lastHistory and exchange with the original, so adding to a list on one also shows on the
	 * other.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Orders ascending by lastDate text, by position enum order (goal first) or by owner name
	 * ignoring case. Value and points sort descending because the operands are swapped: values 500
	 * and 300 give 300 - 500 = -200, so the 500 player comes first. Ties fall back to last name
	 * ignoring case. With keepOrder set, 0 is returned instead, so a stable sort keeps the list
	 * order.
	 */
	@Override
	public int compareTo(Player other) {
		int c;
		switch (sortMode) {
			case 1:
				c = position.ordinal() - other.position.ordinal();
				break;
			case 2:
				c = other.value - value;
				break;
			case 3:
				c = other.points - points;
				break;
			case 4:
				c = ownerName.compareToIgnoreCase(other.ownerName);
				break;
			default:
				// lastDate compares as plain text, so the order matches time order only for
				// fixed-width, year-first values.
				c = lastDate.compareTo(other.lastDate);
				break;
		}
		if (c != 0 || keepOrder) {
			return c;
		}
		return lastName.compareToIgnoreCase(other.lastName);
	}

	/** True when the other entry holds the more recent offer. */
	public boolean isNewerOffer(Player other) {
		return other.offerId > offerId;
	}

	/** Days left until the deadline (or offer date), shown beside pending offers. */
	public void updateDaysLeft() {
		// Uses deadline when it is non-empty, else offerDate. A date that no server pattern parses
		// clears daysLeft.
		Date end = parseDate(deadline.length() > 0 ? deadline : offerDate);
		if (end == null) {
			daysLeft = "";
			return;
		}
		// Counts whole days by integer division, which truncates toward zero: 36 hours ahead gives
		// 1. A past date gives 0 or a negative count, which Math.max raises to 0.
		long days = (end.getTime() - System.currentTimeMillis()) / (24L * 3600 * 1000);
		daysLeft = String.valueOf(Math.max(0, days));
	}

	public int resolveId() {
		return playerId;
	}

	public void addLink(String site, String url) {
		linkSites.add(site);
		linkUrls.add(url);
	}

	public void setQuoteDate(String formatted) {
		quoteDates.add(formatted);
	}

	public void addQuoteValue(String quote) {
		quoteValues.add(quote);
	}

	public void clearLists() {
		linkSites.clear();
		linkUrls.clear();
		quoteDates.clear();
		quoteValues.clear();
	}

	/**
	 * Null gives null. Each attempt builds a fresh US-locale SimpleDateFormat, so the shared
	 * static formatters are never used for parsing. Input that matches no pattern also gives null.
	 */
	public static Date parseDate(String serverDate) {
		if (serverDate == null) {
			return null;
		}
		for (String pattern : serverDatePatterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(serverDate);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	/** Formats a server date with the given format; an unreadable date is returned as it is. */
	public static String formatDate(String serverDate, SimpleDateFormat out) {
		Date date = parseDate(serverDate);
		return date == null ? serverDate : out.format(date);
	}

	/**
	 * Matches the lower-cased input by prefix in a fixed order, so the order settles overlaps.
	 * "teamleader" and "lead" are tested before "team", so "teamleader" maps to lead while "teams"
	 * maps to team. "skijumping" reaches the final ski test. Null, empty or unmatched input gives
	 * inv.
	 */
	public static PlayerPosition parsePosition(String pos) {
		String p = pos == null ? "" : pos.toLowerCase(Locale.US);
		if (p.startsWith("goal") || p.startsWith("keeper")) return PlayerPosition.goal;
		if (p.startsWith("def")) return PlayerPosition.def;
		if (p.startsWith("mid")) return PlayerPosition.mid;
		if (p.startsWith("str") || p.startsWith("forward") || p.startsWith("att")) return PlayerPosition.str;
		if (p.startsWith("driver")) return PlayerPosition.dri;
		if (p.startsWith("engine")) return PlayerPosition.eng;
		if (p.startsWith("teamleader") || p.startsWith("lead")) return PlayerPosition.lead;
		if (p.startsWith("team")) return PlayerPosition.team;
		if (p.startsWith("nordic")) return PlayerPosition.nor;
		if (p.startsWith("biathlon")) return PlayerPosition.bia;
		if (p.startsWith("alpine")) return PlayerPosition.alp;
		if (p.startsWith("ski")) return PlayerPosition.ski;
		return PlayerPosition.inv;
	}

	public static PlayerStatus parseStatus(String status) {
		// Removes underscores and lower-cases the input before comparing it with the enum names,
		// so "YELLOW_BANNED" matches yellowbanned. Null, empty or unknown values fall back to ok.
		String s = status == null ? "" : status.replace("_", "").toLowerCase(Locale.US);
		for (PlayerStatus st : PlayerStatus.values()) {
			if (st.name().equals(s)) {
				return st;
			}
		}
		return PlayerStatus.ok;
	}

	/**
	 * 0 means no string resource; setPositionText shows an empty text for it, which is the case
	 * for inv.
	 */
	private static int positionTextId(PlayerPosition position) {
		switch (position) {
			case goal: return R.string.Goalie;
			case def: return R.string.Defender;
			case mid: return R.string.Midfielder;
			case str: return R.string.Striker;
			case dri: return R.string.Driver;
			case eng: return R.string.Engine;
			case team: return R.string.Team;
			case lead: return R.string.TeamLeader;
			case nor: return R.string.NordicCombined;
			case bia: return R.string.Biathlon;
			case alp: return R.string.AlpineSkiing;
			case ski: return R.string.SkiJumping;
			default: return 0;
		}
	}

	public void setPositionText(TextView view) {
		int id = positionTextId(position);
		view.setText(id == 0 ? "" : view.getContext().getString(id));
	}

	/**
	 * Groups thousands with the default locale's separator; for example 1500000 becomes 1,500,000
	 * in an English locale.
	 */
	private static String formatMoney(int amount) {
		return new DecimalFormat("#,###").format(amount);
	}

	/** Status and hot news (product playerstatus), or "" without it. */
	private String statusText() {
		if (!SessionManager.premiumFlagOne) {
			return "";
		}
		// Example: status injured with hot news "knee" gives "injured knee". Status ok with no
		// news gives "", which makes fill hide the status view.
		String text = status == PlayerStatus.ok ? "" : status.name();
		return hotnews.length() > 0 ? (text + " " + hotnews).trim() : text;
	}

	/** Last points (product player_lastpoints), or "?" without it. */
	private String lastPointsText() {
		if (!SessionManager.premiumFlagThree) {
			return "?";
		}
		// none and scored both fall to the default and show the plain number; scoredbutnotinlineup
		// wraps it, so 4 shows as (4).
		switch (pointsState) {
			case substitute: return "*";
			case didnotscore: return "-";
			case scoredbutnotinlineup: return "(" + lastPoints + ")";
			default: return String.valueOf(lastPoints);
		}
	}

	/**
	 * Skips ids that the layout lacks, so fill works on both playeritem and playerbatch whichever
	 * of these views each holds.
	 */
	private void setText(View root, int id, String text) {
		TextView view = (TextView) root.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	/** Fills the player's views that the given layout holds. */
	public View inflateLayout(Context context, int layoutRes) {
		View view = View.inflate(context, layoutRes, null);
		fill(view);
		return view;
	}

	/**
	 * Sets the views common to every row type. Points show as total, a slash, then lastPointsText,
	 * so without the premium flag a row reads like "57 / ?". The status view is hidden whenever
	 * statusText is empty.
	 */
	private void fill(View view) {
		setText(view, R.id.PlayerName, lastName);
		setText(view, R.id.PlayerTeam, teamName);
		setText(view, R.id.PlayerValue, formatMoney(value));
		setText(view, R.id.PlayerPoints, points + " / " + lastPointsText());
		String status = statusText();
		setText(view, R.id.PlayerStatusDetailed, status);
		View statusView = view.findViewById(R.id.PlayerStatusDetailed);
		if (statusView != null) {
			statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** A lineup slot showing this player. */
	public View inflateBatch(Activity activity) {
		View view = View.inflate(activity, R.layout.playerbatch, null);
		bindView(activity, view);
		return view;
	}

	/**
	 * Refills an already inflated slot, so a slot view can be bound to another player without
	 * inflating it again.
	 */
	public void bindView(Activity activity, View batch) {
		fill(batch);
	}

	/** Turns a lineup slot into the empty placeholder. */
	public static void resetPlayerViews(Activity activity, View batch) {
		((TextView) batch.findViewById(R.id.PlayerName)).setText("-");
		((TextView) batch.findViewById(R.id.PlayerValue)).setText("");
		((TextView) batch.findViewById(R.id.PlayerPoints)).setText("");
	}

	/**
	 * All list-style rows start from playeritem; the public inflate methods then change the
	 * visibility of its optional views.
	 */
	private View inflateItem(Context context) {
		return inflateLayout(context, R.layout.playeritem);
	}

	public View inflateListItem(Activity activity, boolean nextSeasonMode) {
		View view = inflateItem(activity);
		// Unlike setText, these lookups are not null-checked, so the playeritem layout must
		// contain the checkbox.
		view.findViewById(R.id.PlayerNextSeasonCheckbox).setVisibility(nextSeasonMode ? View.VISIBLE : View.GONE);
		return view;
	}

	public View inflateListItem(Activity activity, boolean nextSeasonMode, boolean highlight) {
		View view = inflateListItem(activity, nextSeasonMode);
		if (highlight) {
			((TextView) view.findViewById(R.id.PlayerName)).setTypeface(null, android.graphics.Typeface.BOLD);
		}
		return view;
	}

	public View inflateThinItem(Context context, boolean withValue, boolean withPoints) {
		View view = inflateItem(context);
		// Both views are required in playeritem here; hiding them leaves a thin row with name,
		// team and status only.
		view.findViewById(R.id.PlayerValue).setVisibility(withValue ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.PlayerPoints).setVisibility(withPoints ? View.VISIBLE : View.GONE);
		return view;
	}

	/** A market row: owner, asking price and the days the player has left on the market. */
	public View inflateMarketItem(Activity activity) {
		View view = inflateItem(activity);
		// The asking price is offerAmount when it is positive, otherwise the market value. An
		// owner with offerAmount 0, value 2000000 and daysLeft 3 shows "owner 2,000,000 (3)" in an
		// English locale. trim removes the leading space when ownerName is empty.
		String offer = ownerName + " " + formatMoney(offerAmount > 0 ? offerAmount : value);
		if (daysLeft.length() > 0) {
			offer += " (" + daysLeft + ")";
		}
		setText(view, R.id.PlayerOffer, offer.trim());
		view.findViewById(R.id.PlayerOffer).setVisibility(View.VISIBLE);
		return view;
	}

	/** An offer row with accept and decline buttons. */
	public View inflateOffer(Activity activity) {
		View view = inflateItem(activity);
		// The offer date goes through formatDate, so a date that no pattern reads is shown exactly
		// as the server sent it.
		setText(view, R.id.PlayerOffer, offerBy + ": " + formatMoney(offerAmount) + " " + formatDate(offerDate, dayMonthTimeFormat));
		view.findViewById(R.id.PlayerOffer).setVisibility(View.VISIBLE);
		view.findViewById(R.id.AcceptDeclineLayout).setVisibility(View.VISIBLE);
		return view;
	}

	/** A trade offer row: the players asked for and offered, and the money. */
	public View inflateExchange(Activity activity) {
		// Starts from the offer row, buttons included. When exchange is set, the row text is
		// replaced with offerBy, one line per demanded player marked "-", one per offered player
		// marked "+", and then the price.
		View view = inflateOffer(activity);
		if (exchange != null) {
			StringBuilder text = new StringBuilder(offerBy);
			for (Player p : exchange.demanded) {
				text.append("\n- ").append(p.lastName);
			}
			for (Player p : exchange.offered) {
				text.append("\n+ ").append(p.lastName);
			}
			text.append("\n").append(formatMoney(exchange.price));
			setText(view, R.id.PlayerOffer, text.toString());
		}
		return view;
	}

	/** A row with a remove button (players in a trade). */
	public View inflateWithOptions(Activity activity, boolean removable) {
		View view = inflateItem(activity);
		view.findViewById(R.id.ButtonRemovePlayer).setVisibility(removable ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * The player's details: club, position, value, points, and what the bought products unlock
	 * (status, match statistics, last points), or a buy button where they are missing.
	 */
	public View createDetailView(Activity activity, View offerView, boolean ownPlayer) {
		// Builds the detail view in code as a vertical list inside a ScrollView, topped by the
		// normal playeritem row.
		ScrollView scroll = new ScrollView(activity);
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		View item = inflateItem(activity);
		list.addView(item);
		ImageView picture = new ImageView(activity);
		picture.setId(R.id.PlayerImage);
		list.addView(picture);
		// The picture is set up only when a user is logged in, because the user's domain picks the
		// URL prefix. The image is keyed by playerId and by a file named "p" plus the id plus
		// ".dat".
		if (SessionManager.currentUser != null) {
			CachedImage image = new CachedImage(picture, new ServerRegistry().getUrlPrefix(SessionManager.currentUser.domain), playerId);
			image.refreshFromFile("p" + playerId + ".dat", 0);
			ImageLoader.loadImage(image);
		}
		// trim drops the leading space when firstName is empty.
		addLine(list, (firstName + " " + lastName).trim() + " (" + teamName + ")");
		TextView position = new TextView(activity);
		setPositionText(position);
		list.addView(position);
		// The recommended price is appended only when marketPrice is above 0.
		addLine(list, activity.getString(R.string.MarketValue) + ": " + formatMoney(value)
				+ (marketPrice > 0 ? " / " + activity.getString(R.string.RecommendedPrice) + ": " + formatMoney(marketPrice) : ""));
		addLine(list, activity.getString(R.string.Points) + ": " + points + " / " + lastPointsText());
		if (ownerName.length() > 0) {
			addLine(list, activity.getString(R.string.Owner) + ": " + ownerName);
		}
		// The purchase line shows only for the user's own players with a purchase price above 0.
		if (ownPlayer && purchasePrice > 0) {
			addLine(list, formatMoney(purchasePrice) + " " + purchaseDate);
		}
		// premiumFlagTwo unlocks the season totals, shown as games / goals / yellow / yellow-red /
		// red when games > 0, and one line for each non-null history slot in list order.
		if (SessionManager.premiumFlagTwo) {
			if (games > 0) {
				addLine(list, games + " / " + goals + " / " + sumYellow + " / " + sumYellowRed + " / " + sumRed);
			}
			for (GamedayStats g : history) {
				if (g != null) {
					addLine(list, g.gameday + ". " + activity.getString(R.string.Gameday) + ": " + g.points + " (" + g.grade + ")");
				}
			}
		}
		// Reads both link lists at the same index, so linkUrls must be at least as long as
		// linkSites.
		for (int i = 0; i < linkSites.size(); i++) {
			addLine(list, linkSites.get(i) + ": " + linkUrls.get(i));
		}
		// The buy button appears whenever the user lacks full access, whichever premium flags are
		// already set.
		if (!SessionManager.isFullAccess()) {
			Button buy = new Button(activity);
			buy.setText(R.string.buy);
			buy.setOnClickListener(new BuyLicenseClickListener(activity));
			list.addView(buy);
		}
		return scroll;
	}

	private static void addLine(LinearLayout list, String text) {
		TextView line = new TextView(list.getContext());
		line.setText(text);
		list.addView(line);
	}
}
