/* Stand-in for the Google Maps GoogleMap: draws nothing, but keeps and logs what the app puts on
   the map (markers, circles, polygons, camera moves) and offers the user's side (the markers shown,
   a tap on a marker, a tap on an info window) as public methods for a run. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The map, handed over by {@link SupportMapFragment#getMapAsync}.
 */
public class GoogleMap {

    private static final String TAG = "GoogleMap";
    private static final float MIN_ZOOM = 2.0F;
    private static final float MAX_ZOOM = 21.0F;
    /** Width in pixels of the whole world at zoom 0. */
    private static final double TILE_SIZE = 256;

    /** Builds info windows: the whole window, or only its contents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Camera-idle listener. */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Marker-click listener; returning true consumes the click (no info window). */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Info-window-click listener. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The placeholder view whose size the camera fits bounds into. */
    View view;

    private final List<Marker> markers = new ArrayList<>();
    private final List<CircleOptions> circles = new ArrayList<>();
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = MIN_ZOOM;

    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean cameraIdlePending;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        Log.i(TAG, "add " + marker);
        return marker;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
        Log.i(TAG, "add " + options);
    }

    /** Adds a polygon. */
    public void addPolygon(PolygonOptions polygon) {
        polygons.add(polygon);
        Log.i(TAG, "add " + polygon);
    }

    /**
     * Moves the camera. Fitting bounds needs the map view's size.
     *
     * @throws IllegalStateException when fitting bounds while the map view has no size yet
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
        } else {
            cameraTarget = update.target;
            cameraZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        Log.i(TAG, "camera target=" + cameraTarget + " zoom=" + cameraZoom);
        postCameraIdle();
    }

    /** Sets the camera-idle listener; it hears once the camera has settled. */
    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
        postCameraIdle();
    }

    /** Sets the marker-click listener. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Sets the info-window-click listener. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- The user's side, for a run ----

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        for (Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<>(markers);
    }

    public List<CircleOptions> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<PolygonOptions> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /**
     * The user taps a marker. The marker-click listener hears first; unless it consumes the tap,
     * the marker's info window opens: the adapter's window, else its contents, else a plain
     * window with the title and snippet (none when the marker has no title).
     *
     * @return the info window now shown, or null
     */
    public View tapMarker(Marker marker) {
        Log.i(TAG, "tap " + marker);
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return null;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        return window;
    }

    /** The user taps the info window of a marker. */
    public void tapInfoWindow(Marker marker) {
        Log.i(TAG, "tap info window of " + marker);
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    // ---- Internals ----

    /** After a camera change, tells the camera-idle listener once, at the next main-loop turn. */
    private void postCameraIdle() {
        if (cameraIdleListener == null || cameraIdlePending) {
            return;
        }
        cameraIdlePending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraIdlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** Centres on the bounds with the largest zoom at which they fit inside the padding. */
    private void fitBounds(LatLngBounds bounds, int padding) {
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0: the map view is not laid out yet");
        }
        double spanX = Math.max(worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude), 1e-9);
        double spanY = Math.max(worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude), 1e-9);
        double freeX = Math.max(width - 2 * padding, 1);
        double freeY = Math.max(height - 2 * padding, 1);
        double zoom = Math.min(log2(freeX / (TILE_SIZE * spanX)), log2(freeY / (TILE_SIZE * spanY)));
        cameraTarget = bounds.getCenter();
        cameraZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Longitude as a fraction (0 to 1) of the world's width (Mercator). */
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction (0 at the top, 1 at the bottom) of the world's height (Mercator). */
    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
