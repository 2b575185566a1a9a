/*
 * Holds the tracking configuration parsed from a JSON document. load reads a cached copy from the
 * app's files directory and, if that fails, a raw resource bundled with the app. The constructor
 * copies top-level and "configuration" values into final fields with fallback defaults and keeps
 * the full JSON, so saveToFile can write it back to the same cache file that loadCached reads.
 * isEventActive answers whether a category/name pair is listed under activeEvents.
 */
package de.daltalix.core;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ClientConfig {
	private final Long configTtl;
	private final String version;
	private final int cacheTtl;
	private final int maxBulkEvents;
	private final JSONObject activeEvents;
	private final JSONObject json;
	private final String formatVersion;

	private ClientConfig(JSONObject json) {
		this.json = json;

		formatVersion = json.optString("formatVersion", "1.0.0");
		configTtl = json.optLong("configTtl",86400);

		String newVersionString = "1.0";
		int newCacheTtl = 86400;
		int newMaxBulkEvents = 50;
		JSONObject newActiveEvents = null;
		// If "configuration" is missing or not an object, getJSONObject throws and all defaults
		// stay in place. activeEvents is then left null, which isEventActive treats as a missing
		// config.
		try {
			JSONObject configRoot = json.getJSONObject("configuration");
            // When ConstantsHolder.NULL_INTEGER is non-null, the version is a fresh random UUID on
            // every parse instead of configVersion.
            if (ConstantsHolder.NULL_INTEGER == null) {
                newVersionString = configRoot.optString("configVersion", "1.0");
            }
            else {
                newVersionString = UUID.randomUUID().toString();
            }
			newCacheTtl = configRoot.optInt("cache",86400);
			newMaxBulkEvents = configRoot.optInt("maxBulkEvents", 50);
			newActiveEvents = configRoot.optJSONObject("activeEvents");
			if(newActiveEvents == null) {
				newActiveEvents = new JSONObject();
			}

		} catch (Exception e) {
			Logger.error(e+" while parsing config file: "+ e.getMessage());
		}
		version = newVersionString;
		cacheTtl = newCacheTtl;
		maxBulkEvents = newMaxBulkEvents;
		activeEvents = newActiveEvents;
	}

	static ClientConfig load(Context context) {
		try {
			// Any failure reading the cache falls back to the bundled default, including a missing
			// file, an empty file or a top-level value that is not an object.
			return loadCached(context);
		} catch (Exception e) {
			return loadDefault(context);
		}
	}

	static ClientConfig fromInputStream(InputStream is, boolean closeInputStream) throws JSONException {
		Scanner streamScanner = new Scanner(is);
		JSONObject json;
		try {
			// The "\\A" delimiter makes the whole stream a single token. An empty stream makes
			// next() throw NoSuchElementException rather than JSONException.
			String jsonString = streamScanner.useDelimiter("\\A").next();
			// A top-level JSON array fails this cast with a ClassCastException.
			json = (JSONObject) new JSONTokener(jsonString).nextValue();
		} finally {
			// closed on the failure paths too
			if(closeInputStream) {
				try {
					is.close();
				} catch(Exception e) {
					DebugLog.logInfo(e+" while closing inputstream in fromInputStream");
				}
			}
		}
		return new ClientConfig(json);
	}

	static ClientConfig loadDefault(Context context) {
		try {
			final int defaultConfigResId = getDefaultConfigResId(context);
			return fromInputStream(context.getResources().openRawResource(defaultConfigResId), true);
		} catch (Exception e) {
			Logger.error("The Acme default config file could not be found! Please make sure you included the Acme Library correctly (see Integration Guide)!");
			// As a last resort, an empty object yields the constructor defaults (86400 for both
			// TTLs, 50 bulk events, version "1.0") and leaves activeEvents null.
			return new ClientConfig(new JSONObject());
		}
	}

	static void clearCache(Context context) {
		final File cacheDir = new File(context.getFilesDir(), "daltalix");
		if(cacheDir.exists()) {
			final File cacheFile = new File(cacheDir, "config.dat");
			if(cacheFile.exists()) {
				cacheFile.delete();
			}
		}
	}

	static ClientConfig loadCached(Context context) throws FileNotFoundException, JSONException {
		final File cacheDir = new File(context.getFilesDir(), "daltalix");
		return fromInputStream(new FileInputStream(new File(cacheDir, "config.dat")), true);
	}

	static boolean hasDefaultConfig(Context context) {
		return getDefaultConfigResId(context) != 0;
	}

	private static int getDefaultConfigResId(Context context) {
		// getIdentifier returns 0 when the resource does not exist, and hasDefaultConfig relies on
		// that.
		return context.getResources().getIdentifier(context.getPackageName()+":raw/daltalix_lib_config",null,null);
	}

	int getCacheTtl() {
		return cacheTtl;
	}

	boolean isEventActive(EventName eventName) {
		if(activeEvents != null) {
			try {
				// Example: with activeEvents {"session":["start","end"]}, an event with category
				// "session" and name "end" returns true. A category missing from the object throws
				// JSONException and gives false.
				final JSONArray acceptedActions = activeEvents.getJSONArray(eventName.getCategory());
				if(acceptedActions != null) {
					for(int i = 0; i < acceptedActions.length(); i++) {
						if(acceptedActions.getString(i).equals(eventName.getName())) {
							return true;
						}
					}
				}
			} catch(JSONException e) {
				return false;
			}
			return false;
		}

		Logger.error("The Acme default config file could not be found! Please make sure you included the Acme Library correctly (see Integration Guide)!");
		return false;
	}

	int getMaxBulkEvents() {
		return maxBulkEvents;
	}

	String getVersion() {
		return version;
	}

	void saveToFile(Context context) {
		final File cacheDir = new File(context.getFilesDir(),"daltalix");
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		BufferedWriter out = null;
		try {
			final File cacheFile = new File(cacheDir,"config.dat");
			out = new BufferedWriter(new FileWriter(cacheFile));
			// The parsed JSON is written back as a whole, so a later loadCached rebuilds the same
			// values, except for a randomly generated version.
			out.write(json.toString());
			out.flush();
		} catch (Exception e) {
			Logger.error(e+" while writing config file: "+ e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.error(e+" while closing config file: "+ e.getMessage());
				}
			}
		}
	}

	Long getConfigTtl() {
		return configTtl;
	}
	
	@Override
	public String toString() {
		return this.json.toString();
	}
}
