/* Stand-in for the Google Maps Marker: keeps what it was drawn with, readable by a run. */
package com.google.android.gms.maps.model;

import android.util.Log;

/**
 * A marker on the map, returned by {@code GoogleMap.addMarker}.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float zIndex;
    private BitmapDescriptor icon;
    private boolean removed;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.zIndex = options.getZIndex();
        this.icon = options.getIcon();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        Log.i("GoogleMap", "marker icon " + title + ": " + icon);
    }

    /** Takes the marker off the map (used by the clustering stand-in when it redraws). */
    public void remove() {
        removed = true;
    }

    /** Whether {@link #remove()} was called. */
    public boolean isRemoved() {
        return removed;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** The icon, or null for the plain default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "marker title=" + title + " snippet=" + snippet + " position=" + position
                + " zIndex=" + zIndex + " icon=" + icon;
    }
}
