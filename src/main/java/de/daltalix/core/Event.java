/*
 * Builds the JSON record of one tracked event from its EventName, a timestamp in seconds, the
 * current network type when known, and the optional category, comment and parameter values. Errors
 * during construction are only logged, which can leave a partially filled object.
 */
package de.daltalix.core;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class Event {
	private final EventName source;
	private final JSONObject json;

	Event(EventName source, String category, String comment) {
		this(source, category, comment, null);
	}

	Event(EventName source, String category, String comment, JSONObject parameter) {
		this.source = source;
		this.json = new JSONObject();
		try {
			json.put("identifier", source.getCategory());
			json.put("state", source.getName());

			double timeTs = new Date().getTime();
			// Milliseconds become seconds, floored to three decimals; for example, 12345 ms gives
			// 12.345.
			timeTs = timeTs / 1000;
			json.put("timestamp", BigDecimal.valueOf(timeTs).setScale(3, BigDecimal.ROUND_FLOOR));
			NetworkUtils.ConnectionType connectionType = NetworkUtils.getConnectionType();
            if(connectionType != NetworkUtils.ConnectionType.UNKNOWN) {
                json.put("network", connectionType.getCode());
            }
			// putOpt skips null values, so absent fields are left out rather than written as null.
			json.putOpt("category", category);
			json.putOpt("comment", comment);
			json.putOpt("parameter", parameter);

		} catch (JSONException e) {
			Logger.error(e+" when creating event("+source+"): "+e.getMessage());
		} catch (Exception e) {
			Logger.error(e+" when creating event("+source+"): "+e.getMessage());
		}
    }

    static final long getTimestamp(JSONObject event) {
    	// Reads the timestamp back as whole seconds, dropping the fraction, and returns 0 when the
    	// field is missing.
    	return event.optLong("timestamp", 0);
    }

	EventName getSource() {
		return source;
	}

	JSONObject getJson() {
		return json;
	}

    @Override
    public final String toString() {
        return json.toString();
    }
}
