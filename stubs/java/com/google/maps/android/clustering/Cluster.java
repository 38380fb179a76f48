/* Stand-in for android-maps-utils' Cluster: items shown together as one marker. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Items that lie close together at the map's zoom; it sits where its first item is.
 */
public class Cluster<T extends ClusterItem> {

    private final List<T> items = new ArrayList<>();

    Cluster(T first) {
        items.add(first);
    }

    void add(T item) {
        items.add(item);
    }

    public LatLng getPosition() {
        return items.get(0).getPosition();
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
