/*
 * Reports the device's network state for the library, using the context held by TrackingSession,
 * and unpacks HTTP response bodies. getConnectionType and isNetworkConnected both first check
 * ACCESS_NETWORK_STATE for the app's own package; if it is denied they warn once through Logger
 * and fall back, to UNKNOWN and to true respectively. ConnectionType turns Android network type
 * codes into shared instances that carry the library's own codes. responseBody picks a
 * decompressing stream from the response's Content-Encoding.
 */
package de.daltalix.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * This class contains methods for network connection related informations.
 * <p/>
 * It is part of the internal implementation. Don't use directly!
 *
 */
@SuppressWarnings("WeakerAccess")
final class NetworkUtils {

    /**
     * Acts like an enum with four fixed instances plus instances made on demand for any other
     * code.
     */
    @SuppressWarnings("UnusedDeclaration")
    static final class ConnectionType {

        /**
         * Holds only the instances created for codes outside the four fixed cases in fromCode.
         */
        private static final SparseArray<ConnectionType> byCode = new SparseArray<ConnectionType>();

        static ConnectionType UNKNOWN = new ConnectionType(Integer.MIN_VALUE);
        static ConnectionType DISCONNECTED = new ConnectionType(0);
        static ConnectionType MOBILE = new ConnectionType(1);
        static ConnectionType WIFI = new ConnectionType(2);

        private final int code;

        private ConnectionType(int code) {
            this.code = code;
        }

        /**
         * Android codes are shifted to the library's codes: -1 gives DISCONNECTED (code 0), 0
         * gives MOBILE (code 1), 1 gives WIFI (code 2). Any other code, for example 7, creates an
         * instance whose code is 7 and caches it, so a second call for 7 returns the same object.
         */
        static ConnectionType fromCode(int code) {
            if (code == -1) {
                return DISCONNECTED;
            } else if (code == Integer.MIN_VALUE) {
                return UNKNOWN;
            } else if (code == 0) {
                return MOBILE;
            } else if (code == 1) {
                return WIFI;
            } else {
                ConnectionType type = byCode.get(code);
                if (type == null) {
                    type = new ConnectionType(code);
                    byCode.put(code, type);
                }
                return type;
            }
        }

        /**
         * Returns the library's code, not the Android type code it was mapped from.
         */
        public int getCode() {
            return code;
        }
    }

    /**
     * @return the connection type of the current active network data connection
     */
    static final ConnectionType getConnectionType() {
        // Requires TrackingSession to hold a context already.
        Context context = TrackingSession.getInstance().getContext();
        int perm = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
        if (perm == PackageManager.PERMISSION_DENIED) {
            Logger.warnPermissionMissing(android.Manifest.permission.ACCESS_NETWORK_STATE, "retrieve the type of the current connection.");
            // Missing permission gives UNKNOWN, which is kept apart from DISCONNECTED, the result
            // for no active network.
            return ConnectionType.UNKNOWN;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net != null && net.isConnected()) {
            // The Android type code, for example 1 for Wi-Fi, goes through fromCode and yields
            // WIFI.
            return ConnectionType.fromCode(net.getType());
        } else {
            return ConnectionType.DISCONNECTED;
        }
    }

    /**
     * @return true if an active network connection is available or the necessary permission is not there
     */
    static final boolean isNetworkConnected() {
        Context context = TrackingSession.getInstance().getContext();
        int perm = context.getPackageManager().checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
        if (perm == PackageManager.PERMISSION_DENIED) {
            Logger.warnPermissionMissing(android.Manifest.permission.ACCESS_NETWORK_STATE, "retrieve the connectivity of the active connection.");
            // Without the permission, callers are told the network is up, so they still attempt
            // their network work.
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // No active network (null) or a network that is not connected both give false.
        return (net != null && net.isConnected());
    }

    /**
     * The answer's body, unpacked when it came gzip or deflate compressed: a request that sets
     * Accept-Encoding itself turns off transparent decompression.
     */
    static InputStream responseBody(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws IOException here for error status codes; ConfigLoader calls
        // this only for 2xx answers.
        InputStream body = connection.getInputStream();
        // A missing Content-Encoding header is null, and equalsIgnoreCase(null) is false, so the
        // raw body is returned. Only the exact values "gzip" and "deflate", in any letter case,
        // match.
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            return new GZIPInputStream(body);
        } else if ("deflate".equalsIgnoreCase(connection.getContentEncoding())) {
            // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data.
            return new InflaterInputStream(body);
        }
        return body;
    }
}
