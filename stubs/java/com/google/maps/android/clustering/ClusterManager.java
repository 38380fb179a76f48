/* Stand-in for android-maps-utils' ClusterManager: groups items that lie close together at the
   map's zoom, draws each group once the camera is idle (single items through the renderer, groups
   of two or more as one cluster marker) and hands marker and info window taps to the app's
   listeners. */
package com.google.maps.android.clustering;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clusters items on a map. Hand it to the map as the camera-idle, marker-click and
 * info-window-click listener, and {@link #getMarkerManager()} as the map's info window adapter.
 */
public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {

    private static final String TAG = "ClusterManager";
    /** Items closer than this many map pixels at the current zoom share a cluster. */
    private static final double CLUSTER_DISTANCE = 100;
    /** Width in pixels of the whole world at zoom 0. */
    private static final double TILE_SIZE = 256;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection clusterMarkers;
    private final MarkerManager.Collection itemMarkers;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, Cluster<T>> clusterOfMarker = new HashMap<>();
    private final Map<Marker, T> itemOfMarker = new HashMap<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.markerManager = new MarkerManager(map);
        this.clusterMarkers = markerManager.newCollection();
        this.itemMarkers = markerManager.newCollection();
        this.renderer = new DefaultClusterRenderer<T>(context, map, this);
    }

    /** Adds an item; it shows after the next camera-idle report. */
    public void addItem(T item) {
        items.add(item);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(
            OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    /** The markers of clusters of two or more items. */
    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /** The marker manager, to be the map's info window adapter. */
    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /** The camera has settled: groups the items at its zoom and draws them again. */
    @Override
    public void onCameraIdle() {
        clusterMarkers.clear();
        itemMarkers.clear();
        clusterOfMarker.clear();
        itemOfMarker.clear();
        List<Cluster<T>> clusters = group(map.getCameraZoom());
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() == 1) {
                T item = cluster.getItems().iterator().next();
                itemOfMarker.put(itemMarkers.addMarker(renderer.itemMarkerOptions(item)), item);
            } else {
                Marker marker = clusterMarkers.addMarker(
                        new MarkerOptions().position(cluster.getPosition()));
                clusterOfMarker.put(marker, cluster);
            }
        }
        Log.i(TAG, items.size() + " items drawn as " + clusters.size() + " markers at zoom "
                + map.getCameraZoom());
    }

    /** A cluster marker goes to the cluster listener, an item marker to the item listener. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = clusterOfMarker.get(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = itemOfMarker.get(marker);
        if (item != null) {
            return itemClickListener != null && itemClickListener.onClusterItemClick(item);
        }
        return false;
    }

    /** The info window of an item marker goes to the item info-window listener. */
    @Override
    public void onInfoWindowClick(Marker marker) {
        T item = itemOfMarker.get(marker);
        if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    /**
     * Greedy grouping: each item not yet taken starts a cluster and takes every other free item
     * within CLUSTER_DISTANCE pixels of it at the zoom.
     */
    private List<Cluster<T>> group(float zoom) {
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        List<Cluster<T>> clusters = new ArrayList<>();
        boolean[] taken = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (taken[i]) {
                continue;
            }
            taken[i] = true;
            Cluster<T> cluster = new Cluster<T>(items.get(i));
            LatLng seed = items.get(i).getPosition();
            for (int j = i + 1; j < items.size(); j++) {
                LatLng other = items.get(j).getPosition();
                if (!taken[j] && pixelDistance(seed, other, worldSize) <= CLUSTER_DISTANCE) {
                    taken[j] = true;
                    cluster.add(items.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /** Distance in map pixels between two positions on a world worldSize pixels wide (Mercator). */
    private static double pixelDistance(LatLng p, LatLng q, double worldSize) {
        double dx = (q.longitude - p.longitude) / 360 * worldSize;
        double dy = (mercatorY(q.latitude) - mercatorY(p.latitude)) * worldSize;
        return Math.hypot(dx, dy);
    }

    /** Latitude as a fraction of the world's height (Mercator). */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
