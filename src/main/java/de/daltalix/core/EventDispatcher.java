/*
 * Sends one batch of event JSON to the collector endpoint and reacts to the server's answer. run
 * builds the request with RequestBuilder, gzips it, base64-encodes it, URL-encodes it as the form
 * field "ae" and POSTs it. A 200 response reports completion to TrackingSession, while other
 * status codes and send failures ask it to requeue the stalled events. The response body is then
 * parsed for a config code, which is applied through TrackingSession, and for status and debug
 * entries, which are logged.
 */
package de.daltalix.core;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class EventDispatcher implements Runnable{
	/**
	 * These lookup tables are filled once in the static block and only read afterwards. They map
	 * status codes to notify texts, to error texts and to ConfigCode constants.
	 */
	private static HashMap<String, String> notifyMessages;
	private static HashMap<String, String> errorMessages;
	private static HashMap<String, ConfigCode> configCodes;
	private final JSONArray events;
	private final Context context;

	static {
		notifyMessages = new HashMap<String, String>();
		notifyMessages.put("N1", "No uuid found, anonymous usage.");
		notifyMessages.put("N2", "OfferIdentifier not set.");
		notifyMessages.put("N3", "uuid found, ie set.");
		notifyMessages.put("N4", "i00-Cookie not set.");
		notifyMessages.put("N5", "Renew cookie, because of lower serial.");

		errorMessages = new HashMap<String, String>();
		errorMessages.put("E1", "i00-Cookie not set.");
		errorMessages.put("E2", "No Parameter given.");
		errorMessages.put("E3", "i00-Cookie couldn\'t be set.");
		errorMessages.put("E4", "Request isn\'t GET or POST.");
		errorMessages.put("E5", "Renew Cookie");
		errorMessages.put("E6", "Problem with ae-Container.");
		errorMessages.put("E7", "ae-Container is NOT a JSON.");
		errorMessages.put("E8", "no uuid found.");
		errorMessages.put("E9", "offerIdentifier not set.");

		configCodes = new HashMap<String, ConfigCode>();
		configCodes.put(ConfigCode.C1.code, ConfigCode.C1);
		configCodes.put(ConfigCode.C2.code, ConfigCode.C2);
		configCodes.put(ConfigCode.C3.code, ConfigCode.C3);
	}

	EventDispatcher(Context context, JSONArray events) {
		this.events = events;
		this.context = context;
	}

	private void handleConfigCode(JSONObject responseJson) {
		DebugLog.logInfo("Checking for C-Codes");
		JSONArray statusFlags = responseJson.optJSONArray("status");
		if(statusFlags == null) {
			return;
		}

		String configCode = null;
		// the last status entry starting with "C" is taken as config code
		for(int i = statusFlags.length()-1; i >= 0; --i) {
			String flag = statusFlags.optString(i);
			if(flag.startsWith("C")) {
				configCode = flag;
				break;
			}
		}

		// Only the last C entry is considered. For ["C2","N1","C9"], C9 is picked; it is not in
		// configCodes, so the method returns without applying C2.
		if(configCode == null || !configCodes.containsKey(configCode)) {
			DebugLog.logInfo("No C-Code found.");
			return;
		}

		ConfigCode code = configCodes.get(configCode);
		Logger.debug("Received config code: "+code.code+" ("+code.description+")");
		TrackingSession.getInstance().applyConfigCode(code);
	}

	private void logResponseStatus(JSONObject responseJson) {
		JSONArray statusFlags = responseJson.optJSONArray("status");
		if(statusFlags != null) {
			for(int i = 0; i < statusFlags.length(); ++i) {
				String notifyCode = statusFlags.optString(i);
				String notifyMessage = notifyMessages.get(notifyCode);
				if(notifyMessage != null) {
					Logger.verbose("Received notify code: "+notifyCode+" - "+notifyMessage);
				}
				// Each code is looked up in both tables, so a code found in either one is logged
				// at that table's level.
				String errorMessage = errorMessages.get(notifyCode);
				if(errorMessage != null) {
					Logger.error("Error: "+notifyCode+" - "+errorMessage);
				}
			}
		}

		JSONObject debugInfo = responseJson.optJSONObject("debug");
		if(debugInfo == null) {
			return;
		}

		JSONArray logMessages = debugInfo.optJSONArray("log");
		// The log array is removed before pretty-printing, so the debug object and the log lines
		// are printed separately. This changes the parsed response object.
		debugInfo.remove("log");

		// Formatting errors are swallowed so that server debug output never interrupts response
		// handling.
		try {
			Logger.verbose("Server debug information:");
			Logger.verbose(debugInfo.toString(2));
		} catch (Exception e) {
		}

		if(logMessages == null) {
			return;
		}

		try {
			Logger.verbose("Server logging information:");
			for(int i = 0; i < logMessages.length(); ++i) {
				Logger.verbose(logMessages.getString(i));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void run() {
		Logger.info("Initiating dispatching of "+events.length()+" events.");
		JSONObject eventRequest = new JSONObject();
		try {
			// Both failure paths report the dispatch as finished instead of requeueing the events.
			eventRequest = new RequestBuilder(context).addLibraryInfo().addClientInfo().addHeader().addDeviceInfo().addEvents(events).build();
		} catch (JSONException e) {
			Logger.error(e+" when creating json request for event dispatching" + e.getMessage());
			TrackingSession.getInstance().onDispatchFinished();
			return;
		} catch (Exception e) {
			Logger.error(e+" when creating json request for event dispatching" + e.getMessage());
			TrackingSession.getInstance().onDispatchFinished();
			return;
		}
		String jsonBody = eventRequest.toString();
		Logger.verbose("JSON payload: "+jsonBody);

		try{
			final String url = "https://collector.example/tx.io";
			DebugLog.logInfo("Sending request to "+url);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

			//GZIP the JSON payload and wrap the binary payload in base64
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The stream order matters: bytes written to gos are compressed first, and the
			// compressed bytes are then base64-encoded into bos.
			GZIPOutputStream gos = new GZIPOutputStream(new Base64OutputStream(bos, Base64.NO_WRAP));
			try {
				gos.write(jsonBody.getBytes());
				gos.flush();
			} finally {
				// Closing writes the gzip trailer and the final base64 block, so bos must not be
				// read before this point.
				gos.close();
			}
			//Prepend the URL encoded compressed/base64 payload with ae=
			jsonBody = "ae=" + URLEncoder.encode(new String(bos.toByteArray(), "UTF-8"),"UTF-8");
			DebugLog.logInfo("HTTP Body: \n"+jsonBody+"\n");

			OutputStream os = connection.getOutputStream();
			os.write(jsonBody.getBytes("UTF-8"));
			os.flush();
			os.close();

			// Reading the response code is what completes the request once the body has been
			// written.
			final int responseCode = connection.getResponseCode();

			StringBuilder responseBody = new StringBuilder();
			if(connection.getInputStream() != null) {
				// unpacked, since Accept-Encoding above turns off transparent decompression
				BufferedReader r = new BufferedReader(new InputStreamReader(NetworkUtils.responseBody(connection),"UTF-8"));
				for (String line; (line = r.readLine()) != null; ) {
					responseBody.append(line);
				}
				r.close();
			}

			connection.disconnect();

			// Only 200 counts as success. Any other code, including other 2xx values, requeues the
			// batch.
			switch (responseCode) {
				case 200:
					Logger.debug("HTTP status code: " + responseCode);
					Logger.info("Events successfully dispatched!");
					TrackingSession.getInstance().onDispatchFinished();
					break;
				default:
					Logger.warn("Dispatching failed! Bad HTTP status code: " + responseCode);
					Logger.debug("Reenqueuing events for later dispatching.");
					TrackingSession.getInstance().requeueStalledEvents();
					break;
			}


			//handle response
			String response = responseBody.toString();
			JSONObject json;
			try {
				json = (JSONObject) new JSONTokener(response).nextValue();
				handleConfigCode(json);
				DebugLog.logInfo("Response: \n"+json.toString(2));
				// Status and debug logging runs only while TrackingSession reports tracking as
				// enabled; config codes are applied either way.
				if(TrackingSession.isEnabled()) {
					logResponseStatus(json);
				}
			} catch (JSONException e) {
				Logger.verbose("Could not parse response into JSONObject. Response body was: "+response);
			} catch (Exception e) {
				Logger.warn(e+" when parsing json response for event dispatching"+e.getMessage());
			}


		} catch (MalformedURLException e) {
			TrackingSession.getInstance().requeueStalledEvents();
		} catch (UnknownHostException e) {
			Logger.warn("Dispatching failed! Internet connection seems down: '" + e.getLocalizedMessage() + "'");
			Logger.debug("Reenqueuing events for later dispatching.");
			TrackingSession.getInstance().requeueStalledEvents();
		} catch (IOException e) {
			Logger.warn("Dispatching failed! IOException while sending: '" + e.getLocalizedMessage() + "'");
			Logger.debug("Reenqueuing events for later dispatching.");
			TrackingSession.getInstance().requeueStalledEvents();
		} catch (Exception e) {
			Logger.error(e+" when dispatching events."+e.getMessage());
			Logger.debug("Reenqueuing events for later dispatching.");
			TrackingSession.getInstance().requeueStalledEvents();
		}
	}

}
