/* Stand-in for the Google Mobile Ads listener: told when an ad has loaded. */
package com.google.android.gms.ads;

/**
 * Ad events; override the ones of interest.
 */
public abstract class AdListener {

    /** The ad has loaded. Does nothing by default. */
    public void onAdLoaded() {
    }
}
