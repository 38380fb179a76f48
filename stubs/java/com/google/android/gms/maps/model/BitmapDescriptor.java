/* Stand-in for the Google Maps BitmapDescriptor: records the drawable resource id or the default
   marker hue it was made from, so a run can tell which icon a marker has. */
package com.google.android.gms.maps.model;

/**
 * A marker icon, made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The drawable resource id, or 0 for a default marker. */
    public int getResourceId() {
        return resourceId;
    }

    /** The default marker's hue in degrees, or NaN for a resource icon. */
    public float getHue() {
        return hue;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "resource " + resourceId : "hue " + hue;
    }
}
