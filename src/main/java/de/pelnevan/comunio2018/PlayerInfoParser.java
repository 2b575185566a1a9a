package de.pelnevan.comunio2018;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes parsed JSON fields straight into the Player it was given instead of building a new
 * object.
 */
public class PlayerInfoParser {

	/**
	 * this enum contains all the tags used in the json content for the
	 * player data.
	 */
	private enum PlayerField {
		/**
		 * for internal parsing purpose.
		 */
		none,
		/**
		 * the communio id.
		 */
		id,
		/**
		 * the club.
		 */
		verein,
		/**
		 * the player nickname.
		 */
		name,
		/**
		 * the player first name.
		 */
		vorname,
		/**
		 * the player name set in communio.
		 */
		comname,
		/**
		 * the kicker id.
		 */
		kickerid,
		/**
		 * the comunio id.
		 */
		comunioid,
		/**
		 * the position of the player in comunio.
		 */
		compos,
		/**
		 * the sportal id.
		 */
		sportalid,
		/**
		 * link to the sportal picture.
		 */
		sportalpic,
		/**
		 * link to the sportal page.
		 */
		sportal,
		/**
		 * link to the spox page.
		 */
		spox,
		/**
		 * the current hot news.
		 */
		hotnews,
		/**
		 * date the hot news has been posted.
		 */
		hotnewsdate,
		/**
		 * thread id to the corresponding forum entry.
		 */
		hotnewsid,
		/**
		 * link to the transfermarkt page.
		 */
		transfermarkt,
		/**
		 * link to weltfussball database.
		 */
		weltfussball,
		/**
		 * the escaped player name.
		 */
		comnameesc,
		/**
		 * link to the kicker page for the player.
		 */
		kickerlink,
		/**
		 * link to the communio page for the player.
		 */
		comuniolink,
		/**
		 * path to the player image.
		 */
		imagelink,
		/**
		 * path to the team logo.
		 */
		logolink,
		/**
		 * the date of the quote entry.
		 */
		qdate,
		/**
		 * the quote at a given date.
		 */
		qvalue,
		/**
		 * the average grade.
		 */
		avgGrade,
		/**
		 * the average points on communio for the player.
		 */
		avgPoints,
		/**
		 * the player status, "error" if the query failed.
		 */
		status,
		/**
		 * extended information for the status.
		 */
		status_info,
		/**
		 * the points the player had on the last gameday: '*' marks a substitute,
		 * brackets mark points scored without being in the lineup and '-' means
		 * the player did not score.
		 */
		last_points,
		/**
		 * whether this player is owned by the current user.
		 */
		is_own_player,
		/**
		 * the communio name of the owner.
		 */
		owner_name,
		/**
		 * the communio id of the owner.
		 */
		owner_id,
		/**
		 * is the player offered somewhere?
		 */
		player_on_exchangemarket,
		/**
		 * is the player visible somewhere on the market?
		 */
		is_accepting_offer,
		/**
		 * until when is the player locked.
		 */
		locked_until,
		/**
		 * string representation of the players position...
		 */
		pos,
		/**
		 * the price the player has been purchased at the player market.
		 */
		purchase_price,
		/**
		 * the current price of the player he is offered for.
		 */
		price,
		/**
		 * the id of the club for this player.
		 */
		club_id,
		/**
		 * the id of the (last) offer.
		 */
		offer_id,
		/**
		 * whether the user has an own offer for this player.
		 */
		has_own_offer,
		/**
		 * this is the gameday points only used in the marketplace.
		 */
		points,
		/**
		 * the price recommended by the market.
		 */
		recommendedprice,

		/**
		 * local error identifier.
		 */
		error;
	}

	private static HashMap<String, PlayerField> playerTags = null;

	private Player player = null;

	private boolean sawPlayerStats = false;
	private boolean hasError = false;

	/**
	 * creates a new parser object, the player param will be directly updated in this class.
	 * @param player the player to parse data for.
	 */
	PlayerInfoParser(Player player) {
		this.player = player;

		// History and totals are reset only before the first full load, so later market or summary
		// updates keep the stats already gathered.
		if(!player.isLoaded) {
			player.history = new ArrayList<>();
			// One slot per gameday, indexed by gameday minus 1; gameday 45 goes into slot 44.
			for(int i = 0; i < 45; i++) {
				player.history.add(null);
			}

			player.goals = 0;
			player.penalties = 0;
			player.sumYellow = 0;
			player.sumYellowRed = 0;
			player.sumRed = 0;
			player.games = 0;
		}

		// Lists are cleared on every parse, even when the player is already loaded.
		player.clearLists();
	}

	/**
	 * A missing or non-numeric entry reads as 0, so absent card or goal fields do not skip the
	 * gameday.
	 */
	private int readInt(JSONObject obj, String entry) {
		int value = 0;

		try {
			value = obj.getInt(entry);
		} catch(JSONException e) {
			//ignore
		}

		return value;
	}

	/**
	 * initializes the tags used for parsing json content.
	 */
	private void initTags() {
		if(playerTags == null) {
			playerTags = new HashMap<String, PlayerField>();

			playerTags.put("id", PlayerField.id);
			playerTags.put("verein", PlayerField.verein);
			playerTags.put("name", PlayerField.name);
			playerTags.put("vorname", PlayerField.vorname);
			playerTags.put("comname", PlayerField.comname);
			playerTags.put("kickerid", PlayerField.kickerid);
			playerTags.put("comunioid", PlayerField.comunioid);
			playerTags.put("compos", PlayerField.compos);
			playerTags.put("sportalid", PlayerField.sportalid);
			playerTags.put("sportal", PlayerField.sportal);
			playerTags.put("spox", PlayerField.spox);
			playerTags.put("sportalpic", PlayerField.sportalpic);
			playerTags.put("hotnews", PlayerField.hotnews);
			playerTags.put("hotnewsdate", PlayerField.hotnewsdate);
			playerTags.put("hotnewsid", PlayerField.hotnewsid);
			playerTags.put("transfermarkt", PlayerField.transfermarkt);
			playerTags.put("weltfussball", PlayerField.weltfussball);
			playerTags.put("comnameesc", PlayerField.comnameesc);
			playerTags.put("kickerlink", PlayerField.kickerlink);
			playerTags.put("comuniolink", PlayerField.comuniolink);
			playerTags.put("imagelink", PlayerField.imagelink);
			playerTags.put("logolink", PlayerField.logolink);
			playerTags.put("date", PlayerField.qdate);
			playerTags.put("quote", PlayerField.qvalue);

			playerTags.put("avgGrade", PlayerField.avgGrade);
			playerTags.put("avgPoints", PlayerField.avgPoints);
			playerTags.put("status", PlayerField.status);
			playerTags.put("status_info", PlayerField.status_info);
			playerTags.put("last_points", PlayerField.last_points);
			playerTags.put("isOwnPlayer", PlayerField.is_own_player);
			playerTags.put("ownerName", PlayerField.owner_name);
			playerTags.put("ownerId", PlayerField.owner_id);
			playerTags.put("playerOnExchangemarket", PlayerField.player_on_exchangemarket);
			playerTags.put("isAcceptingOffer", PlayerField.is_accepting_offer);
			playerTags.put("lockedUntil", PlayerField.locked_until);
			playerTags.put("pos", PlayerField.pos);

			playerTags.put("purchase_price", PlayerField.purchase_price);
			playerTags.put("price", PlayerField.price);
			playerTags.put("club_id", PlayerField.club_id);
			playerTags.put("offerid", PlayerField.offer_id);
			playerTags.put("hasOwnOffer", PlayerField.has_own_offer);
			playerTags.put("points", PlayerField.points);
			playerTags.put("recommendedprice", PlayerField.recommendedprice);
		}
	}

	private void parseGameday(JSONObject obj) {
		//if this is already loaded: ignore the history.
		if(player.isLoaded) {
			return;
		}

		try {
			GamedayStats currentGameday = new GamedayStats();

			currentGameday.gameday = readInt(obj, "gameday");
			currentGameday.fieldGoals = readInt(obj, "fieldgoals");
			currentGameday.penalties = readInt(obj, "penalties");
			currentGameday.points = readInt(obj, "points");
			currentGameday.yellow = readInt(obj, "yellow");
			currentGameday.ownGoals = readInt(obj, "owngoals");
			// Only grade is required: without it the whole gameday is skipped and nothing is added
			// to the totals.
			currentGameday.grade = obj.getString("grade");
			currentGameday.subIn = readInt(obj, "sub_in");
			currentGameday.subOut = readInt(obj, "sub_out");
			currentGameday.yellowRed = readInt(obj, "yellowred");
			currentGameday.red = readInt(obj, "red");

			// A gameday of 0 (from a missing field) or above 45 gives an index outside the list
			// and throws IndexOutOfBoundsException, which this catch does not handle.
			player.history.set(currentGameday.gameday - 1, currentGameday);

			player.goals += currentGameday.fieldGoals;
			player.penalties += currentGameday.penalties;
			player.sumYellow += currentGameday.yellow;
			player.sumYellowRed += currentGameday.yellowRed;
			player.sumRed += currentGameday.red;
			player.games++;
		} catch(JSONException e) {
			FileLogger.log("JSONParsePlayerInfo", "exception parsing gameday");
			//ignore
		}
	}

	/**
	 * parses the string as integer.
	 * @param sInt the string which contains a representation for an integer.
	 * @return the number contained in the string or 0 on error.
	 */
	int parseInt(String sInt) {
		int ret = 0;

		try {
			ret = Integer.parseInt(sInt);
		} catch(Exception e) {
			//not a number
			ret = 0;
		}

		return ret;
	}

	/**
	 * parses the string as boolean.
	 * @param sBool the string which contains a representation for a boolean.
	 * @return true if the string contains a valid string for true, false otherwise.
	 */
	boolean parseBoolean(String sBool) {
		// "true" in any case, or the number 1, is true; "yes" and "2" are false.
		if(sBool.equalsIgnoreCase("true")) {
			return true;
		} else if(parseInt(sBool) == 1) {
			return true;
		}

		//everything else is considered false
		return false;
	}

	/**
	 * Returns the current value unchanged when the text is not a valid long, so a bad offer id
	 * keeps the old one.
	 */
	long parseLong(String sLong, long currentId) {
		long ret = currentId;

		try {
			ret = Long.parseLong(sLong);
		} catch(Exception e) {
			//ignore
		}

		return ret;
	}

	/**
	 * this parses the full json content for this instance.
	 * @param body the json data to parse.
	 */
	public void parseAll(JSONArray body) {
		initTags();

		try {
			for(int i = 0; i < body.length(); i++) {
				JSONObject obj = body.getJSONObject(i);
				parseObject(obj);
			}
		} catch(Exception e) {
			e.printStackTrace();
			hasError = true;
		}
	}

	/**
	 * parse a single object for this object.
	 * @param obj the json object to parse.
	 * @throws JSONException in case the json data cannot be parsed.
	 */
	public void parseObject(JSONObject obj) throws JSONException {
		// Some responses wrap the player in an object keyed "1"; only that inner object is parsed
		// and any sibling keys are ignored.
		if(obj.has("1")) {
			JSONObject realObj = obj.getJSONObject("1");
			parseObject(realObj);
			return;
		}

		initTags();

		@SuppressWarnings("unchecked")
		final Iterator<String> iter = obj.keys();

		while(iter.hasNext()) {
			final String key = iter.next();

			// Stats are handled before the tag lookup because they are an array, and the getString
			// call below would stringify them.
			if(key.equalsIgnoreCase("playerstats")) {
				final JSONArray stats = obj.getJSONArray("playerstats");
				for(int j = 0; j < stats.length(); j++) {
					parseGameday(stats.getJSONObject(j));
				}

				sawPlayerStats = true;
				continue;
			}

			final PlayerField currentEntry = playerTags.get(key);
			String value;
			StringBuilder sb = new StringBuilder();

			if(currentEntry != null) {
				// A JSON null reads here as the text "null", so the fields get that text rather
				// than being cleared.
				value = obj.getString(key);

				switch(currentEntry) {
				case name:
					player.nickname = value;
					break;
				case vorname:
					FileLogger.log("JSONParsePlayerInfo", "vorname: " + value);
					player.firstName = value;
					break;

				case sportal:
					player.addLink("sportal.de", value);
					break;
				case transfermarkt:
					player.addLink("transfermarkt.de", value);
					break;
				case kickerlink:
					player.addLink("kicker.de", value);
					break;
				case hotnewsid:
					player.hotnewsId = value;
					break;
				case hotnews:
					player.hotnewsText = value;
					break;
				case hotnewsdate:
					// The hot news date is stored as the title.
					player.hotnewsDate = value;
					break;

				case qdate:
					player.setQuoteDate(Player.formatDate(value, Player.dayMonthFormat));
					break;
				case qvalue:
					player.addQuoteValue(value);
					break;
				case spox:
					player.addLink("spox.com", value);
					break;
				case weltfussball:
					player.addLink("weltfussball.de", value);
					break;

				case status:
					if(value.equalsIgnoreCase("error")) {
						hasError = true;
					} else {
						player.status =  Player.parseStatus(value);
					}
					break;
				case status_info:
					// The status info is stored in the hotnews field, separate from hotnewsText.
					player.hotnews = value;
					break;

				case avgGrade:
					player.avgGrade = value;
					break;
				case avgPoints:
					player.avgPoints = value;
					break;

				case last_points:
					// Marker examples: "7*" means a substitute who scored 7, "(3)" means 3 points
					// while not in the lineup, and "-" is stored as 0.
					if(value.contains("*")) {
						player.pointsState = Player.PointsState.substitute;
						value = value.replace("*", "");
					} else if(value.contains("(")) {
						player.pointsState = Player.PointsState.scoredbutnotinlineup;
						value = value.replace("(", "").replace(")", "");
					} else if(value.compareTo("-") == 0) {
						player.pointsState = Player.PointsState.didnotscore;
						value = "0";
					} else {
						player.pointsState = Player.PointsState.scored;
					}

					try {
						player.lastPoints = Integer.parseInt(value);
					} catch(NumberFormatException e) {
						FileLogger.log("JSONParsePlayerInfo", "lastpoints: " + value);
					}

					FileLogger.log("JSONParsePlayerInfo", "lastpoints: " + value);
					break;

				case owner_name:
					player.ownerName = value;
					break;
				case owner_id:
					player.ownerId = parseInt(value);
					break;
				case locked_until:
					//ignore.
					break;
				case is_own_player:
					//ignore
					break;

				case pos:
					player.position = Player.parsePosition(value);
					break;
				case price:
					player.value = parseInt(value);
					break;
				case purchase_price:
					player.purchasePrice = parseInt(value);
					break;
				case club_id:
					player.clubId = parseInt(value);
					break;
				case is_accepting_offer:
					player.acceptingOffer = parseBoolean(value);
					break;
				case player_on_exchangemarket:
					player.onExchangeMarket = parseBoolean(value);
					break;
				case offer_id:
					player.offerId = parseLong(value, player.offerId);
					break;
				case has_own_offer:
					player.hasOwnOffer = parseBoolean(value);
					break;
				case points:
					player.points = parseInt(value);
					break;
				case recommendedprice:
					player.marketPrice = parseInt(value);
					break;
				// Tags that are mapped but not handled above are logged with their value instead
				// of being stored.
				default:
					sb.append("ignore: ");
					sb.append(key);
					sb.append(" ");
					sb.append(value);
				}
			} else {
				sb = new StringBuilder();
				sb.append("tag not known! ");
				sb.append(key);
			}

			//only ignored and unknown tags are logged here
			if(sb.length() > 0) {
				FileLogger.log("JSONParsePlayerInfo", sb.toString());
			}
		}

		// A player counts as loaded only after a response that included playerstats, even an empty
		// array. The flag is reset for each object so a later object without stats does not reuse
		// it.
		if(sawPlayerStats) {
			player.isLoaded = true;
		}

		sawPlayerStats = false;
	}

	/**
	 * the error flag for this parse.
	 * @return true if there was a parsing error.
	 */
	public boolean hasError() {
		return hasError;
	}

	/**
	 * this is the main parser entry point for some player data json string.
	 * @param json the json encoded data.
	 */
	public void parse(String json) {
		initTags();

		try {
			JSONObject obj = new JSONObject(json);
			parseObject(obj);
		} catch(Exception e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			FileLogger.log("JSONParsePlayerInfo", errors.toString());
			hasError = true;
		}
	}
}
