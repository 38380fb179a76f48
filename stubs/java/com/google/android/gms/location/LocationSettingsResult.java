/* Stand-in for the Google Play services LocationSettingsResult. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * The answer to a {@link LocationSettingsRequest}.
 */
public class LocationSettingsResult {

    private final Status status;
    private final LocationSettingsStates states;

    LocationSettingsResult(Status status, LocationSettingsStates states) {
        this.status = status;
        this.states = states;
    }

    public Status getStatus() {
        return status;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
