/*
 * Drops events older than a maximum age from a JSON array kept oldest first, comparing each
 * event's timestamp in seconds against the current time. The first event is checked as a shortcut
 * before any copying is done. Only the fresh tail of the array is kept.
 */
package de.daltalix.core;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for filtering events.
 */
class EventFilter {
    /**
     * Returns the input array itself when nothing is stale, and otherwise a new array. An empty
     * input gives a new empty array.
     */
    static final JSONArray filterByAge(JSONArray events, int maxAgeInSeconds) {
        JSONArray result = new JSONArray();

        if (events.length() == 0) {
            return result;
        }

        Logger.verbose("Age filtering " + events.length() + " events.");

        try {
            long currentTime = new Date().getTime() / 1000;
            // Events with a timestamp below cut are stale. For example, at time 1000 with a
            // maximum age of 300, cut is 700.
            long cut = currentTime - maxAgeInSeconds;

            DebugLog.logDebug("Current timestamp: " + currentTime);
            DebugLog.logDebug("Current cache time: " + maxAgeInSeconds);
            DebugLog.logDebug("Minimum age: " + cut);

            JSONObject firstOfBatch = events.optJSONObject(0);
            // Since the array is kept oldest first, a fresh first event means every event is
            // fresh. A first entry that is not an object also returns the input unchanged.
            if (firstOfBatch == null || Event.getTimestamp(firstOfBatch) >= cut) {
                Logger.verbose("No events removed. All events were created in the last " + maxAgeInSeconds + " seconds.");
                return events;
            }

            DebugLog.logDebug("Filtering needed.");
            // Walks back from the newest event to the first stale one, then keeps the events
            // after it in their order, oldest first. On a parse error, the events kept so far are
            // returned.
            int i = events.length() - 1;
            for (; i>=0; --i) {
                JSONObject obj = events.getJSONObject(i);
                if (Event.getTimestamp(obj) < cut) {
                    break;
                }
            }
            // With timestamps 600, 650, 800, 900 and a cut of 700, the scan stops at index 1, so
            // indexes 2 and 3 are copied.
            for (int kept = i + 1; kept < events.length(); kept++) {
                result.put(events.getJSONObject(kept));
            }
        } catch (JSONException e) {
            Logger.warn(e + " when age filtering events:" + e.getMessage());
        } catch (Exception e) {
            Logger.warn(e + " when age filtering events:" + e.getMessage());
        }

        // The result is empty when every event was stale, or when an exception was thrown before
        // any event was copied.
        if (result.length() == 0) {
            Logger.verbose("All " + events.length() + " events enqueued for dispatching are older than " + maxAgeInSeconds +" s. All events will be deleted");
        }
        else
        {
            Logger.verbose("Removed " + (events.length() - result.length()) + " events that are older than " + maxAgeInSeconds + "s");
            Logger.verbose("Keeping " + result.length() + " filtered events out of " + events.length() + " total enqueued events.");
        }
        return result;
    }
}
