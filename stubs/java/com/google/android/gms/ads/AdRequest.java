/* Stand-in for the Google Mobile Ads request: carries nothing. */
package com.google.android.gms.ads;

/**
 * An ad request, made with {@code new AdRequest.Builder().build()}.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
