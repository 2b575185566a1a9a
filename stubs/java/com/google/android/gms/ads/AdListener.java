// Stand-in for Google Mobile Ads' listener (not served here).
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * This is the only callback here; the real listener also has load, open and failure callbacks.
     */
    public void onAdClosed() {
    }
}
