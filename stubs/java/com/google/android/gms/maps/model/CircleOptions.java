/* Stand-in for the Google Maps CircleOptions: centre, radius, stroke width and stroke colour. */
package com.google.android.gms.maps.model;

/**
 * A circle to draw; the map keeps these so a run can read them.
 */
public final class CircleOptions {

    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Stroke width. */
    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Stroke colour. */
    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "circle center=" + center + " radius=" + radius + " width=" + strokeWidth
                + " color=#" + Integer.toHexString(strokeColor);
    }
}
