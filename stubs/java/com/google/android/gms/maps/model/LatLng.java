/* Stand-in for the Google Maps LatLng: a latitude (field a) and longitude (field b) in degrees. */
package com.google.android.gms.maps.model;

/**
 * A position on the map.
 */
public final class LatLng {

    /** Latitude in degrees. */
    public final double a;
    /** Longitude in degrees. */
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }

    @Override
    public String toString() {
        return "(" + a + "," + b + ")";
    }
}
