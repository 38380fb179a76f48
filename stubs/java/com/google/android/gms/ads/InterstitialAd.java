/* Stand-in for the Google Mobile Ads interstitial: loading "succeeds" at once and showing it only
   writes a log line. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad that is never drawn.
 */
public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Logs the request and tells the listener, if any, that the ad has loaded. */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd " + adUnitId);
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    /** Writes a log line in place of the ad. */
    public void show() {
        Log.i(TAG, "show interstitial " + adUnitId);
    }
}
