/* Stand-in for android-maps-utils' MarkerManager: markers kept in collections, and an
   info window adapter for the map that asks the adapter of the collection owning the marker. */
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups a map's markers into collections, each with its own info window adapter.
 */
public class MarkerManager implements GoogleMap.InfoWindowAdapter {

    private final GoogleMap map;
    private final List<Collection> collections = new ArrayList<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        Collection collection = new Collection();
        collections.add(collection);
        return collection;
    }

    /** The window from the owning collection's adapter, or null. */
    @Override
    public View getInfoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = adapterFor(marker);
        return adapter == null ? null : adapter.getInfoWindow(marker);
    }

    /** The window contents from the owning collection's adapter, or null. */
    @Override
    public View getInfoContents(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = adapterFor(marker);
        return adapter == null ? null : adapter.getInfoContents(marker);
    }

    private GoogleMap.InfoWindowAdapter adapterFor(Marker marker) {
        for (Collection collection : collections) {
            if (collection.markers.contains(marker)) {
                return collection.adapter;
            }
        }
        return null;
    }

    /**
     * Some of the map's markers.
     */
    public class Collection {

        private final List<Marker> markers = new ArrayList<>();
        private GoogleMap.InfoWindowAdapter adapter;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        /** Takes all of this collection's markers off the map. */
        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }

        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
