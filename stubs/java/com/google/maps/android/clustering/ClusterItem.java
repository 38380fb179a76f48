/* Stand-in for android-maps-utils' ClusterItem: a position, a title and a snippet. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * One thing to show on the map, alone or in a cluster.
 */
public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
