/* Stand-in for the Google Play services settings API: answers from the platform providers. */
package com.google.android.gms.location;

import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Checks whether the device settings allow location requests.
 */
public class SettingsApi {

    SettingsApi() {
    }

    /**
     * SUCCESS when the provider of every request is enabled, else RESOLUTION_REQUIRED with the
     * system location settings screen as the resolution.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(
            GoogleApiClient client, LocationSettingsRequest request) {
        boolean enabled = true;
        for (LocationRequest locationRequest : request.requests) {
            enabled &= FusedLocationProviderApi.locationManager(client)
                    .isProviderEnabled(FusedLocationProviderApi.providerFor(locationRequest));
        }
        Status status = enabled
                ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new PendingResult<LocationSettingsResult>(
                new LocationSettingsResult(status, new LocationSettingsStates()));
    }
}
