/*
 * Base for parsers of a JSON response whose root object carries a "status" and a list of entries,
 * given either as an array or as an object whose values are the entries. parseResponse checks, in
 * order, the root tag, a status of "ok" in any case, and the list tag. It turns an
 * object-of-objects into an array with objectValuesToArray and hands the result to parseArray. The
 * base parseArray only logs, so a concrete parser has to supply it. The optInt, optString and
 * parseBoolean helpers turn absent or unreadable values into 0, "" or false instead of throwing.
 */
package de.pelnevan.comunio2018;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonParser {

    /**
     * One constant per JSON key name a parser may map to, plus none; this class only declares
     * them.
     */
    protected enum JsonTag {
        none, status, error, num, id, username, points, teamvalue, livepoints, badgesInfo, badgeamount, badgename, type, lastPoints, negativebudget, lastEventId, blocked, events, eventid, eventgame, eventname, eventplayerid, eventplayer, home_id, home_name, home_goals, guest_id, guest_name, guest_goals, kickoff, prev_event, next_event, listnum, name, userid, matchdaykey, started, date, expected_lineup_link, match_discussion_link, match_talk_link, match_id, match_has_grades, match_has_started, players, playerid, playername, clubid, club, recommendedprice, quotedprice, ownerid, owner, position, offerId, offer, offerById, offerBy, offerDate, offerDateChange, offerDateLong, offerDateChangeLong, offerStatus, offerType, purchaseprice, purchasedate, purchasedays, inlineup, status_info, last_points, isonwatchlist, nextseason, tactic, onexchangemarket, avgPoints, hasAcceptedOffer, ignored;
    }

    HashMap<String, JsonTag> tagsByName = null;
    /**
     * Set only by parseResponse, and only when mustExist is true and the response never reached
     * parseArray. Nothing here resets it, so one failure stays reported for the life of the
     * instance.
     */
    boolean parseFailed = false;

    /**
     * Any exception gives 0, so null, empty, non-numeric and out-of-int-range text all read as 0:
     * "12" gives 12, while "12a" and "" give 0.
     */
    int parseIntOrZero(String i) {
        try {
            return Integer.parseInt(i);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * An absent key, a JSONException or text that does not parse as an int all give 0, so callers
     * cannot tell a missing value from a real 0.
     */
    int optInt(JSONObject json, String tag) {
        try {
            if (json.has(tag)) {
                return parseIntOrZero(json.getString(tag));
            }
        } catch (JSONException e) {

        }
        return 0;

    }

    /**
     * @param mustExist
     *            if false and request is malformed nothing happens
     */
    public void parseResponse(String rootTag, String arrayTag, String resp, boolean mustExist) {
        // A syntax error in resp throws here and ends in the catch, which counts as a malformed
        // response.
        try {
            JSONObject respJson = new JSONObject(resp);
            if (respJson.has(rootTag)) {
                JSONObject rootObject = respJson.getJSONObject(rootTag);
                if (rootObject.has("status")) {
                    String statusTag = rootObject.getString("status");
                    if (statusTag.equalsIgnoreCase("ok")) {
                        if (rootObject.has(arrayTag)) {
                            // optJSONArray gives null when the entry is not an array, which is the
                            // cue to try the object-of-objects form.
                            JSONArray playerArray = rootObject.optJSONArray(arrayTag);
                            if (playerArray == null) {
                                playerArray = objectValuesToArray(rootObject, arrayTag);
                            }
                            if (playerArray == null){
                                // neither form: this counts as a malformed response below
                                FileLogger.log("parsebase", "this is neither object nor array");
                            } else {
                                parseArray(playerArray, mustExist);
                                // Returning here means a parse that gets this far leaves
                                // parseFailed to parseArray.
                                return;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on every path that did not call parseArray: a missing root or list tag, a
        // missing or non-ok status, a list that is neither form, or a JSON error. With mustExist
        // false, all of these are silently ignored.
        if (mustExist) {
            parseFailed = true;
        }
    }

    void parseArray(JSONArray array, boolean mustExist) {
        FileLogger.log("NOT IMPLEMENTED HERE");
    }

    public boolean isParseFailed() {
        return parseFailed;
    }

    /**
     * Both an absent key and a JSONException give "", so an empty value and a missing one look the
     * same.
     */
    String optString(JSONObject json, String tag) {
        try {
            if (json.has(tag)) {
                return json.getString(tag);
            }
            return "";
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Only "true" in any case, or text that parses to 1, gives true. For example "0", "2", "yes"
     * and "" all give false. The argument must not be null, since equalsIgnoreCase is called on
     * it.
     */
    boolean parseBoolean(String i) {
        if (i.equalsIgnoreCase("true"))
            return true;
        if (parseIntOrZero(i) == 1)
            return true;
        return false;
    }

    /**
     * Collects the values of the object at arrayName into a new array and drops their keys; the
     * order is whatever the keys iterator yields. Gives null when the entry is not an object, or
     * when any value is not an object, because getJSONObject then throws.
     */
    protected JSONArray objectValuesToArray(JSONObject o, String arrayName) {
        try {
            JSONObject jplayerMap = o.optJSONObject(arrayName);
            if (jplayerMap == null)
                return null;
            Iterator<String> iter = jplayerMap.keys();
            JSONArray array = new JSONArray();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject tmp = jplayerMap.getJSONObject(key);
                array.put(tmp);
            }
            return array;
        } catch (JSONException e) {

        }
        return null;
    }

}
