/* Stand-in for the Google Maps ready callback. */
package com.google.android.gms.maps;

/**
 * Told once the map can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
