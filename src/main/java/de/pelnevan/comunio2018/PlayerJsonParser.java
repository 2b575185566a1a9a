/*
 * Turns server JSON into a list of Player objects and a formation code, then can copy that code
 * into SessionManager's per-position counts. parseJsonResponse unwraps the root object and routes
 * on its status, offers and error keys, handing player arrays to parseArray. parseArray rebuilds
 * the list from scratch: each JSON key is looked up in tagsByName, which initTagMap fills lazily
 * with several spellings per tag. The tactic field is shared between parsing and applyTactic, so
 * applyTactic only sees a parsed tactic when it runs after a parse. Failure is reported through
 * the failed flag read by isParseFailed.
 */
package de.pelnevan.comunio2018;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.pelnevan.comunio2018.content.TradeOffer;

public class PlayerJsonParser  extends BaseJsonParser {
	/**
	 * Cleared at the start of every parseArray call, and getPlayers hands out this same instance,
	 * so a caller's list is overwritten by a later parse on this parser.
	 */
	private final ArrayList<Player> players = new ArrayList<Player>();
    private boolean failed = false;
    /**
     * -1 means no tactic was parsed; it is never reset between parses, so an old value survives a
     * response without a tactic.
     */
    private int tactic = -1;
    /**
     * Applied after the key loop to any player whose ownerId is still -1.
     */
    private int defaultOwnerId = -1;
    /**
     * When true, the "price" key (the offer tag) fills Player.value instead of offerAmount.
     */
    public boolean useQuotedPrice = false;

    /**
     * Falls back to the current session user's id, or keeps -1 when no user is logged in.
     */
    public PlayerJsonParser() {
        if (SessionManager.currentUser != null) {
            defaultOwnerId = SessionManager.currentUser.userId;
        }
    }

    public PlayerJsonParser(int defaultOwnerId) {
        this.defaultOwnerId = defaultOwnerId;
    }
	
	/**
	 * Fills lastHistory from the match statistic keys, which initTagMap marks as ignored so the
	 * key loop in parseArray neither reads them again nor logs them as unknown.
	 */
	private void parseMatchStats(Player p, JSONObject doc) {
		p.lastHistory = new GamedayStats();
		p.lastHistory.gameday = optInt(doc, "matchday");
		p.lastHistory.fieldGoals = optInt(doc, "goals");
		p.lastHistory.penalties = optInt(doc, "penalties");
		p.lastHistory.yellow = optInt(doc, "yellow");
		p.lastHistory.yellowRed = optInt(doc, "yellowred");
		p.lastHistory.red = optInt(doc, "red");
		p.lastHistory.subIn = optInt(doc, "m_in");
		p.lastHistory.subOut = optInt(doc, "m_out");
        // Case-insensitive, so "final" and "FINAL" both count as a final grade.
        p.lastHistory.gradeFinal =optString(doc, "grade_status").equalsIgnoreCase("FINAL");
		p.lastHistory.grade = optString(doc, "grade");
		// optional club object
		try {
	        if (doc.has("club")) {
	    		JSONObject club = doc.getJSONObject("club");
	    		p.clubId = (optInt(club, "id"));
	    		p.teamName = optString(club, "name");
	    		// Removed so the key loop no longer meets "club", which it would otherwise read as
	    		// plain text into teamName over the name taken from the object.
	    		doc.remove("club");
	        }
		} catch (JSONException je) {
		}
	}

    /**
     * Example: {"root":{"status":"OK","players":[...],"tactic":3}} with rootTag "root" fills the
     * list and sets tactic 3. Without a status key, "offers" is parsed as a player array, a "no
     * players" error gives an empty list that counts as success, and a faultString or any other
     * error is logged and marks failure when reportErrors is set.
     */
    public void parseJsonResponse(String rootTag, String jsonStr, boolean reportErrors) {
    	try {
        	JSONObject doc = new JSONObject(jsonStr);
        	// Returns with players, tactic and failed left from the previous parse.
        	if (!doc.has(rootTag)) return; // must be there
        	JSONObject response = doc.getJSONObject(rootTag);
        	if (!response.has("status")) {
        		if (response.has("faultString")) {
        			String faultString = response.getString("faultString");
        			FileLogger.log("JSONParsePlayer", faultString);
        		} else if (response.has("offers")) {
        			JSONArray offers = response.getJSONArray("offers");
        			parseArray(offers, reportErrors);
        			return;
        		} else if (response.has("error")) {
        			String errStr = response.getString("error");
        			if (errStr.equalsIgnoreCase("there are no players.") ||
        				errStr.equalsIgnoreCase("no players found")) {
        				players.clear(); 
        				failed = false;
        				return;
        			} else {
	        			FileLogger.log("JSONParsePlayer", errStr);
        			}
        		}
        		// Reached for faultString, unrecognised errors, and responses with none of the
        		// three keys; the players list is not cleared on this path.
        		failed = reportErrors;
        	} else if (response.getString("status").compareTo("OK")==0) {
        		parseArray(response.getJSONArray("players"), reportErrors);
        		// Read after parseArray, so this response-level value overrides any per-player
        		// "tactic" key read in the loop.
        		if (response.has("tactic")) {
        			tactic = response.getInt("tactic");
        		}
        	} else {
        		failed = reportErrors;
        	}
        } catch (JSONException je) {
        	je.printStackTrace();
        	if (reportErrors) 
        		failed = true;
        }
	}
    
    /**
     * Each array element becomes one Player; after its keys are read the owner fallback is applied
     * and it is kept only if it has a playerId or a trade offer. Any exception stops the remaining
     * elements, keeps the players added so far and sets failed only when reportErrors is true.
     */
    @Override
    public void parseArray(JSONArray jsonArray, boolean reportErrors) {
        initTagMap();
		players.clear();
		failed = false;
		try {
	    	FileLogger.log("JSONParsePlayer", "Player: " + jsonArray.length());
	    	for (int i = 0; i < jsonArray.length(); i++) {
	    		JSONObject doc = jsonArray.getJSONObject(i);
	        	Player p = new Player();
	        	if (doc.has("matchday")) {
	        		// match statistics of a single player
	        		parseMatchStats(p, doc);
	        	}
	        	// JSONObject gives no defined key order, so when two keys map to the same field
	        	// (for example "id" and "playerid", or a name key and the trade data under
	        	// offerType) the last one visited wins.
	        	Iterator<String> keys = doc.keys();
	        	while (keys.hasNext()) {
	        		String key = keys.next();
	        		JsonTag tag = tagsByName.get(key);
	    			// Skipped before getString, so the nested trade arrays listed as ignored are
	    			// never read as text here.
	    			if (tag == JsonTag.ignored) continue;
	    		
	    			String value = doc.getString(key);
	    			// The text "null" becomes an empty string before any tag sees it.
	    			if (value.equals("null")) value = "";
	    			// Unknown keys are logged and skipped without marking failure.
	    			if (tag == null) {
	    				FileLogger.log("JSONParsePlayer", "tag not known: " + key + " value " + value);
	    				continue; 
	    			}
	    			switch (tag) {
	    			case status:
	    				// A status of "error" marks failure only when reportErrors is set; the
	    				// player is still built and may be kept.
	    				if (value.equalsIgnoreCase("error"))
	        		    	failed = reportErrors;
	    				else
	    	    			p.status = Player.parseStatus(value);
	    				break;
	    			case playerid:
	    				p.playerId = parseIntOrZero(value);
	    				break;
	    			case playername:
	    				try {
							byte raw_bytes[] = value.getBytes("UTF-8");
							value = new String(raw_bytes, "UTF-8");
			    			p.lastName = value;
			    			// Turns the HTML apostrophe entity into a plain apostrophe, e.g.
			    			// "O&#039;Neil" becomes "O'Neil".
			    			p.lastName = p.lastName.replace("&#039;", "'");
						} catch (UnsupportedEncodingException e) {
							FileLogger.log("JSONParsePlayer", "EXCEPTION");
						}	
						break;
	    			case clubid:
	    				p.clubId = (parseIntOrZero(value));
	    				break;
	    			case club:
	    				p.teamName = value;
	    				break;
	    			case recommendedprice:
	    	    		p.marketPrice = parseIntOrZero(value);
	    		    	break;
    				case quotedprice: 
	    	    		p.value = parseIntOrZero(value);
	    		    	break;
	    			case ownerid:
		    			p.ownerId = parseIntOrZero(value);
	    		    	break;
	    			case owner:
		    			p.ownerName = value;
	    				FileLogger.log("JSONParsePlayer", "owner: " + value);
		    			break;
	    			case points:
	    				p.points = parseIntOrZero(value);
	    		    	break;
	    			case last_points:
	    				// "*" marks a substitute, "(...)" points scored outside the lineup, "-" no points
	                	if (value.contains("*")) {
		        			p.pointsState = Player.PointsState.substitute;
	                        value = value.replace("*", "");
	                    } else if (value.contains("(")) {
			        		p.pointsState = Player.PointsState.scoredbutnotinlineup;
	                        value = value.replace("(","").replace(")", "");
	                    } else if (value.compareTo("-")==0) {
	                    	p.pointsState = Player.PointsState.didnotscore;
	                    	value = "0";
	                    } else {
				    		p.pointsState = Player.PointsState.scored;
				    	}
	        			try {
	        				p.lastPoints = parseIntOrZero(value);
	        			} catch (NumberFormatException nfe) {
	        				FileLogger.log("JSONParsePlayer", "lastpoints: " + value);
	        			}
	    				FileLogger.log("JSONParsePlayer", "lastpoints: " + value);
	    		    	break;
	    			case position:
	    				// Keys "position", "type" and "pos" all land here; the raw text is also
	    				// kept in rawId.
	    				p.position = Player.parsePosition(value);
	                    p.rawId  = value;
	    				break;
	    			case date:
	    				p.deadline = value;
	    				break;
	    			case offerId:
	    				// Non-numeric text throws NumberFormatException, which the outer catch
	    				// turns into an abort of the rest of the array.
	    				p.offerId = Long.parseLong(value);
	    				break;
	    			case offer:
	    				if(useQuotedPrice)
		    	    		p.value = parseIntOrZero(value);
        				else
		    	    		p.offerAmount = parseIntOrZero(value);
	    				break;
	    			case offerById:
	    				p.offerTeamId = parseIntOrZero(value);
	    				break;
	    			case offerBy:
	    				p.offerBy = value;
	    				break;
	    			case offerDate:
	    				p.offerDate = value;
	    				break; 
	    			case offerDateChange:
	    				p.transferDate = value;
	    				break;
	    			// "datecreatedLong" and "tradable_placed" both fill lastDate, while
	    			// "datechangedLong" goes into info.
	    			case offerDateLong:
	    				p.lastDate = value;
	    				break; 
	    			case offerDateChangeLong:
	    				p.info = value;
	    				break;
	    			case offerStatus:
	    				// Case-insensitive; an unlisted state leaves transferState as it was and
	    				// keeps the text in actionText.
	    				if (value.equalsIgnoreCase("expired"))
	    					p.transferState = Player.TransferState.timeout;
	    				else if (value.equalsIgnoreCase("pending"))
	    					p.transferState = Player.TransferState.pending;
	    				else if (value.equalsIgnoreCase("accepted"))
	    					p.transferState = Player.TransferState.accepted;
	    				else if (value.equalsIgnoreCase("declined"))
	    					p.transferState = Player.TransferState.declined;
	    				else if (value.equalsIgnoreCase("cancelled"))
	    					p.transferState = Player.TransferState.canceled;
	    				else if (value.equalsIgnoreCase("processed"))
	    					p.transferState = Player.TransferState.processed;
	    				else if (value.equalsIgnoreCase("nullified"))
		    				p.transferState = Player.TransferState.nullified;	
	    				else {
	    					p.actionText = value;
	        				FileLogger.log("JSONParsePlayer", value);
	    				}
	    				break; 
	    			case purchaseprice:
		    			p.purchasePrice = parseIntOrZero(value);
	    				break;
	    			case purchasedate:
		    			p.purchaseDate = value;
	    				break;
	    			case purchasedays: {
		    			p.pendingCount = parseIntOrZero(value);
			    		Calendar calendar = Calendar.getInstance();
			    		// soldDate is today plus pendingCount days; the 24L promotes the product
			    		// to long, since 30 days is 2,592,000,000 ms, above int's 2,147,483,647.
			    		calendar.setTimeInMillis(calendar.getTimeInMillis() + p.pendingCount * 24L * 3600L * 1000L);
			    		p.soldDate = Player.dayMonthFormat.format(calendar.getTime());
	    				break;
	    			}
	    			case inlineup:
	    				// "substitute" means on the bench, not in the lineup. Any other value is read as a
	    				// boolean into inLineup.
	    				if (value.compareToIgnoreCase("substitute")==0) {
			    			p.isSubstitute = true;
			    			p.inLineup = false;
			    		} else {
			    			p.isSubstitute = false;
			    			p.inLineup = parseBoolean(value);
			    		}
	    				break;
	    			case status_info:
		    			p.hotnews = value;
	    				break;
	    			case nextseason:
		    			p.nextSeasonCandidate = parseBoolean(value);
	    				break;
	    			case tactic:
	    				// A per-player key sets the parser-wide tactic; the last one read wins
	    				// unless the response level sets it afterwards.
	    				tactic = parseIntOrZero(value);
	    				break;
	    			case onexchangemarket:
	    				// Any non-zero number counts as on the market.
	    				p.onExchangeMarket = parseIntOrZero(value) != 0; 
	    				break;
	    			case isonwatchlist:
		    			p.onWatchlist = parseBoolean(value);
	    				break;
	    			case offerType:
		    	    	// For any type other than "offer" with all three keys present, a
		    	    	// TradeOffer is built, and the first demanded player's name, id and club
		    	    	// are copied onto p so the entry can be shown and survives the playerId
		    	    	// check below.
		    	    	if (!value.equalsIgnoreCase("offer")) {
		    	        	if (doc.has("tradablesDemanded") && doc.has("tradablesOffered") && doc.has("price")) {
		    	        		p.exchange = new TradeOffer(doc.getJSONArray("tradablesDemanded"), doc.getJSONArray("tradablesOffered"), parseIntOrZero(doc.getString("price")));
		    	        		if (p.exchange.demanded.size() > 0) {
		    	        			Player tmp = p.exchange.demanded.get(0);
		    	        			p.teamName = tmp.teamName;
		    	        			p.lastName = tmp.lastName;
		    	        			p.playerId = tmp.playerId;
		    	        			p.clubId = tmp.clubId;
		    	        		}
		    	        	}
		    	        }
	    				break;
	    			case avgPoints:
		    			p.avgPoints = value;
	    				break;
	    			case hasAcceptedOffer:
		    			p.hasAcceptedOffer = parseBoolean(value);
	    				break;
					case error:
		    			FileLogger.log("JSONParsePlayer", "error: " + value);
		    			break;
					case players:
	    			default:
	    			}
	    		}
	        	if (p.ownerId == -1)
	        		p.ownerId = defaultOwnerId;
	        	// Entries with playerId 0 and no trade offer are dropped; updateDaysLeft runs only
	        	// for kept players.
	        	if (p.playerId != 0 || p.exchange != null) {
	        		p.updateDaysLeft();
	        		players.add(p);
	            }
	    	}
		} catch (Exception e) {
			if (reportErrors) {
		    	StringWriter sw = new StringWriter();
		    	PrintWriter pw = new PrintWriter(sw);
		    	e.printStackTrace(pw);
		    	FileLogger.log("JSONParsePlayer", sw.toString() );
		    	failed = true;
			}
		}
	}

	
	@Override
    public boolean isParseFailed() {
		return failed;
	}

	/**
	 * Writes SessionManager fields from the parsed tactic and the current sportType. sportType 1
	 * sets fixed values even when no tactic was parsed.
	 */
	public void applyTactic() {
		// sportType 1 always gets one defender, one midfielder, two strikers and one goalkeeper,
		// whatever the tactic.
		if (SessionManager.sportType == 1) {
			SessionManager.defenderCount = 1;
			SessionManager.midfieldCount = 1;
			SessionManager.strikerCount = 2;
			SessionManager.goalkeeperCount = 1;
		} else {
			// With no parsed tactic the counts from earlier calls are left alone.
			if (tactic == -1)
				return;
			// For sportType 0, tactics outside 0 to 11 only set goalkeeperCount.
			if (SessionManager.sportType == 0) {
				SessionManager.goalkeeperCount = 1;
				// Each case 0 to 11 splits ten outfield players, e.g. tactic 3 gives 4 defenders,
				// 3 midfielders and 3 strikers.
				switch (tactic) {
					case 0: 
						SessionManager.defenderCount = 4;
						SessionManager.midfieldCount = 4;
						SessionManager.strikerCount = 2;
						break;
					case 1: 
			    		SessionManager.defenderCount = 3;
			    		SessionManager.midfieldCount = 4;
			    		SessionManager.strikerCount = 3;
			    		break;
					case 2: 
						SessionManager.defenderCount = 3;
			    		SessionManager.midfieldCount = 5;
			    		SessionManager.strikerCount = 2; 
			    		break;
					case 3: 
						SessionManager.defenderCount = 4;
			    		SessionManager.midfieldCount = 3;
			    		SessionManager.strikerCount = 3; 
			    		break;
					case 4: 
						SessionManager.defenderCount = 4;
			    		SessionManager.midfieldCount = 5;
			    		SessionManager.strikerCount = 1; 
			    		break;
					case 5: 
						SessionManager.defenderCount = 3;
			    		SessionManager.midfieldCount = 6;
			    		SessionManager.strikerCount = 1; 
			    		break;
					case 6: 
						SessionManager.defenderCount = 4;
			    		SessionManager.midfieldCount = 2;
			    		SessionManager.strikerCount = 4; 
			    		break;
					case 7: 
						SessionManager.defenderCount = 5;
			    		SessionManager.midfieldCount = 3;
			    		SessionManager.strikerCount = 2; 
			    		break;
					case 8: 
			    		SessionManager.defenderCount = 5;
			    		SessionManager.midfieldCount = 4;
			    		SessionManager.strikerCount = 1; 
			    		break;
					case 9: 
			    		SessionManager.defenderCount = 3;
			    		SessionManager.midfieldCount = 3;
			    		SessionManager.strikerCount = 4; 
			    		break;
					case 10: 
						SessionManager.defenderCount = 4;
			    		SessionManager.midfieldCount = 6;
			    		SessionManager.strikerCount = 0;
			    		break; 
					case 11: 
						SessionManager.defenderCount = 5;
			    		SessionManager.midfieldCount = 2;
			    		SessionManager.strikerCount = 3; 
			    		break; 
				}
			}
			// For sportType 2, tactics 1 to 3 set their own goalkeeperCount and return. Tactics 0 and
			// 4 fall through to goalkeeperCount 2. Others change nothing.
			if (SessionManager.sportType == 2) {
				// Example: tactic 0 gives 4 defenders, 4 midfielders, 2 strikers and then 2
				// goalkeepers below.
				switch (tactic) {
					case 0: 
						SessionManager.strikerCount = 2;
						SessionManager.midfieldCount = 4;
						SessionManager.defenderCount = 4;
						break;
					case 1: 
			    		SessionManager.strikerCount = 1;
			    		SessionManager.midfieldCount = 5;
			    		SessionManager.defenderCount = 5;
						SessionManager.goalkeeperCount = 1;
			    		return;
					case 2: 
						SessionManager.strikerCount = 3;
			    		SessionManager.midfieldCount = 3;
			    		SessionManager.defenderCount = 3;
						SessionManager.goalkeeperCount = 3;
						return;
					case 3: 
						SessionManager.strikerCount = 2;
			    		SessionManager.midfieldCount = 5;
			    		SessionManager.defenderCount = 4;
						SessionManager.goalkeeperCount = 1;
			    		return;
					case 4: 
			    		SessionManager.strikerCount = 1;
			    		SessionManager.midfieldCount = 4;
			    		SessionManager.defenderCount = 5;
						break;
					default:
						return;
				}
				SessionManager.goalkeeperCount = 2;
			}
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Player> getPlayers() {
		return players;
	}
	
	/**
	 * Maps each accepted JSON key to a JsonTag; once the map exists it is reused unchanged.
	 * Several spellings share one tag, and keys read elsewhere are marked ignored so the loop
	 * skips them quietly.
	 */
	public void initTagMap() {
		if (tagsByName != null) return;
		
		tagsByName = new HashMap<String, JsonTag>();
		tagsByName.put("status", JsonTag.status);
		tagsByName.put("tradablestatus", JsonTag.status);
		tagsByName.put("players", JsonTag.players);
		tagsByName.put("id", JsonTag.playerid);
		tagsByName.put("playerid", JsonTag.playerid);
		tagsByName.put("playername", JsonTag.playername);
		tagsByName.put("name", JsonTag.playername);
		tagsByName.put("clubid", JsonTag.clubid);
		tagsByName.put("club_id", JsonTag.clubid);
		tagsByName.put("clubId", JsonTag.clubid);
		tagsByName.put("club", JsonTag.club);
		tagsByName.put("clubName", JsonTag.club);
		tagsByName.put("recommendedprice", JsonTag.recommendedprice);
		tagsByName.put("quotedprice", JsonTag.quotedprice);
		tagsByName.put("points", JsonTag.points);
		tagsByName.put("date", JsonTag.date);
		tagsByName.put("ownerid", JsonTag.ownerid);
		tagsByName.put("owner_id", JsonTag.ownerid);
		tagsByName.put("ownerId", JsonTag.ownerid);
		tagsByName.put("quote", JsonTag.quotedprice);
		tagsByName.put("owner", JsonTag.owner);
		tagsByName.put("ownername", JsonTag.owner);
		tagsByName.put("ownerName", JsonTag.owner);
		tagsByName.put("owner_name", JsonTag.owner);
		tagsByName.put("position", JsonTag.position);
		// offers
		tagsByName.put("offerid", JsonTag.offerId);
		// Governed by useQuotedPrice, which decides between value and offerAmount.
		tagsByName.put("price", JsonTag.offer);
		tagsByName.put("fromuserid", JsonTag.offerById);
		tagsByName.put("fromusername", JsonTag.offerBy);
		tagsByName.put("datecreated", JsonTag.offerDate);
		tagsByName.put("datechanged", JsonTag.offerDateChange);
		tagsByName.put("datecreatedLong", JsonTag.offerDateLong);
		tagsByName.put("tradable_placed", JsonTag.offerDateLong);
		tagsByName.put("datechangedLong", JsonTag.offerDateChangeLong);
		tagsByName.put("offerstate", JsonTag.offerStatus);
		tagsByName.put("offerstatus", JsonTag.offerStatus);
		tagsByName.put("offer_type", JsonTag.offerType);
		// The receiver of an offer is stored as the player's owner.
		tagsByName.put("touserid", JsonTag.ownerid);
		tagsByName.put("tousername", JsonTag.owner);
		// own sale/purchases 
		tagsByName.put("purchaseprice", JsonTag.purchaseprice);
		tagsByName.put("purchase_price", JsonTag.purchaseprice);
		tagsByName.put("purchasedate", JsonTag.purchasedate);
		tagsByName.put("purchase_date", JsonTag.purchasedate);
		tagsByName.put("purchasedays", JsonTag.purchasedays);
		tagsByName.put("inlineup", JsonTag.inlineup);
		tagsByName.put("status_info", JsonTag.status_info);
		tagsByName.put("statusinfo", JsonTag.status_info);
		// own team 
		tagsByName.put("error", JsonTag.error);
		tagsByName.put("type", JsonTag.position);
		tagsByName.put("last_points", JsonTag.last_points);
		tagsByName.put("lastpoints", JsonTag.last_points);
		tagsByName.put("isonwatchlist", JsonTag.isonwatchlist);
		tagsByName.put("on_watchlist", JsonTag.isonwatchlist);
		tagsByName.put("watched", JsonTag.isonwatchlist);
		tagsByName.put("onexchangemarket", JsonTag.onexchangemarket);
		tagsByName.put("on_market", JsonTag.onexchangemarket);
		tagsByName.put("starter", JsonTag.inlineup);
		tagsByName.put("nextseason", JsonTag.nextseason);
		tagsByName.put("pos", JsonTag.position);
        tagsByName.put("tactic", JsonTag.tactic);
        tagsByName.put("averagePoints", JsonTag.avgPoints);
        tagsByName.put("hasAcceptedOffer", JsonTag.hasAcceptedOffer);

        // ignored
		tagsByName.put("bid", JsonTag.ignored);
		tagsByName.put("datetime", JsonTag.ignored);
        // trade json
        tagsByName.put("tradablesDemanded", JsonTag.ignored);
        tagsByName.put("tradablesOffered", JsonTag.ignored);
        // club match info
        tagsByName.put("next_match_id", JsonTag.ignored);
        tagsByName.put("next_match_guest_id", JsonTag.ignored);
        tagsByName.put("next_match_guest_name", JsonTag.ignored);
        tagsByName.put("next_match_home_id", JsonTag.ignored);
        tagsByName.put("next_match_home_name", JsonTag.ignored);
        tagsByName.put("next_match_kickoff", JsonTag.ignored);
        tagsByName.put("last_points_in_my_team", JsonTag.ignored);
        tagsByName.put("played_games", JsonTag.ignored);
        tagsByName.put("lockeduntil", JsonTag.ignored);
        // match info
        tagsByName.put("matchday", JsonTag.ignored);
        tagsByName.put("yellow", JsonTag.ignored);
        tagsByName.put("penalties", JsonTag.ignored);
        tagsByName.put("m_in", JsonTag.ignored);
        tagsByName.put("m_out", JsonTag.ignored);
        tagsByName.put("goals", JsonTag.ignored);
        tagsByName.put("red", JsonTag.ignored);
        tagsByName.put("yellowred", JsonTag.ignored);
		tagsByName.put("grade", JsonTag.ignored);
		tagsByName.put("grade_status", JsonTag.ignored);
		tagsByName.put("last_updated", JsonTag.ignored);
	}
}
