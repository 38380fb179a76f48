/* Stand-in for the Google Maps polygon options (class n): a(LatLng...) adds points, a(float) is
   the stroke width and a(int) the stroke colour. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A polygon to draw; the map keeps these so a run can read them.
 */
public final class n {

    private final List<LatLng> points = new ArrayList<>();
    private float strokeWidth;
    private int strokeColor;

    /** Adds points to the outline. */
    public n a(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    /** Stroke width. */
    public n a(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Stroke colour. */
    public n a(int color) {
        this.strokeColor = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return "polygon points=" + points + " width=" + strokeWidth
                + " color=#" + Integer.toHexString(strokeColor);
    }
}
