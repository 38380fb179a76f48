/* Stand-in for the Google Maps LatLng: a latitude and longitude in degrees. */
package com.google.android.gms.maps.model;

/**
 * A position on the map.
 */
public final class LatLng {

    /** Latitude in degrees. */
    public final double latitude;
    /** Longitude in degrees. */
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "(" + latitude + "," + longitude + ")";
    }
}
