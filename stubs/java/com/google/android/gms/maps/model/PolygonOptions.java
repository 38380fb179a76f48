/* Stand-in for the Google Maps PolygonOptions: the outline's points, stroke width and stroke
   colour. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A polygon to draw; the map keeps these so a run can read them.
 */
public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();
    private float strokeWidth;
    private int strokeColor;

    /** Adds points to the outline. */
    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    /** Stroke width. */
    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Stroke colour. */
    public PolygonOptions strokeColor(int color) {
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
