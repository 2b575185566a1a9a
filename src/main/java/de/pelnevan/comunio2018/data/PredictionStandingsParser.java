/*
 * Turns a prediction ranking response into a list of ManagerItem objects with total and
 * last-matchday statistics and badges. An "error" key or any exception sets failed; a response
 * without "players" gives an empty list and is not a failure.
 */
package de.pelnevan.comunio2018.data;

import de.pelnevan.comunio2018.Badge;
import de.pelnevan.comunio2018.FileLogger;
import de.pelnevan.comunio2018.ManagerItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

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
            // When "error" is present, nothing is read and the list stays empty.
            if (jsonObj.has("error")) {
                failed=true;
                return;
            }
            if (jsonObj.has("players")) {
                JSONArray players = jsonObj.getJSONArray("players");
                for (int i=0;i<players.length();i++) {
                    JSONObject jsonManager = players.getJSONObject(i);
                    managerItem = new ManagerItem();
                    // Every statistic key is required; a missing one throws, and the catch below
                    // ends the parse, with managers added earlier kept in the list.
                    managerItem.userId = jsonManager.getInt("playerid");
                    managerItem.name = jsonManager.getString("name");
                    managerItem.predictionTotalPoints = jsonManager.getInt("totalPoints");
                    managerItem.predictionRight = jsonManager.getInt("exactlyRight");
                    managerItem.predictionTendence = jsonManager.getInt("tendenceRight");
                    managerItem.predictionMatches = jsonManager.getInt("predictedCount");
                    managerItem.unpredictedCount = jsonManager.getInt("unpredictedCount");
                    managerItem.predictionMatchesTotal = jsonManager.getInt("matchesCount");
                    managerItem.predictionTotalLastDay = jsonManager.getInt("totalPoints_lastMatchday");
                    managerItem.predictionRightLastDay = jsonManager.getInt("exactlyRight_lastMatchday");
                    managerItem.predictionTendenceLastDay = jsonManager.getInt("tendenceRight_lastMatchday");
                    managerItem.predictionMatchesLastDay = jsonManager.getInt("predictedCount_lastMatchday");
                    managerItem.unpredictedCountLastMatchday = jsonManager.getInt("unpredictedCount_lastMatchday");
                    managerItem.predictionMatchesLastDayTotal = jsonManager.getInt("matchesCount_lastMatchday");
                    managerItem.predictionDifference = jsonManager.getInt("differenceRight");
                    managerItem.predictionDifferenceLastDay = jsonManager.getInt("differenceRight_lastMatchday");

                    JSONArray badges = jsonManager.getJSONArray("badgesInfo");
                    for (int b=0;b<badges.length();b++) {
                        JSONObject badge = badges.getJSONObject(b);
                        // get(b) reaches the badge just added only while badges is empty when this
                        // loop starts, so the index and the list size stay in step.
                        managerItem.badges.add(new Badge());
                        managerItem.badges.get(b).badgeId = badge.getInt("id");
                        managerItem.badges.get(b).badgeName = badge.getString("name");
                        managerItem.badges.get(b).amount = badge.getInt("amount");
                    }
                    standings.add(managerItem);
                }
            }
        } catch (Exception e) {
            // The catch takes any exception, not only JSON errors, and logs the whole raw response
            // text.
            FileLogger.log("JSONParsePredictionStandings", "offending string:" + json);
            failed=true;
        }
    }

    public boolean hasFailed() {
        return failed;
    }
}
