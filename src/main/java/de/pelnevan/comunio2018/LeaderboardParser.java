/*
 * Parses a leaderboard array into ManagerItem objects and a flat list of event players. parseArray
 * clears both lists and the parseFailed flag, then walks each manager object. It sends the
 * manager's "badgesInfo" array to parseBadges, which attaches Badge objects to that manager, and
 * its "events" array to parseEvents, which appends Player entries to the shared events list. One
 * tagsByName map, built by initTags, serves manager, badge and event objects alike. rankManagers
 * is a separate static step that derives current and previous ranks from a given list.
 */
package de.pelnevan.comunio2018;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardParser extends BaseJsonParser {

    /**
     * Both lists are owned by the parser, cleared at the start of every parseArray and returned
     * directly by the getters.
     */
    private final ArrayList<ManagerItem> managers;
    private final ArrayList<Player> events;
    private int ownId;
    public boolean ready;

    /**
     * ownId falls back to -1 when SessionManager has no current user.
     */
    public LeaderboardParser() {
        managers = new ArrayList<>();
        events = new ArrayList<>();
        ownId = -1;
        ready = false;
        if (SessionManager.currentUser != null) {
            ownId = SessionManager.currentUser.userId;
        }
    }

    /**
     * Reads each badge object's id, amount and name into a new Badge added to the manager. Any
     * exception ends the loop with a log line: badges added before it stay, the failing one is
     * lost, and parseFailed is not touched.
     */
    private void parseBadges(ManagerItem manager, JSONArray jsonBadges) {
        try {
            for(int i = 0; i < jsonBadges.length(); i++)
            {
                JSONObject jsonBadge = jsonBadges.getJSONObject(i);
                Iterator<?> keys = jsonBadge.keys();
                String key, value;
                JsonTag tag;
                Badge badge = new Badge();
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    tag = tagsByName.get(key);
                    value = jsonBadge.getString(key);
                    if (tag == null) {
                        FileLogger.log("JSONParseLeaderboard", "tag not known: "
                                + key + " value " + value);
                        continue;
                    }
                    switch (tag) {
                        case id:
                            badge.badgeId = parseIntOrZero(value);
                            break;
                        case badgeamount:
                            badge.amount = parseIntOrZero(value);
                            break;
                        case badgename:
                            badge.badgeName = value;
                            break;
                        default:
                            break;
                    }
                }
                manager.badges.add(badge);
            }
        } catch (Exception e) {
            FileLogger.log("JSONParseLeaderboard", "could not parse badge");
        }
    }

    /**
     * Sorts twice: first by the points before the last matchday, with currentRank set from the
     * incoming order, then by the current points again. previousPoints is points minus
     * pointsDelta, e.g. 120 points with a delta of 15 gives 105.
     */
    public static void rankManagers(ArrayList<ManagerItem> managers) {
        // A null list is ignored; an empty one passes through both loops and sorts unchanged.
        if (managers == null) {return;}
        for (int i = 0; i < managers.size(); i++) {
            ManagerItem manager = managers.get(i);
            // currentRank is 1-based and reflects only the incoming order, so the list should
            // arrive sorted by current standing.
            manager.currentRank = i + 1;
            manager.previousPoints = manager.points - manager.pointsDelta;
            manager.byPreviousPoints = true;
        }
        // previousRank is taken from the order after the first sort, and the second sort runs after
        // byPreviousPoints is cleared; swapping these steps changes which ranks are recorded.
        Collections.sort(managers);
        FileLogger.log("SORTED");
        for (int i = 0; i < managers.size(); i++) {
            ManagerItem manager = managers.get(i);
            manager.previousRank = i + 1;
            manager.byPreviousPoints = false;
        }
        Collections.sort(managers);
    }

    /**
     * Builds one Player per event object and appends it to the shared events list.
     */
    private void parseEvents(ManagerItem manager, JSONArray jsonEvents) {
        try {
            for(int i = 0; i < jsonEvents.length(); i++)
            {
                JSONObject jsonEvent = jsonEvents.getJSONObject(i);
                Iterator<?> keys = jsonEvent.keys();
                String key, value;
                JsonTag tag;
                Player player = new Player();
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    tag = tagsByName.get(key);
                    value = jsonEvent.getString(key);
                    if (tag == null) {
                        FileLogger.log("JSONParseLeaderboard", "tag not known: "
                                + key + " value " + value);
                        continue;
                    }
                    // Inside this switch, continue skips the log line at the end of the loop and
                    // break reaches it, so only points, unknown starter values, decoding failures
                    // and non-empty event names are logged.
                    switch (tag) {
                        case eventplayerid:
                            player.playerId = parseIntOrZero(value);
                            continue;
                        case lastPoints:
                            // The points text carries a state: "5*" gives substitute and 5, "(7)"
                            // gives scoredbutnotinlineup and 7, exactly "-" gives didnotscore and
                            // 0, and anything else counts as scored with the number as written, so
                            // "-3" counts as scored.
                            if (value.contains("*")) {
                                player.pointsState = Player.PointsState.substitute;
                                value = value.replace("*", "");
                            } else if (value.contains("(")) {
                                player.pointsState = Player.PointsState.scoredbutnotinlineup;
                                value = value.replace("(", "");
                                value = value.replace(")", "");
                            } else {
                                if (value.compareTo("-") == 0) {
                                    player.pointsState = Player.PointsState.didnotscore;
                                    value = "0";
                                } else {
                                    player.pointsState = Player.PointsState.scored;
                                }
                            }
                            player.lastPoints = parseIntOrZero(value);
                            value = "lastpoints: " + value;
                            break;
                        case inlineup:
                            // An empty starter value is skipped without logging. Each of the three
                            // recognised values, ignoring case, sets isSubstitute and inLineup to
                            // its own fixed pair without logging; any other value leaves both
                            // unchanged and is logged as unknown.
                            if (value.length() == 0) {continue;}
                            if (value.equalsIgnoreCase("true")) {
                                player.isSubstitute = true;
                                player.inLineup = false;
                                continue;
                            } else if (value.equalsIgnoreCase("false")) {
                                player.isSubstitute = false;
                                player.inLineup = false;
                                continue;
                            } else if (value.equalsIgnoreCase("substitute")) {
                                player.isSubstitute = false;
                                player.inLineup = true;
                                continue;
                            } else {
                                value = "unknown value for starter: " + value;
                            }
                            break;
                        case eventplayer:
                            try {
                                // The text goes through a UTF-8 encode and decode, then the HTML
                                // entity for an apostrophe becomes a plain apostrophe before the
                                // name is stored.
                                byte[] ptext = value.getBytes("UTF-8");
                                value = new String(ptext, "UTF-8");
                                value = value.replace("&#039;", "'");
                                player.lastName = value;
                                continue;
                            } catch (UnsupportedEncodingException e) {
                                value = "EXCEPTION";
                            }
                            break;
                        case eventname:
                            // Only "goal", ignoring case, counts toward pointsTotal. -10000 is
                            // treated as an unset total, so the first goal sets it to 1 and each
                            // later goal adds one; e.g. two goal events starting from -10000 give
                            // 2. Empty names are skipped without logging.
                            if (value.length() > 0) {
                                if (value.equalsIgnoreCase("goal")){
                                    if (player.pointsTotal == -10000) {
                                        player.pointsTotal = 1;
                                    } else {
                                        player.pointsTotal++;
                                    }
                                }
                                value = "EVENT: " + value;
                            } else {
                                continue;
                            }
                            break;
                        default:
                            continue;
                    }
                    FileLogger.log("JSONParseLeaderboard", value);
                }
                // Events whose playerId stayed 0, because the key was missing or gave 0, are
                // dropped.
                if (player.playerId != 0) {
                    events.add(player);
                }
            }
        } catch (Exception e) {
            // An exception stops only the remaining events of this array; players already added
            // stay, and the manager loop in parseArray carries on.
            FileLogger.log("JSONParseLeaderboard", "could not parse event");
        }
    }

    /**
     * Rebuilds managers and events from scratch on each call. A non-object element or any other
     * exception ends the whole loop, losing the manager being built and all later ones.
     */
    @Override
    public void parseArray(JSONArray array, boolean warnOnFail) {
        initTags();
        managers.clear();
        events.clear();
        parseFailed = false;
        try {
            FileLogger.log("JSONParseLeaderboard", "Manager: " + array.length());
            JSONObject jsonObject;
            Iterator<?> keys;
            String key, value;
            JsonTag tag;
            ManagerItem manager;
            for (int i = 0; i < array.length(); i++) {
                jsonObject = array.getJSONObject(i);
                keys = jsonObject.keys();
                manager = new ManagerItem();
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    tag = tagsByName.get(key);
                    // The two array-valued keys are handed off before the value is read as a
                    // string, since everything after this works on text.
                    if (tag == JsonTag.badgesInfo) {
                        parseBadges(manager, jsonObject.getJSONArray(key));
                        continue;
                    } else if (tag == JsonTag.events) {
                        parseEvents(manager, jsonObject.getJSONArray(key));
                        continue;
                    }
                    value = jsonObject.getString(key);
                    if (tag == null) {
                        FileLogger.log("JSONParseLeaderboard", "tag not known: "
                                + key + " value " + value);
                        continue;
                    }
                    switch (tag) {
                        case num:
                            manager.position = parseIntOrZero(value);
                            break;
                        case id:
                            manager.userId = parseIntOrZero(value);
                            break;
                        case username:
                            manager.name = value;
                            break;
                        case points:
                            manager.points = parseIntOrZero(value);
                            break;
                        case teamvalue:
                            manager.teamValue = parseIntOrZero(value);
                            break;
                        case livepoints:
                            // Kept as the raw string, not parsed.
                            manager.livePoints = value;
                            break;
                        case blocked:
                            // any non-zero value marks the manager blocked
                            manager.blocked = parseIntOrZero(value) != 0;
                            break;
                        case negativebudget:
                            manager.negativeBudget = parseIntOrZero(value) != 0;
                            break;
                        case type:
                            // The account type sets accountType: PRO is 2, PLUS is 1,
                            // anything else is 0.
                            if (value.compareToIgnoreCase("PRO") == 0) {
                                manager.accountType = 2;
                            } else if (value.compareToIgnoreCase("PLUS") == 0) {
                                manager.accountType = 1;
                            } else {
                                manager.accountType = 0;
                            }
                            break;
                        case lastPoints:
                            // The manager's lastpoints value becomes pointsDelta, which
                            // rankManagers subtracts from points.
                            manager.pointsDelta = parseIntOrZero(value);
                            break;
                        case error:
                            FileLogger.log("JSONParseLeaderboard", "error: " + value);
                            break;
                        default:
                            // Known tags with no manager field, such as lastEventId or the badge
                            // "name" key, are skipped without logging; a manager's "name" key
                            // therefore never sets manager.name, which comes from "username".
                            continue;
                    }
                }
                managers.add(manager);
            }
        } catch (Exception e) {
            if (warnOnFail) {
                StringWriter outputWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(outputWriter));
                String stacktrace = outputWriter.toString();
                FileLogger.log("JSONParseLeaderboard", stacktrace);
                parseFailed = true;
            }
        }
        // Runs after the catch, so even a partial list is sorted by ManagerItem's ordering.
        Collections.sort(managers);
    }

    public ArrayList<ManagerItem> getManagers() {
        return managers;
    }
    public ArrayList<Player> getEvents() {return events;}

    public void initTags() {
        // The map is shared by managers, badges and events, so a key means the same tag at every
        // level: "id" and "userid" both give id, which is a manager's userId but a badge's
        // badgeId, and "lastpoints" in either spelling is a manager's pointsDelta but an event's
        // lastPoints.
        if (tagsByName == null) {
            tagsByName = new HashMap<>();
            tagsByName.put("num", JsonTag.num);
            tagsByName.put("id", JsonTag.id);
            tagsByName.put("userid", JsonTag.id);
            tagsByName.put("username", JsonTag.username);
            tagsByName.put("points", JsonTag.points);
            tagsByName.put("teamscore", JsonTag.teamvalue);
            tagsByName.put("livepoints", JsonTag.livepoints);
            tagsByName.put("type", JsonTag.type);
            tagsByName.put("lastpoints", JsonTag.lastPoints);
            tagsByName.put("lastPoints", JsonTag.lastPoints);
            tagsByName.put("negativebudget", JsonTag.negativebudget);
            tagsByName.put("lastEventId", JsonTag.lastEventId);
            tagsByName.put("blocked", JsonTag.blocked);
            tagsByName.put("starter", JsonTag.inlineup);
            tagsByName.put("events", JsonTag.events);
            tagsByName.put("eventgame", JsonTag.eventgame);
            tagsByName.put("eventname", JsonTag.eventname);
            tagsByName.put("eventplayerid", JsonTag.eventplayerid);
            tagsByName.put("eventplayer", JsonTag.eventplayer);
            tagsByName.put("badgesInfo", JsonTag.badgesInfo);
            tagsByName.put("amount", JsonTag.badgeamount);
            tagsByName.put("name", JsonTag.badgename);
            tagsByName.put("none", JsonTag.none);
            tagsByName.put("error", JsonTag.error);
        }
    }
}
