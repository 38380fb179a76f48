/* Stand-in for android-maps-utils' ClusterItem: b() is the title and c() the snippet. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * One thing to show on the map, alone or in a cluster.
 */
public interface ClusterItem {

    LatLng getPosition();

    /** Title. */
    String b();

    /** Snippet. */
    String c();
}
