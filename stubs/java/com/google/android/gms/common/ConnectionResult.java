/* Stand-in for the Google Play services ConnectionResult: a failed connection with no
   resolution (the stand-in client itself never fails). */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Why a connection failed.
 */
public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Always false: no resolution is offered. */
    public boolean hasResolution() {
        return false;
    }

    /** @throws IntentSender.SendIntentException always, as there is no resolution */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
