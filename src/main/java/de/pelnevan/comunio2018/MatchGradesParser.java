/*
 * Attaches grade lists to the matches of a Matchday. Each key of the grades object is taken as a
 * match id. For each match with that id, the first inner array is parsed into leaders and the
 * second into tippers, each by a fresh PlayerJsonParser.
 */
package de.pelnevan.comunio2018;

import de.pelnevan.comunio2018.data.Match;
import de.pelnevan.comunio2018.data.Matchday;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchGradesParser extends BaseJsonParser {

    public void parseGrades(JSONObject grades, Matchday matchday) {
        Iterator<?> keys = grades.keys();
        String key;
        while (keys.hasNext()) {
            key = (String) keys.next();
            int matchId = parseIntOrZero(key);
            for (Match match : matchday.matches) {
                if (match.matchId == matchId) {
                    try {
                        // A missing or non-array entry throws JSONException, which is printed and
                        // leaves that match's leaders and tippers as they were; the other keys are
                        // still processed.
                        JSONArray jsonLeaders = grades.getJSONArray(key).getJSONArray(0);
                        JSONArray jsonTippers = grades.getJSONArray(key).getJSONArray(1);
                        PlayerJsonParser leadersParser = new PlayerJsonParser();
                        leadersParser.parseArray(jsonLeaders, false);
                        match.leaders = leadersParser.getPlayers();
                        PlayerJsonParser tippersParser = new PlayerJsonParser();
                        tippersParser.parseArray(jsonTippers, false);
                        match.tippers = tippersParser.getPlayers();
                        FileLogger.log("JSONParseMatchGrades", "YAY");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
