package de.pelnevan.comunio2018.data;

import de.pelnevan.comunio2018.Badge;
import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.ManagerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the prediction standings list; check hasFailed() after parse, since a failure can leave
 * the list partly filled.
 */
public class PredictionStandingsParser {
    private final ArrayList<ManagerItem> standings;
    private boolean failed;

    public PredictionStandingsParser() {
        this.standings = new ArrayList<>();
        failed=false;
    }

    public ArrayList<ManagerItem> getStandings() {
        return standings;
    }

    public void parse(String json) {
        try {
            ManagerItem managerItem;
            JSONObject jsonObj = new JSONObject(json);
            // An "error" key counts as failure even when players are present too.
            if (jsonObj.has("error")) {
                failed=true;
                return;
            }
            // With no "players" key the parse succeeds and yields an empty list.
            if (jsonObj.has("players")) {
                JSONArray players = jsonObj.getJSONArray("players");
                for (int i=0;i<players.length();i++) {
                    JSONObject jsonManager = players.getJSONObject(i);
                    managerItem = new ManagerItem();
                    managerItem.playerId = jsonManager.getInt("playerid");
                    managerItem.name = jsonManager.getString("name");
                    managerItem.totalPoints = jsonManager.getInt("totalPoints");
                    managerItem.exactlyRight = jsonManager.getInt("exactlyRight");
                    managerItem.tendenceRight = jsonManager.getInt("tendenceRight");
                    managerItem.predictedCount = jsonManager.getInt("predictedCount");
                    managerItem.unpredictedCount = jsonManager.getInt("unpredictedCount");
                    managerItem.matchesCount = jsonManager.getInt("matchesCount");
                    managerItem.totalPointsLastMatchday = jsonManager.getInt("totalPoints_lastMatchday");
                    managerItem.exactlyRightLastMatchday = jsonManager.getInt("exactlyRight_lastMatchday");
                    managerItem.tendenceRightLastMatchday = jsonManager.getInt("tendenceRight_lastMatchday");
                    managerItem.predictedCountLastMatchday = jsonManager.getInt("predictedCount_lastMatchday");
                    managerItem.unpredictedCountLastMatchday = jsonManager.getInt("unpredictedCount_lastMatchday");
                    managerItem.matchesCountLastMatchday = jsonManager.getInt("matchesCount_lastMatchday");
                    managerItem.differenceRight = jsonManager.getInt("differenceRight");
                    managerItem.differenceRightLastMatchday = jsonManager.getInt("differenceRight_lastMatchday");

                    JSONArray badges = jsonManager.getJSONArray("badgesInfo");
                    for (int b=0;b<badges.length();b++) {
                        JSONObject badge = badges.getJSONObject(b);
                        // Works only while badges starts empty, because index b must line up with
                        // the position the new Badge was appended at.
                        managerItem.badges.add(new Badge());
                        managerItem.badges.get(b).id = badge.getInt("id");
                        managerItem.badges.get(b).name = badge.getString("name");
                        managerItem.badges.get(b).amount = badge.getInt("amount");
                    }
                    standings.add(managerItem);
                }
            }
        } catch (Exception e) {
            FileLogger.log("JSONParsePredictionStandings", "offending string:" + json);
            failed=true;
        }
    }

    public boolean hasFailed() {
        return failed;
    }
}
