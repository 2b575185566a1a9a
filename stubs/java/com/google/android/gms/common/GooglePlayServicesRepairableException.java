// Stand-in for Play services' exception (not served here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Takes only a message; the real exception also takes a status code and an intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
