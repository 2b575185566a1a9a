/*
 * Reads a communities response into a list of CommunityInfo. The response may carry an "error"
 * string and a "communities" array, and each array element becomes one CommunityInfo built from
 * its id, name, type and players keys. The key-to-tag map is static, built on the first call and
 * shared by every instance. Errors are recorded in errorFlag and errorMessage for callers to read
 * through hasError and getErrorMessage after parsing. The list is never cleared, so repeated calls
 * append to it.
 */
package de.pelnevan.comunio2018;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunitiesParser {

    /**
     * Static, so it is filled once by the first parseCommunities call on any instance and reused
     * afterwards.
     */
    private static HashMap<String, CommunityTag> tagByName;
    // objects to fill during parsing
    private final ArrayList<CommunityInfo> communities = new ArrayList<CommunityInfo>();
    private boolean errorFlag = false;
    private String errorMessage = "";

    void parseCommunities(String json) {
        if (tagByName == null) {
            // create it only once
            tagByName = new HashMap<String, CommunityTag>();
            tagByName.put("id", CommunityTag.id);
            tagByName.put("name", CommunityTag.name);
            tagByName.put("type", CommunityTag.type);
            tagByName.put("players", CommunityTag.players);

        }
        try {
            JSONObject jbase = new JSONObject(json);
            // An error entry only records the message; parsing goes on, so a response can yield
            // both an error and communities.
            if (jbase.has("error")) {
                errorFlag = true;
                errorMessage = jbase.getString("error");
            }
            if (jbase.has("communities")) {
                JSONArray ja = jbase.getJSONArray("communities");
                String key;
                CommunityTag t;
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject comm = ja.getJSONObject(i);
                    Iterator<String> iter = comm.keys();
                    CommunityInfo ci = new CommunityInfo();
                    while (iter.hasNext()) {

                        key = iter.next();
                        t = tagByName.get(key);
                        // Every value is read as text before the tag lookup, so that unknown keys
                        // can be logged together with their value.
                        String value = comm.getString(key);
                        if (t == null) {
                            FileLogger.log("JSONParseCommunities", "tag not known: " + key + " value " + value);
                        } else {

                            switch (t) {
                                case id:
                                    // id and players are read again as ints, so a value that is
                                    // not a number throws and ends the whole parse in the catch.
                                    ci.id = comm.getInt(key);
                                    break;
                                case name:
                                    ci.name = value;
                                    break;
                                case players:
                                    ci.size = comm.getInt(key);
                                    break;
                                case type:
                                    // For example "open" or "OPEN" gives true, and "closed" gives
                                    // false.
                                    ci.open = value.equalsIgnoreCase("open");
                                    break;
                                case none:
                                    break;
                            }
                        }
                    }
                    // Added even when some keys were unknown, with those fields left at their
                    // defaults.
                    communities.add(ci);
                }
            }
        } catch (JSONException e4) {
            // Replaces any server error text with a generic message. Communities added before the
            // failing element stay in the list.
            errorFlag = true;
            errorMessage = "failed to parse server response.";
        }

    }

    public boolean hasError() {
        return errorFlag;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private enum CommunityTag {
        none, id, name, type, players;
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes show up in this parser's
     * list.
     */
    public ArrayList<CommunityInfo> getCommunities() {
        return communities;
    }
}
