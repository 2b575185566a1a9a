/*
 * Joins JSON arrays into one new array, copying each element in argument order. If reading an
 * element throws, or an argument is null, the error is logged and the rest of that array is
 * skipped, but later arrays are still copied.
 */
package de.daltalix.core;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrays {

    static JSONArray concat(JSONArray... arrays) {
        JSONArray result = new JSONArray();
        for (JSONArray array : arrays) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    result.put(array.get(i));
                }
            } catch (JSONException e) {
                Logger.error(e + " when concatenating json arrays: " + e.getMessage());
            } catch (Exception e) {
                Logger.error(e + " when concatenating json arrays: " + e.getMessage());
            }
        }
        return result;
    }
}
