/* Stand-in for the Google Play services LocationSettingsStates: carries nothing, as the app only
   keeps it. */
package com.google.android.gms.location;

import android.content.Intent;

/**
 * The state of the location settings.
 */
public class LocationSettingsStates {

    LocationSettingsStates() {
    }

    /** The states returned by the settings screen. */
    public static LocationSettingsStates fromIntent(Intent intent) {
        return new LocationSettingsStates();
    }
}
