/* Stand-in for the Google Play services LocationSettingsRequest: the location requests whose
   providers must be on. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks whether the device settings allow some location requests.
 */
public class LocationSettingsRequest {

    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class Builder {

        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(requests));
        }
    }
}
