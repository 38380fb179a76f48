/* Stand-in for android-maps-utils' DefaultClusterRenderer: the hook that fills a single item's
   marker options. */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

/**
 * Says how a single item's marker looks; subclasses may change the options.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {

    /** The stand-in needs none of its arguments. */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
    }

    /** Fills position, title and snippet from the item. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet());
    }

    /** The marker options for a single item, as the cluster manager draws it. */
    public MarkerOptions itemMarkerOptions(T item) {
        MarkerOptions options = new MarkerOptions();
        onBeforeClusterItemRendered(item, options);
        return options;
    }
}
