/* Stand-in for the Google Play services Status: a status code and, when the user can fix the
   cause, the intent of the screen that does so. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * The outcome of a call.
 */
public class Status {

    private final int statusCode;
    private final Intent resolution;

    /** @param resolution the screen that resolves the status, or null */
    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Starts the resolution screen for a result under requestCode.
     *
     * @throws IntentSender.SendIntentException when there is no resolution
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution for status " + statusCode);
        }
        activity.startActivityForResult(resolution, requestCode);
    }
}
