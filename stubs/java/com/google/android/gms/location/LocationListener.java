/* Stand-in for the Google Play services location listener. */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location fixes.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
