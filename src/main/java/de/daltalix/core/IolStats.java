/*
 * Keeps a JSON object of statistics that is read from a file in the app's "daltalix" files folder
 * and written back in full after each change. loadStats reads and parses the whole file, and on a
 * missing, empty, unreadable or unparsable file it starts from an empty object instead, so callers
 * always get an instance. The only statistic kept is a running total of dropped events, read with
 * a default of 0.
 */
package de.daltalix.core;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class corresponds to a file in the application's internal storage.
 * In this file some statistic values are stored. Modifiers of this class
 * persist their changes to that file right away.
 */
@SuppressWarnings("WeakerAccess")
final class IolStats {

    private final Context context;
    private final JSONObject stats;

    private IolStats(Context context, JSONObject stats) {
        this.context = context;
        this.stats = stats;
    }

    static IolStats loadStats(Context context) {
        File configDir = new File(context.getFilesDir(), "daltalix");
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(configDir, "9373037302820"));
            // The "\\A" delimiter (start of input) makes next() return the whole stream as one
            // token; on an empty file next() throws, the generic catch logs it, and empty stats
            // are returned.
            String jsonStr = new Scanner(is).useDelimiter("\\A").next();
            // A file whose top-level JSON value is not an object fails the cast, which also falls
            // through to the generic catch and yields empty stats.
            return new IolStats(context, (JSONObject) new JSONTokener(jsonStr).nextValue());
        } catch (JSONException e) {
            Logger.error(e + " when reading iol stats: " + e.getMessage());
        } catch (FileNotFoundException e) {
            // no stats stored yet
        } catch (Exception e) {
            Logger.error(e + " when reading iol stats: " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    DebugLog.logVerbose(e + " while closing IOLStats inputstream");
                }
            }
        }
        // Reached on every failure path, so getDroppedEvents then reports 0 until a value is
        // added.
        return new IolStats(context, new JSONObject());
    }

    /**
     * Creates the folder if needed, which loadStats does not, and replaces the file with the full
     * serialized object; write failures are only logged and the in-memory values stay as they are.
     */
    private static void saveStats(Context context, JSONObject json) {
        File configDir = new File(context.getFilesDir(), "daltalix");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(configDir, "9373037302820")));
            out.write(json.toString());
            out.flush();
            out.close();
        } catch (IOException e) {
            Logger.error(e + " when writing iol stats: " + e.getMessage());
        } catch (Exception e) {
            Logger.error(e + " when writing iol stats: " + e.getMessage());
        }
    }

    long getDroppedEvents() {
        // Falls back to 0 when the key is absent, as in a fresh instance.
        return stats.optLong("overallDroppedEvents", 0);
    }

    void addDroppedEvents(long droppedEvents) {
        Logger.debug("TrackLib", "Add " + droppedEvents + " dropped events");
        // Example: a stored total of 5 plus 3 dropped events stores 8; a negative argument lowers
        // the total.
        long numEvents = getDroppedEvents();
        numEvents += droppedEvents;

        try {
            stats.put("overallDroppedEvents", numEvents);
        } catch (JSONException e) {
            Logger.error(e + " when incrementing overallDroppedEvents: " + e.getMessage());
        } catch (Exception e) {
            Logger.error(e + " when incrementing overallDroppedEvents: " + e.getMessage());
        }

        // Saves even when put failed, in which case the previous contents are written again.
        saveStats(context, stats);
    }
}
