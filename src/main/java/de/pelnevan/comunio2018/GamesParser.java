/*
 * Turns a live-games JSON response into one Matchday held by the parser. parseResponse reads the
 * first "eventinfos" entry through parseEventInfo, which fills the matchday-level fields. It then
 * rebuilds the "nextgames" object into an array and passes it to parseArray, which builds one
 * Match per game object and appends it to gameData.matches. Both parse methods look keys up in the
 * shared tagsByName map, built lazily by initTags, and report failures through the inherited
 * parseFailed flag and the "comjsonparsecurrentgames" log. A kickoff in any game replaces the
 * event-level date.
 */
package de.pelnevan.comunio2018;

import de.pelnevan.comunio2018.data.Match;
import de.pelnevan.comunio2018.data.Matchday;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

// data returned as JSONObject
public class GamesParser extends BaseJsonParser {
    /**
     * Filled across calls and returned by getGameData; parseArray only appends matches, so each
     * call adds to the same list rather than replacing it.
     */
    private final Matchday gameData = new Matchday();
    /**
     * Day-month text of the first kickoff seen by this instance; empty means none yet. It is never
     * reset, so later parseArray calls keep the same range start.
     */
    private String firstKickoff = "";

    /**
     * Copies the matchday-level fields of one event info object into gameData. Keys with no tag
     * are logged and skipped, and known tags not handled below fall to default and are ignored.
     * The try wraps the whole loop, so an exception on one key keeps the fields already set and
     * skips the rest.
     */
    private void parseEventInfo(JSONObject jsonObject, boolean warnOnFail) {
        // initTags builds tagsByName if it is still null; the lookup below needs the map.
        initTags();
        try {
            Iterator<?> keys = jsonObject.keys();
            String key, value;
            JsonTag tag;
            while (keys.hasNext()) {
                key = (String) keys.next();
                tag = tagsByName.get(key);
                // The value is read before the tag check so that unknown keys can be logged
                // together with it.
                value = jsonObject.getString(key);

                if (tag == null) {
                    FileLogger.log("comjsonparsecurrentgames", "tag not known: "
                            + key + " value " + value);
                    continue;
                }

                switch (tag) {
                    case eventid:
                        gameData.eventId = parseIntOrZero(value);
                        break;
                    case next_event:
                        // The "next" key is stored as nextId and "prev" as previousId, following
                        // the tag map in initTags.
                        gameData.nextId = parseIntOrZero(value);
                        break;
                    case prev_event:
                        gameData.previousId = parseIntOrZero(value);
                        break;
                    case eventname:
                        gameData.eventName = value;
                        break;
                    // Only the presence of the key matters; its value is ignored. "started" maps to
                    // match_has_started, which in the event info means the same.
                    case match_has_started:
                    case started:
                        gameData.loaded = true;
                        break;
                    case date:
                        // Uses the same day-month form that parseArray uses for the kickoff range.
                        gameData.dateIso = Player.formatDate(value, Player.dayMonthFormat);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // With warnOnFail false the exception is swallowed: nothing is logged and parseFailed
            // keeps its earlier value.
            if (warnOnFail) {
                StringWriter outputWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(outputWriter));
                String stacktrace = outputWriter.toString();
                FileLogger.log("comjsonparsecurrentgames", stacktrace);
                parseFailed = true;
            }
        }
    }

    /**
     * Builds one Match per object in the array and appends it to gameData.matches; entries that
     * are not JSONObjects are skipped by the null check.
     */
    @Override
    public void parseArray(JSONArray array, boolean warnOnFail) {
        initTags();
        try {
            JSONObject jsonObject;
            for (int i = 0; i < array.length(); i++) {
                jsonObject = array.optJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                Iterator<?> keys = jsonObject.keys();
                String key, value;
                JsonTag tag;
                // A Match is added even when none of its keys are known, with its fields left at
                // their defaults.
                Match match = new Match();
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    tag = tagsByName.get(key);
                    value = jsonObject.getString(key);

                    if (tag == null) {
                        FileLogger.log("comjsonparsecurrentgames", "tag not known: "
                                + key + " value " + value);
                        continue;
                    }

                    switch (tag) {
                        case home_id:
                            match.homeId = parseIntOrZero(value);
                            break;
                        case home_name:
                            match.homeName = value;
                            break;
                        case home_goals:
                            match.homeGoals = parseIntOrZero(value);
                            break;
                        case guest_id:
                            match.guestId = parseIntOrZero(value);
                            break;
                        case guest_name:
                            match.guestName = value;
                            break;
                        case guest_goals:
                            match.guestGoals = parseIntOrZero(value);
                            break;
                        case kickoff:
                            // Two formats of the same kickoff: the full date-time goes on the
                            // match, and value is reused for the day-month form. dateIso is
                            // rewritten on every kickoff as first kickoff plus this kickoff, so it
                            // ends as a range from the first to the last kickoff in processing
                            // order; e.g. kickoffs formatting to A and then B give "A - A" and
                            // then "A - B".
                            match.dateTimeIso = Player.formatDate(value, Player.dateTimeFormat);
                            value = Player.formatDate(value, Player.dayMonthFormat);
                            if (firstKickoff.length() == 0) {
                                firstKickoff = value;
                            }
                            gameData.dateIso = firstKickoff + " - " + value;
                            break;
                        case matchdaykey:
                            // Any game may carry this key; the last one read sets the matchday
                            // number.
                            gameData.number = parseIntOrZero(value);
                            break;
                        case expected_lineup_link:
                            FileLogger.log("comjsonparsecurrentgames", "lineup: " + value);
                            // May be replaced after the loop by a non-empty blog_va_url.
                            match.reportUrl = value;
                            break;
                        case match_discussion_link:
                            FileLogger.log("comjsonparsecurrentgames", "discussion: " + value);
                            match.sportalUrl = value;
                            break;
                        case match_talk_link:
                            FileLogger.log("comjsonparsecurrentgames", "talk: " + value);
                            match.matchUrl = value;
                            break;
                        case status:
                            // A "nok" status, in any case, marks the parse failed but does not
                            // stop it; the match is still built and added.
                            if (value.equalsIgnoreCase("nok")) {
                                parseFailed = true;
                                FileLogger.log("comjsonparsecurrentgames", "NOK result");
                            }
                            break;
                        case match_id:
                            match.matchId = parseIntOrZero(value);
                            break;
                        case match_has_grades:
                            // Only "true", ignoring case, counts; any other text gives false.
                            match.hasGrades = value.equalsIgnoreCase("true");
                            break;
                        case match_has_started:
                            match.started = value.equalsIgnoreCase("true");
                            break;
                        default:
                            break;
                    }
                }
                // blog_va_url has no tag, so the loop logs it as unknown. It is read here, after
                // the loop, so that a non-empty value replaces the lineup link in reportUrl
                // whatever the key order; an empty value keeps the lineup link.
                if (jsonObject.has("blog_va_url")) {
                    String reviewUrl = jsonObject.getString("blog_va_url");
                    if (reviewUrl.length() > 0) {
                        match.reportUrl = reviewUrl;
                    }
                }
                // An exception on any key jumps to the catch before this add, so that match and
                // every later one in the array are dropped.
                gameData.matches.add(match);
            }
        } catch (Exception e) {
            if (warnOnFail) {
                StringWriter outputWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(outputWriter));
                String stacktrace = outputWriter.toString();
                FileLogger.log("comjsonparsecurrentgames", stacktrace);
                parseFailed = true;
            }
        }
    }

    /**
     * Any exception reaching this catch, such as a missing "eventinfos" or "nextgames" or a
     * non-numeric game key, stops the remaining work; event info parsed before it stays in
     * gameData.
     */
    public void parseResponse(JSONObject livegamesJson, boolean warnOnFail) {
        try {
            // Only the first event info entry is read; any others are ignored.
            parseEventInfo(livegamesJson.getJSONArray("eventinfos")
                    .getJSONObject(0), warnOnFail);
            // "nextgames" is an object keyed by position; rebuild it as an array
            JSONArray nextGames = new JSONArray();
            JSONObject jsonGames = livegamesJson.getJSONObject("nextgames");
            Iterator<?> keys = jsonGames.keys();
            String key;
            while (keys.hasNext()) {
                key = (String) keys.next();
                // Each key is used as the array index, so games keep their numeric order; keys "0"
                // and "2" leave a padding entry at index 1, which parseArray skips because it is
                // not a JSONObject.
                nextGames.put(Integer.parseInt(key), jsonGames.get(key));
            }
            // The caller's warnOnFail is not passed on, so errors while parsing the games are
            // neither logged nor flagged.
            parseArray(nextGames, false);
        } catch (Exception e) {
            if (warnOnFail) {
                StringWriter outputWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(outputWriter));
                String stacktrace = outputWriter.toString();
                FileLogger.log("comjsonparsecurrentgames", stacktrace);
                parseFailed = true;
            }
        }
    }

    /**
     * Returns the parser's own Matchday, so later parse calls on this instance keep changing what
     * the caller holds.
     */
    public Matchday getGameData() {
        return gameData;
    }

    /**
     * Built once per instance. "started" is put twice, so the later match_has_started mapping wins;
     * parseEventInfo reads it as the event-level started tag.
     */
    public void initTags() {
        if (tagsByName == null) {
            tagsByName = new HashMap<>();
            tagsByName.put("status", JsonTag.status);
            tagsByName.put("none", JsonTag.none);
            tagsByName.put("error", JsonTag.error);
            tagsByName.put("home_id", JsonTag.home_id);
            tagsByName.put("home_name", JsonTag.home_name);
            tagsByName.put("home_goals", JsonTag.home_goals);
            tagsByName.put("guest_id", JsonTag.guest_id);
            tagsByName.put("guest_name", JsonTag.guest_name);
            tagsByName.put("guest_goals", JsonTag.guest_goals);
            tagsByName.put("kickoff", JsonTag.kickoff);
            tagsByName.put("date", JsonTag.date);
            // Several keys map to tags with other names, e.g. "event" to eventname, "id" to
            // match_id and "grades" to match_has_grades; the switches act on the tag, not the key.
            tagsByName.put("event", JsonTag.eventname);
            tagsByName.put("eventid", JsonTag.eventid);
            tagsByName.put("prev", JsonTag.prev_event);
            tagsByName.put("next", JsonTag.next_event);
            tagsByName.put("matchdaykey", JsonTag.matchdaykey);
            tagsByName.put("started", JsonTag.started);
            tagsByName.put("expected_lineup_link", JsonTag.expected_lineup_link);
            // These keys end in _url while their tags end in _link; a key that does not match
            // exactly becomes an unknown key that is logged and skipped.
            tagsByName.put("match_discussion_url", JsonTag.match_discussion_link);
            tagsByName.put("match_talk_url", JsonTag.match_talk_link);
            tagsByName.put("id", JsonTag.match_id);
            tagsByName.put("grades", JsonTag.match_has_grades);
            tagsByName.put("started", JsonTag.match_has_started);
        }
    }
}
