/* Stand-in for the Google Play services LocationServices entry points. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location API token and its two services.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
