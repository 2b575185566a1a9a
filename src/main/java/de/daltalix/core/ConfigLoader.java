package de.daltalix.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for getting (or updating) the complete library configuration.
 *
 * It is part of the internal implementation. Don't use directly!
 *
 */
@SuppressWarnings("WeakerAccess")
class ConfigLoader {

    /**
     * Load the configuration of the library.
     *
     * @param context
     * @return the ClientConfig object holding the complete configuration of the library.
     */
    static ClientConfig loadConfig(Context context) {

        // A missing or unreadable expiry file yields Date(0), so the first run always counts as
        // expired and attempts a download.
        Date expiryDate = ExpiryStore.readExpiry(context);
        if (new Date().after(expiryDate)) {
            Logger.debug("Cached config has expired on " + expiryDate);

            JSONObject requestJson = null;
            try {
                // If the request body cannot be built, no request is sent and ClientConfig.load is
                // returned directly, skipping the cache-then-default chain below.
                requestJson = new RequestBuilder(context).addClientInfo().addDeviceInfo().addLibraryInfo().build();
            } catch (Exception e) {
                Logger.error(e + " while building config file request: " + e.getMessage());
                return ClientConfig.load(context);
            }
            HttpURLConnection connection = null;
            try {
                Logger.info("Downloading current IOLib config file... (https://config.tracker.example/appcfg.php)");
                String payload = requestJson.toString();
                URL url = new URL("https://config.tracker.example/appcfg.php");
                connection = (HttpURLConnection) url.openConnection();
                // setDoOutput makes this a request with a body, so the JSON payload is sent as a
                // POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.setRequestProperty("Content-type", "application/json");

                Logger.verbose("JSON payload: " + payload);
                OutputStream out = connection.getOutputStream();
                out.write(payload.getBytes("UTF-8"));
                out.flush();
                out.close();

                // getResponseCode blocks until the server answers; an unreachable host surfaces
                // here or earlier as an IOException.
                int statusCode = connection.getResponseCode();
                Logger.debug("HTTP status code: " + statusCode);
                // The IOLError header is logged whatever the status, so a server message shows
                // even alongside a 2xx.
                String error = connection.getHeaderField("IOLError");
                if (error != null) {
                    Logger.error(error);
                }
                // Any 2xx counts as success; the parsed config is saved before being returned, so
                // a parse failure leaves the old cached file untouched.
                if (statusCode >= 200 && statusCode < 300) {
                    // unpacked, since the Accept-Encoding header above turns off transparent
                    // decompression
                    ClientConfig config = ClientConfig.fromInputStream(NetworkUtils.responseBody(connection), true);
                    config.saveToFile(context);
                    Logger.info("Download successfull. New config file has been cached.");
                    // computeExpiry also writes the new expiry file, so this debug line is what
                    // actually extends validity; removing it would make every later call download
                    // again.
                    Logger.debug("New config file will be valid until " + ExpiryStore.computeExpiry(context, config.getConfigTtl()));
                    return config;
                } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Logger.info("Cached config is up to date.");
                    // On 304 the cached config is reused and, again via computeExpiry, its expiry
                    // is pushed forward by its own TTL.
                    ClientConfig config = ClientConfig.load(context);
                    Logger.debug("Updating config expiration date. Current config file will be valid until " + ExpiryStore.computeExpiry(context, config.getConfigTtl()));
                    return config;
                } else {
                    // This call stores an expiry one day ahead (86400 s, the upper clamp), so a
                    // failing server is not contacted again for 24 hours.
                    Logger.error("Error fetching current config file. Will try again, but not before " +
                            ExpiryStore.computeExpiry(context, 86400L));
                }
            } catch (MalformedURLException e) {
                Logger.error(e + " when creating url for sending events:" + e.getMessage());
            } catch (IOException e) {
                // falls back to the cached config below
            } catch (JSONException e) {
                Logger.error(e + " while parsing config file from server: " + e.getMessage());
            } catch (NoSuchElementException e) {
                Logger.error(e + " while parsing config file from server: " + e.getMessage());
            } catch (Exception e) {
                Logger.error(e + " while fetching/parsing config file from server: " + e.getMessage());
            } finally {
                // Disconnect runs on every path, including the early returns inside the try.
                if (connection != null)
                    connection.disconnect();
            }
            Logger.warn("Download failed! Trying cached config file.");

        } else {
            Logger.debug("Cached config is still valid (until " + expiryDate + ")");
        }

        // Reached when the cache is still valid or when any download attempt failed or returned a
        // non-2xx, non-304 status.
        try {
            ClientConfig config = ClientConfig.loadCached(context);
            Logger.info("Found cached config file - using it.");
            return config;
        } catch (FileNotFoundException e) {
            // no cached config, that's ok
        } catch (Exception e) {
            Logger.error(e + " while reading config file from cache: " + e.getMessage());
        }
        Logger.warn("No cached config file found. Using default config from resources.");
        // Last resort so that a config is always returned, never null.
        return ClientConfig.loadDefault(context);
    }

    /**
     * Handles the expiry date of the currently cached client api config file.
     * The (possibly calculated) expiry date is persisted in a file in the application's private/internal directory.
     * Use the computeExpiry() method to write a new expiry date into the file.
     * The file "config.ttl" contains the expiry date of the config file as a serialized Date.
     */
    static class ExpiryStore {

        /**
         * Read the expiry date from the cached client api config file.
         *
         * @return the expiry date from the cached client api config file or Date(0) if it is not found.
         */
        synchronized static Date readExpiry(Context context) {
            // Date(0) is returned when the file is missing or unreadable, which callers treat as
            // already expired.
            Date nextUpdateDate = new Date(0);
            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(new FileInputStream(getExpiryFile(context)));
                // The file holds one Java-serialized Date; any other content ends in the generic
                // catch and yields Date(0).
                nextUpdateDate = (Date) is.readObject();
                is.close();
            } catch (FileNotFoundException fnfe) {
                // no expiry date stored yet
            } catch (Exception e) {
                Logger.warn(e + " while saving next update date for config file.");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                    }
                }
            }
            return nextUpdateDate;
        }

        /**
         * Computes and stores the next expiry date of the currently cached client api config file.
         *
         * @param context
         * @param ttl     the ttl (time-to-live) of the config file in seconds
         * @return the calculated expiry date
         */
        static Date computeExpiry(Context context, Long ttl) {
            // Seconds to milliseconds. Example: ttl 3600 gives 3,600,000 ms, inside the bounds, so
            // the expiry is one hour from now.
            long expiry = ttl * 1000;
            // Clamped to 10 s to 86400 s; ttl 5 becomes 10,000 ms and ttl 100000 becomes
            // 86,400,000 ms. A null ttl throws on unboxing.
            if (expiry < 10000L) {
                DebugLog.logWarning("ConfigTTL(" + ttl
                        + "sec) smaller than MIN_CONFIG_TTL(10sec) - using MIN_CONFIG_TTL to calculate expiration date!");
                expiry = 10000L;
            } else if (expiry > 86400000L) {
                DebugLog.logWarning("ConfigTTL(" + ttl
                        + "sec) larger than MAX_CONFIG_TTL(86400sec) - using MAX_CONFIG_TTL to calculate expiration date!");
                expiry = 86400000L;
            }
            Date d = new Date(new Date().getTime() + expiry);
            // Computing always persists; there is no read-only variant of this calculation.
            writeExpiry(context, d);
            return d;
        }

        /**
         * Write the next expiry date for the currently cached client api config file.
         *
         * @param context
         * @param nextUpdate
         */
        synchronized private static void writeExpiry(Context context, Date nextUpdate) {
            ObjectOutputStream os = null;
            try {
                os = new ObjectOutputStream(new FileOutputStream(getExpiryFile(context)));
                os.writeObject(nextUpdate);
                // Closed here to flush the stream before the finally block; the second close is
                // harmless.
                os.close();
            } catch (Exception e) {
                Logger.warn(e + " while saving next update date for config file.");
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }

        /**
         * Writing Date(0) forces the next loadConfig call to attempt a download.
         */
        static Date resetExpiry(Context context) {
            Date expiry = new Date(0);
            writeExpiry(context, expiry);
            return expiry;
        }

        private static File getExpiryFile(Context context) {
            File configDir = new File(context.getFilesDir(), "daltalix");
            // The directory is created on demand so both reads and writes can open the file
            // without failing on a missing parent.
            if (!configDir.exists())
                configDir.mkdirs();
            return new File(configDir, "config.ttl");
        }
    }
}
