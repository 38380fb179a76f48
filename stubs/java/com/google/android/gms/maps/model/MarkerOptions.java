/* Stand-in for the Google Maps MarkerOptions: position, icon, title, snippet and z-index. */
package com.google.android.gms.maps.model;

/**
 * What a new marker looks like.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;
    private float zIndex;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Title. */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Snippet. */
    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** Z-index. */
    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    /**
     * Package-private in this stub, unlike the Google Maps MarkerOptions, whose getters such as
     * getPosition and getTitle are public.
     */
    LatLng getPosition() {
        return position;
    }

    String getTitle() {
        return title;
    }

    String getSnippet() {
        return snippet;
    }

    float getZIndex() {
        return zIndex;
    }

    BitmapDescriptor getIcon() {
        return icon;
    }
}
