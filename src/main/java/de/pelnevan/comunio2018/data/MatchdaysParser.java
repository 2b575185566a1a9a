/*
 * Parses a schedule response whose optional "prev" and "next" objects each carry a status and a
 * matchdays array into one ScheduleList of Matchday objects. Each call to parse adds to the same
 * list, which getMatchdays returns. On a JSON error the parser stops and sets failed, while
 * matchdays added before the error remain in the list.
 */
package de.pelnevan.comunio2018.data;

import de.pelnevan.comunio2018.content.ScheduleList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchdaysParser {
    private final ScheduleList matchdays;
    private boolean failed;

    public MatchdaysParser() {
        this.matchdays = new ScheduleList();
        failed=false;
    }

    /**
     * A missing or non-integer value becomes 0 instead of aborting the parse.
     */
    private int safeReadInteger(JSONObject jsonMatch, String name) {
        try{
            return jsonMatch.getInt(name);
        }catch (JSONException ex){
            return 0;
        }
    }

    /**
     * A missing tip becomes -1, which Match shows as "-" and scores as 0 points.
     */
    private int safeReadTipGoals(JSONObject jsonMatch, String name) {
        try{
            return jsonMatch.getInt(name);
        }catch (JSONException ex){
            return -1;
        }
    }

    private void parseMatchdays(JSONArray jsonMatchdays) throws JSONException {
        for (int i=0;i<jsonMatchdays.length();i++){
            JSONObject jsonMatchday = jsonMatchdays.getJSONObject(i);
            Matchday matchday = new Matchday();
            matchday.eventId=jsonMatchday.getInt("event_id");
            matchday.eventName=jsonMatchday.getString("event");
            JSONArray jsonMatches = jsonMatchday.getJSONArray("matches");
            for (int m=0;m<jsonMatches.length();m++) {
                JSONObject jsonMatch = jsonMatches.getJSONObject(m);
                Match match = new Match();
                // Required keys use getInt/getString, so a missing one throws, ends the whole
                // parse and drops this partly built matchday; earlier matchdays stay in the list.
                match.homeId = jsonMatch.getInt("home_id");
                match.guestId = jsonMatch.getInt("guest_id");
                match.homeGoals = safeReadInteger(jsonMatch, "home_goals");
                match.guestGoals = safeReadInteger(jsonMatch, "guest_goals");
                match.points = safeReadInteger(jsonMatch, "points");
                match.matchId = jsonMatch.getInt("match_id");
                match.gameday = jsonMatch.getInt("gameday");
                match.homeTip = safeReadTipGoals(jsonMatch, "hometip");
                match.guestTip = safeReadTipGoals(jsonMatch, "guesttip");
                match.guestName = jsonMatch.getString("guest");
                match.homeName = jsonMatch.getString("home");
                // Only the text "true" in any case sets kickedOff; any other value leaves it
                // false.
                match.kickedOff = jsonMatch.getString("kickoff").equalsIgnoreCase("true");
                match.dateTimeIso = jsonMatch.getString("dateTimeISO");
                match.odd1 = jsonMatch.getString("odd1");
                // Empty odds are turned into "-", the same placeholder as the Match constructor.
                if (match.odd1.length() == 0) {
                    match.odd1 = "-";
                }
                match.odd2 = jsonMatch.getString("odd2");
                if (match.odd2.length() == 0) {
                    match.odd2 = "-";
                }
                match.oddX = jsonMatch.getString("oddx");
                if (match.oddX.length() == 0) {
                    match.oddX = "-";
                }
                matchday.matches.add(match);
            }
            matchdays.add(matchday);
        }
    }

    private void parseMatchdayPage(JSONObject jsonObj) throws JSONException {
        // A page without status "ok" (in any case) or without matchdays is skipped without setting
        // failed.
        if (jsonObj.has("status") &&
                jsonObj.getString("status").equalsIgnoreCase("ok") &&
                jsonObj.has("matchdays")) {
            parseMatchdays(jsonObj.getJSONArray("matchdays"));
        }
    }

    public ScheduleList getMatchdays() {
        return matchdays;
    }

    public void parse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // "prev" is handled before "next", so its matchdays are added first; a response with
            // neither key leaves the list empty and is not a failure.
            if (jsonObj.has("prev")){
                parseMatchdayPage(jsonObj.getJSONObject("prev"));
            }
            if (jsonObj.has("next")){
                parseMatchdayPage(jsonObj.getJSONObject("next"));
            }
        } catch (JSONException e) {
            // Also reached for text that is not JSON; failed is never reset by a later successful
            // call.
            failed=true;
        }

    }

    public boolean hasFailed() {
        return failed;
    }
}
