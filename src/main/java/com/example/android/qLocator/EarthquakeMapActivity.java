package com.example.android.qLocator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.hohomobiapp.android.qLocator.free.rel.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * An activity displays earthquakes on the map.
 */
public class EarthquakeMapActivity extends AppCompatActivity implements
        GoogleMap.InfoWindowAdapter,
        OnMapReadyCallback,
        ClusterManager.OnClusterClickListener,
        ClusterManager.OnClusterItemClickListener,
        ClusterManager.OnClusterItemInfoWindowClickListener {

    private static final String LOG_TAG = EarthquakeMapActivity.class.getSimpleName();
    private GoogleMap map;
    private ClusterManager<QuakeMarker> clusterManager;
    private ArrayList<Earthquake> quakes;
    /**
     * The last cluster clicked, read when building the cluster info window.
     */
    private Cluster<QuakeMarker> selectedCluster;
    /**
     * Name of the private file that held extra quakes, or null. It is deleted in onDestroy.
     */
    private String quakesFile;
    private boolean adsEnabled;
    private AdView adView;
    /**
     * Language code of the default locale, read in onCreate and compared with "zh" in
     * formatLatLng.
     */
    private String language;

    /**
     * Map a distance to a camera zoom level: the larger the distance,
     * the smaller the zoom level.
     *
     * @param eventDistance event distance value in km
     * @return zoom level
     */
    private float distanceToZoom(String eventDistance) {

        // This throws NumberFormatException on an empty or non-numeric string. Nothing is clamped,
        // so 0, negative values and anything up to 0.6 all give 20.5.
        float distance = Float.parseFloat(eventDistance);
        float zoomLevel;

        // Each upper bound repeats the negation of the previous test, so only the lower bound
        // decides. A boundary value takes the zoom of the next smaller band: exactly 4500 gives 2,
        // 450 gives 5.05 and 250 gives 5.85.
        if (distance > 4500)
            zoomLevel = 1;
        else if (distance <= 4500 && distance > 2500)
            zoomLevel = 2;
        else if (distance <= 2500 && distance > 1300)
            zoomLevel = 3;
        else if (distance <= 1300 && distance > 700)
            zoomLevel = 4;
        else if (distance <= 700 && distance > 300)
            zoomLevel = (float)5.05;
        else if (distance <= 300 && distance > 250)
            zoomLevel = (float)5.55;
        else if (distance <= 250 && distance > 200)
            zoomLevel = (float)5.85;
        else if (distance <= 200 && distance > 150)
            zoomLevel = 6;
        else if (distance <= 150 && distance > 100)
            zoomLevel = (float)6.25;
        else if (distance <= 100 && distance > 80)
            zoomLevel = (float)6.8;
        else if (distance <= 80  && distance > 60)
            zoomLevel = (float)7.5;
        else if (distance <= 60  && distance > 40)
            zoomLevel = (float)8.1;
        else if (distance <= 40 && distance > 30)
            zoomLevel = (float)8.5;
        else if (distance <= 30 && distance > 20)
            zoomLevel = (float)8.9;
        else if (distance <= 20 && distance > 15)
            zoomLevel = (float)9.5;
        else if (distance <= 15 && distance > 10)
            zoomLevel = (float)10.1;
        else if (distance <= 10 && distance > 7)
            zoomLevel = (float)10.7;
        else if (distance <= 7 && distance > 5)
            zoomLevel = (float)11.2;
        else if (distance <= 5 && distance > 3)
            zoomLevel = (float)11.7;
        else if (distance <= 3 && distance > 2)
            zoomLevel = (float)12.3;
        else if (distance <= 2 && distance > 1)
            zoomLevel = 13;
        else if (distance <= 1 && distance > 0.6)
            zoomLevel = 14;
        else
            zoomLevel = 20.5f; // User can zoom in to building/street level

        return zoomLevel;
    }


    /**
     * Get the minimum magnitude.
     * These magnitude data will be used to display cluster information in the
     * cluster info window.
     * @param clusterMarkers markers that belong to the cluster of interest
     * @return minimum magnitude of the cluster, or -1 if there are no markers
     */
    private float getMinMagnitude(Collection<QuakeMarker> clusterMarkers) {

        float minMag = -1; // initial default value of -1

        for (QuakeMarker item : clusterMarkers) {
            // -1 stands for "no value yet", and an empty collection returns it unchanged. For
            // example, magnitudes 2.5, 4.1 and 3.0 give 2.5.
            if (minMag == -1)
                minMag = item.getMagnitude();
            else if (minMag > item.getMagnitude())
                minMag = item.getMagnitude();
        }

        return minMag;
    }


    /**
     * Assumes R.id.map in activity_maps is a SupportMapFragment, so the layout must already be
     * set.
     */
    private void initMap() {
        // Obtain a reference to the map fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Request notification when the map is ready to be used.
        mapFragment.getMapAsync(this);
    }


    /**
     * Add a preference marker, if its location is set, to the map.
     */
    private LatLng addPreferenceMarker(SharedPreferences sharedPrefs,
                                       String KEY_LAT, String KEY_LONG,
                                       String locationTag) {

        // An empty string means the location was never stored. No marker is added and null is
        // returned, so callers can show an error toast.
        String latString = sharedPrefs.getString(KEY_LAT, "");
        String longString = sharedPrefs.getString(KEY_LONG, "");

        // Have a LatLng object in case the preference location is to be
        // a map camera target.
        LatLng preferenceLoc = null;

        if (!latString.equals("") && !longString.equals("")) {
            preferenceLoc = new LatLng(Double.parseDouble(latString),
                    Double.parseDouble(longString));

            MarkerOptions markerOpt = new MarkerOptions().position(preferenceLoc)
                    .title(locationTag)
                    .snippet(getString(R.string.lat_long, formatLatLng(latString, longString)))
                    .zIndex(6.0F);
            Marker iMarker = this.map.addMarker(markerOpt);

            // The phone icon is used only when the tag equals the your_location string. Any other
            // tag gets the default marker at hue 240 (blue).
            if (locationTag.equals(getString(R.string.your_location))) {
                iMarker.setIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_phone_android_black_24dp));
            } else {
                iMarker.setIcon(BitmapDescriptorFactory.defaultMarker(240.0F));
            }

        }

        return preferenceLoc;
    }


    private String getPreferenceString(int prefKeyId, SharedPreferences sharedPrefs) {
        // Returns "" when the key is unset, and callers that parse the value then throw.
        String prefKey = getString(prefKeyId);
        return sharedPrefs.getString(prefKey, "");
    }


    private String formatLatLng(String latitude, String longitude) {

        String formattedLatLng = null;

        // A sign is detected by a "-" anywhere in the string and dropped with substring(1) after
        // trim, so the minus must be the first non-blank character. For example, "-33.5", "151.2"
        // outside "zh" passes " ", 33.5, "S", " ", 151.2, "E".
        if (longitude.contains("-") && latitude.contains("-")) {
            // For "zh" the localized hemisphere label goes before each number and a blank after
            // it. Otherwise a blank goes before and the letter after. Both forms keep six format
            // arguments in the same slots.
            formattedLatLng = (language.equals("zh")) ?
                getString(R.string.long_lat_2_decimal_points, getString(R.string.lat_s),
                        Float.parseFloat(latitude.trim().substring(1)), " ",
                        getString(R.string.long_w),
                        Float.parseFloat(longitude.trim().substring(1))," ") :
                getString(R.string.long_lat_2_decimal_points, " ",
                        Float.parseFloat(latitude.trim().substring(1)),"S", " ",
                        Float.parseFloat(longitude.trim().substring(1)),"W");

        } else if (longitude.contains("-") && !latitude.contains("-")) {
            formattedLatLng = (language.equals("zh")) ?
                getString(R.string.long_lat_2_decimal_points, getString(R.string.lat_n),
                        Float.parseFloat(latitude), " ", getString(R.string.long_w),
                        Float.parseFloat(longitude.trim().substring(1)), " ") :
                getString(R.string.long_lat_2_decimal_points, " ",
                        Float.parseFloat(latitude),"N", " ",
                        Float.parseFloat(longitude.trim().substring(1)),"W");

        } else if (!longitude.contains("-") && !latitude.contains("-")) {
            formattedLatLng = (language.equals("zh")) ?
                getString(R.string.long_lat_2_decimal_points, getString(R.string.lat_n),
                        Float.parseFloat(latitude), " ", getString(R.string.long_e),
                        Float.parseFloat(longitude), " ") :
                getString(R.string.long_lat_2_decimal_points, " ",
                        Float.parseFloat(latitude),"N", " ",
                        Float.parseFloat(longitude),"E");

        } else if (!longitude.contains("-") && latitude.contains("-")) {
            formattedLatLng = (language.equals("zh")) ?
                getString(R.string.long_lat_2_decimal_points, getString(R.string.lat_s),
                        Float.parseFloat(latitude.trim().substring(1)), " ",
                        getString(R.string.long_e),
                        Float.parseFloat(longitude), " ") :
                getString(R.string.long_lat_2_decimal_points, " ",
                        Float.parseFloat(latitude.trim().substring(1)),"S", " ",
                        Float.parseFloat(longitude),"E");
        }

        // The four branches cover every sign combination, so this is non-null whenever both inputs
        // are non-null.
        return formattedLatLng;
    }


    /**
     * Draw a bounding box for specified region.
     */
    private void drawSpecifiedRegion(SharedPreferences sharedPrefs) {

        // Get string values of specified bounding box from selected/saved Preferences
        String excludeNeLat = getPreferenceString(R.string.settings_max_latitude_key, sharedPrefs);
        String excludeNeLong = getPreferenceString(R.string.settings_max_longitude_key, sharedPrefs);
        String excludeSwLat = getPreferenceString(R.string.settings_latitude_key, sharedPrefs);
        String excludeSwLong = getPreferenceString(R.string.settings_longitude_key, sharedPrefs);

        // Get LatLng objects to be used to draw bounding box
        LatLng sw = new LatLng(Double.parseDouble(excludeSwLat), Double.parseDouble(excludeSwLong));
        // Each derived corner pairs one corner's latitude with the other's longitude: nw is (NE
        // lat, SW long) and se is (SW lat, NE long). Any unset region preference is "", which
        // makes parseDouble throw.
        LatLng nw = new LatLng(Double.parseDouble(excludeNeLat), Double.parseDouble(excludeSwLong));
        LatLng ne = new LatLng(Double.parseDouble(excludeNeLat), Double.parseDouble(excludeNeLong));
        LatLng se = new LatLng(Double.parseDouble(excludeSwLat), Double.parseDouble(excludeNeLong));

        // Get & set SW and NE markers for specified region
        String regionName = getPreferenceString(R.string.settings_region_key, sharedPrefs);
        addMarker(sw, excludeSwLat, excludeSwLong, getString(R.string.sw_marker_title_specified_region, regionName));
        addMarker(ne, excludeNeLat, excludeNeLong, getString(R.string.ne_marker_title_specified_region, regionName));

        // With all four vertices of specified region, set bounding box and camera target and zoom
        drawBoundingBox(sw, nw, ne, se);

    }

    /**
     * Set bounding box.
     */
    private void drawBoundingBox(LatLng sw, LatLng nw, LatLng ne, LatLng se) {

        // The corners are listed in order around the box: sw, nw, ne, se.
        this.map.addPolygon(new PolygonOptions()
                .add(sw, nw, ne, se)
                .strokeWidth(8.0F)
                .strokeColor(ContextCompat.getColor(this, R.color.bounding_box_color)));

        // Need to add bounds so that the bounding box can be displayed properly on the map
        LatLngBounds.Builder builder = LatLngBounds.builder();

        // All four corners go into the builder so the camera fits the whole box.
        for (LatLng point : new LatLng[] {sw, nw, ne, se}) {
            builder.include(point);
        }
        LatLngBounds bounds = builder.build();

        // Configure device's camera position for specified bounding box
        try {
            // 50 is the padding in pixels kept around the bounds.
            this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        } catch (IllegalStateException ise) {
            // The map cannot fit the bounds yet; center on the bounds with a
            // default zoom level of 2 instead
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 2.0F));
        }

    }

    /**
     * Add a cyan marker with a title and a coordinates snippet.
     */
    private void addMarker(LatLng latLng, String latitude, String longitude, String title) {

        MarkerOptions markerOpt = new MarkerOptions()
                .position(latLng)
                .title(title)
                .snippet(getString(R.string.lat_long, formatLatLng(latitude,longitude)))
                .icon(BitmapDescriptorFactory.defaultMarker(180.0F))
                .zIndex(6.0F);
        this.map.addMarker(markerOpt);

    }


    /**
     * Extend bound builder with the quake locations.
     *
     * @param builder bounding box to be extended
     * @param useBoundsByRegion boolean indicating whether only quakes inside the
     *                          North America box are to be included
     */
    private void extendBounds(LatLngBounds.Builder builder, boolean useBoundsByRegion) {

        // These are the same corners as the North America box (code 3) in drawRegion, so keep both
        // in step. The longitude range does not cross the 180th meridian, so a plain min/max test
        // is enough.
        final double MAX_LATITUDE = Double.parseDouble("71.538800");
        final double MIN_LATITUDE = Double.parseDouble("6.217012");
        final double MAX_LONGITUDE = Double.parseDouble("-52.031250");
        final double MIN_LONGITUDE = Double.parseDouble("-169.101563");

        for (Earthquake ev : this.quakes) {
            if (!useBoundsByRegion)
                builder.include(new LatLng(Double.parseDouble(ev.getLatitude()),
                        Double.parseDouble(ev.getLongitude())));
            else {
                // Get lat and long coordinates of the quake event
                double lat = Double.parseDouble(ev.getLatitude());
                double lon = Double.parseDouble(ev.getLongitude());

                // Earthquakes outside of the North America box are not included.
                if (lat <= MAX_LATITUDE && lat >= MIN_LATITUDE &&
                        lon >= MIN_LONGITUDE && lon <= MAX_LONGITUDE) {

                    builder.include(new LatLng(lat,lon));
                }
            }
        }
    }

    // Renders quake markers with their own icon.
    private class QuakeRenderer extends DefaultClusterRenderer<QuakeMarker> {

        /**
         * This reads the map and clusterManager fields, so it must only be built after onMapReady
         * has assigned both.
         */
        QuakeRenderer() {
            super(EarthquakeMapActivity.this, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(QuakeMarker item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            // The icon comes from each item, so markers keep the magnitude hue chosen when they
            // were created rather than the renderer's default.
            markerOptions.zIndex(item.getMagnitude()).icon(item.getIcon());
        }
    }


    /**
     * A ClusterItem represents a marker on the map.
     */
    private class QuakeMarker implements ClusterItem {

        /**
         * These fields are set only in the constructor. The url is opened when the item's info
         * window is clicked.
         */
        private LatLng position;
        private String title;
        private String snippet;
        private float magnitude;
        private String url;
        private BitmapDescriptor icon;

        QuakeMarker(LatLng latLng, String title, String snippet, String url, float magnitude,
                    BitmapDescriptor icon) {
            this.position = latLng;
            this.title = title;
            this.snippet = snippet;
            this.url = url;
            this.magnitude = magnitude;
            this.icon = icon;
        }

        @Override
        public LatLng getPosition() {
            return this.position;
        }

        @Override
        public String getTitle() {
            return this.title;
        }

        @Override
        public String getSnippet() {
            return this.snippet;
        }

        String getUrl() {
            return this.url;
        }

        float getMagnitude() {return this.magnitude;}

        BitmapDescriptor getIcon() {return this.icon;}
    }


    /**
     * Get the marker hue for a magnitude.
     * @return hue of the magnitude colour
     */
    private float getMagnitudeHue(String mag) {
        // A non-numeric magnitude string throws NumberFormatException here.
        double currentMagnitude = Double.parseDouble(mag);
        // The floor picks the colour band. For example, 4.7 floors to 4 and uses magnitude4a, 0.x
        // and 1.x share magnitude1a, and 10.x uses magnitude10plusa. Floors below 0 or above 10
        // match no case and keep colour 0.
        int magnitudeFloor = (int) Math.floor(currentMagnitude);
        int hueColour = 0;

        switch (magnitudeFloor) {
            case 0:
            case 1:
                hueColour = ContextCompat.getColor(this, R.color.magnitude1a);
                break;
            case 2:
                hueColour = ContextCompat.getColor(this, R.color.magnitude2a);
                break;
            case 3:
                hueColour = ContextCompat.getColor(this, R.color.magnitude3a);
                break;
            case 4:
                hueColour = ContextCompat.getColor(this, R.color.magnitude4a);
                break;
            case 5:
                hueColour = ContextCompat.getColor(this, R.color.magnitude5a);
                break;
            case 6:
                hueColour = ContextCompat.getColor(this, R.color.magnitude6a);
                break;
            case 7:
                hueColour = ContextCompat.getColor(this, R.color.magnitude7a);
                break;
            case 8:
                hueColour = ContextCompat.getColor(this, R.color.magnitude8a);
                break;
            case 9:
                hueColour = ContextCompat.getColor(this, R.color.magnitude9a);
                break;
            case 10:
                hueColour = ContextCompat.getColor(this, R.color.magnitude10plusa);
                break;
        }

        float[] hsv = new float[3];

        ColorUtils.colorToHSL(hueColour, hsv);
        // Hue in the range [0,360]
        return hsv[0];

    }

    /**
     * Get maximum magnitude within a markers cluster.
     * These magnitude data will be used to display cluster information in the
     * cluster info window.
     * @param clusterMarkers markers that belong to the cluster of interest
     * @return maximum magnitude of the cluster, or -1 if there are no markers
     */
    private float getMaxMagnitude(Collection<QuakeMarker> clusterMarkers) {

        float maxMag = -1; // initial default value of -1

        for (QuakeMarker item : clusterMarkers) {
            // -1 stands for "no value yet", and an empty collection returns it unchanged. For
            // example, magnitudes 2.5, 4.1 and 3.0 give 4.1.
            if (maxMag == -1)
                maxMag = item.getMagnitude();
            else if (maxMag < item.getMagnitude())
                maxMag = item.getMagnitude();
        }

        return maxMag;
    }



    /**
     * Draw a rectangle (bounding box) to identify different regions in a planet.
     */
    private void drawRegion(final int REGION_CODE) {

        // The codes use the same numbering as the location-selection index read in onMapReady.
        // Codes outside 3 to 18 draw nothing.
        switch (REGION_CODE) {

            case 3: //n_america:
            case 4: //s_america:
            case 5: //europe:
            case 6: //africa
            case 7: //russia:
            case 8: //russia_remaining:
            case 9: //china:
            case 10: //se_asia:
            case 11: //s_asia:
            case 12: //m_asia:
            case 13: //m_east:
            case 14: //australia:
            case 15: //n_zealand:
            case 16: //japan_korea:
            case 17: //greenland_iceland:

                String swLatString = "";
                String swLongString = "";
                String neLatString = "";
                String neLongString = "";
                LatLng sw;
                LatLng ne;

                // Every branch assigns both sw and ne. Java requires this definite assignment
                // before drawBoundingBox reads them.
                if (REGION_CODE == 3) { // n_america
                    swLatString = "6.217012";
                    swLongString = "-169.101563";
                    neLatString = "71.538800";
                    neLongString = "-52.031250";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_n_america));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_n_america));
                }
                else if (REGION_CODE == 4) { //s_america
                    swLatString = "-56.225031";
                    swLongString = "-83.144531";
                    neLatString = "12.458033";
                    neLongString = "-33.398438";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_s_america));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_s_america));
                }
                else if (REGION_CODE == 5) { //europe
                    swLatString = "34.542800";
                    swLongString = "-26.367188";
                    neLatString = "71.341256";
                    neLongString = "40.429688";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_europe));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_europe));
                }
                else if (REGION_CODE == 6) { //africa
                    swLatString = "-35.357696";
                    swLongString = "-20.039063";
                    neLatString = "37.350509";
                    neLongString = "52.031250";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_africa));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_africa));
                }
                else if (REGION_CODE == 7) { //russia
                    swLatString = "41.185353";
                    swLongString = "27.542725";
                    neLatString = "82.167391";
                    neLongString = "180";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_russia));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_russia));
                }
                else if (REGION_CODE == 8) { //russia_remaining
                    // Russia is split into two boxes. Code 7 stops at longitude 180, and this box
                    // spans -179.999999 to -168.977880, on the other side of the 180th meridian.
                    swLatString = "63.771563";
                    swLongString = "-179.999999";
                    neLatString = "72.258963";
                    neLongString = "-168.977880";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_russia_remaining));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_russia_remaining));
                }
                else if (REGION_CODE == 9) { // china
                    swLatString = "17.999600";
                    swLongString = "73.499414";
                    neLatString = "53.560974";
                    neLongString = "134.772810";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_china));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_china));
                }
                else if (REGION_CODE == 10) { //se_asia
                    swLatString = "-11.108300";
                    swLongString = "92.171808";
                    neLatString = "28.547835";
                    neLongString = "162.597656";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_se_asia));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_se_asia));
                }
                else if (REGION_CODE == 11) { //s_asia
                    swLatString = "4.165637";
                    swLongString = "60.517000";
                    neLatString = "38.490877";
                    neLongString = "92.171808";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_s_asia));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_s_asia));
                }
                else if (REGION_CODE == 12) { //m_asia
                    swLatString = "35.128760";
                    swLongString = "46.493672";
                    neLatString = "55.441984";
                    neLongString = "87.315415";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_m_asia));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_m_asia));
                }
                else if (REGION_CODE == 13) { //m_east
                    swLatString = "11.797500";
                    swLongString = "24.696775";
                    neLatString = "42.366700";
                    neLongString = "63.333337";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_m_east));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_m_east));
                }
                else if (REGION_CODE == 14) { //australia
                    swLatString = "-44.001706";
                    swLongString = "112.324219";
                    neLatString = "-10.110838";
                    neLongString = "154.335938";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_australia));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_australia));
                }
                else if (REGION_CODE == 15) { //n_zealand
                    swLatString = "-52.817703";
                    swLongString = "165.743764";
                    neLatString = "-33.305282";
                    neLongString = "179.033203";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_n_zealand));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_n_zealand));
                }
                else if (REGION_CODE == 16) { //japan_korea
                    swLatString = "29.829922";
                    swLongString = "123.925781";
                    neLatString = "45.641263";
                    neLongString = "154.003145";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_japan_korea));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_japan_korea));
                }
                else { // region_code == 17, greenland_iceland
                    swLatString = "58.944341";
                    swLongString = "-74.179688";
                    neLatString = "83.781343";
                    neLongString = "-9.580078";
                    sw = new LatLng(Double.parseDouble(swLatString), Double.parseDouble(swLongString));
                    ne = new LatLng(Double.parseDouble(neLatString), Double.parseDouble(neLongString));
                    addMarker(sw, swLatString, swLongString, getString(R.string.sw_marker_title_greenland_iceland));
                    addMarker(ne, neLatString, neLongString, getString(R.string.ne_marker_title_greenland_iceland));
                }

                // For fixed regions, nw and se come from the same strings as sw and ne, so every
                // branch above must set all four strings.
                LatLng nw = new LatLng(Double.parseDouble(neLatString),Double.parseDouble(swLongString));
                LatLng se = new LatLng(Double.parseDouble(swLatString),Double.parseDouble(neLongString));

                this.drawBoundingBox(sw, nw, ne, se);

                break;

            case 18: //antarctica:

                // The box corners are moved slightly inside the south pole and the
                // 180th meridian; the marker snippets show the unshifted values

                final double swLatant18 = Double.parseDouble("-90") + 6.5;
                // Antarctica corners in numbers: SW is (-83.5, -179) from -90 + 6.5 and -180 + 1,
                // and NE is (-60.1087, 179) from 180 - 1. The nw and se corners reuse these same
                // latitudes and longitudes.
                final double swLongant18 = Double.parseDouble("-180") + 1;
                final double neLatant18 = Double.parseDouble("-60.108700");
                final double neLongant18 = Double.parseDouble("180") - 1;

                final LatLng swant18 = new LatLng(swLatant18, swLongant18);
                final LatLng neant18 = new LatLng(neLatant18, neLongant18);

                addMarker(swant18, "-90", "-180", getString(R.string.sw_marker_title_antarctica));
                addMarker(neant18, "-60.108700", "180", getString(R.string.ne_marker_title_antarctica));

                final LatLng nwant18 = new LatLng(neLatant18, swLongant18);
                final LatLng seant18 = new LatLng(swLatant18, neLongant18);

                // Points at longitude 0 make the lines run across the whole width of the map

                this.map.addPolygon(new PolygonOptions()
                        .add(swant18, nwant18, new LatLng(nwant18.latitude,0), neant18)
                        .add(seant18, new LatLng(seant18.latitude,0))
                        .strokeWidth(8.0F)
                        .strokeColor(ContextCompat.getColor(this, R.color.bounding_box_color)));

                // Need to add bounds so that the bounding box can be displayed properly on the map
                LatLngBounds.Builder builder = LatLngBounds.builder();

                // The Antarctica camera is fitted to every quake in the list, not to the Antarctic
                // box, because region filtering only covers the North America box. build() throws
                // IllegalStateException when no point was included, so this needs at least one
                // quake.
                this.extendBounds(builder, false);
                LatLngBounds bounds = builder.build();

                // Configure device's camera position for specified bounding box
                try {
                    this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),50));
                } catch (IllegalStateException ise) {
                    // The map cannot fit the bounds yet; center on the bounds with a
                    // default zoom level of 2 instead
                    this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 2.0F));
                }

        }
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Created first because QuakeRenderer, built further down, reads it from this field.
        clusterManager = new ClusterManager<QuakeMarker>(this, this.map);

        Intent i = getIntent();
        // Extra quakes from the file are appended to this list, and every later loop reads it.
        this.quakes = i.getParcelableArrayListExtra("key_earthquake_data");

        // Additional quakes may be passed in a serialized file.
        if (i.hasExtra("key_quakes_file")) {

            // The name refers to a file in the app's private storage, opened with openFileInput.
            // It is kept in quakesFile so onDestroy can delete it.
            this.quakesFile = i.getStringExtra("key_quakes_file");
            ArrayList<Earthquake> extraQuakes = null;

            // Both streams are closed when the try ends, on a read failure too.
            try (FileInputStream fis = this.openFileInput(this.quakesFile);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                // The file must hold one serialized ArrayList of Earthquake, and the cast is
                // unchecked. Any read failure is only logged, leaving extraQuakes null.
                extraQuakes = (ArrayList<Earthquake>) ois.readObject();
            }
            catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "Cannot found quakes file: " + this.quakesFile, e);
            }
            catch (IOException e) {
                Log.e(LOG_TAG, "IOException occurred when creating ObjectInputStream for file: " +
                        this.quakesFile, e);
            }
            catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, "ClassNotFoundException occurred when reading file: " +
                        this.quakesFile, e);
            }

            // If reading the file failed, continue with the quakes from the intent.

            if (extraQuakes != null) {
                this.quakes.addAll(extraQuakes);
                extraQuakes.clear(); // clear the list to help clean space
            }

        }
        else
            this.quakesFile = null;

        for (Earthquake ev : this.quakes) {


            // Get lat and long coordinates of the quake event
            double lat = Double.parseDouble(ev.getLatitude());
            double lon = Double.parseDouble(ev.getLongitude());

            // Set the marker coordinates
            LatLng latLng = new LatLng(lat, lon);

            // Depth and magnitude are parsed as floats here, so non-numeric values throw. The hue
            // is derived from the same magnitude string.
            QuakeMarker marker = new QuakeMarker(latLng,
                    // Title is mag and location
                    getString(R.string.earthquake_title, ev.getMagnitude(), ev.getPlace()),
                    // Snippet is coordinates and depth
                    getString(R.string.earthquake_description,
                            formatLatLng(ev.getLatitude(), ev.getLongitude()),
                            Float.parseFloat(ev.getDepth())),
                    ev.getUrl(), // this is the url for the quake
                    Float.parseFloat(ev.getMagnitude()), // this is the magnitude
                    BitmapDescriptorFactory
                            .defaultMarker(getMagnitudeHue(ev.getMagnitude())) // icon
            );
            clusterManager.addItem(marker);

        }


        // Check whether the user selected a location or region to show
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When no selection is saved (default false), the else branch shows the current location
        // and frames the quakes inside the North America box.
        if (sharedPrefs.getBoolean(
                getString(R.string.settings_location_selection_key),
                false)) {

            // This index is stored under a literal key, while the other settings use string
            // resources. The default of 0 selects current-location mode.
            int locAndCamTarget = sharedPrefs.getInt(
                    "key_location_selection_by_index", 0);

            // Index meanings: 0 and 1 are circle modes, 2 is the user-defined box, and 3 to 18 are
            // the fixed regions. Any other value draws nothing and leaves the camera where it is.
            switch (locAndCamTarget) {
                case 0: // use your location as center of map
                case 1: { // your specified location as center of map

                    // Only add current location marker if Settings is for current location. Add anyway if it's
                    // for specified location and then zoom to specified location (i.e. its center)
                    String range = sharedPrefs.getString(
                                getString(R.string.settings_max_radius_key),
                                "");

                    // Mode 0 draws the circle and moves the camera only when a current location is
                    // stored. Otherwise it just shows a toast and the camera stays put.
                    if (locAndCamTarget == 0) {
                        // Set marker for current location
                        LatLng curLoc = addPreferenceMarker(sharedPrefs,
                                "current_latitude", "current_longitude", getString(R.string.your_location));

                        if (curLoc != null) {
                            // The range is stored in km, and multiplying by 1000 gives the metres
                            // CircleOptions expects. For example, "250" gives a 250000 m circle
                            // and zoom 5.85. An empty range throws NumberFormatException.
                            this.map.addCircle(new CircleOptions()
                                    .center(curLoc)
                                    .radius(Float.parseFloat(range) * 1000)
                                    .strokeWidth(8.0F)
                                    .strokeColor(ContextCompat.getColor(this, R.color.bounding_circle_color_your_location)));

                            // Center the camera on the current location
                            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(curLoc,
                                    distanceToZoom(range)));
                        } else
                            Toast.makeText(this,
                                    getString(R.string.current_location_display_error_msg),
                                    Toast.LENGTH_SHORT).show();

                    } else { // locAndCamTarget == 1
                        // Set markers for current location and also the center of specified location
                        if (addPreferenceMarker(sharedPrefs,
                                "current_latitude", "current_longitude", getString(R.string.your_location)) == null)
                            Toast.makeText(this,
                                    getString(R.string.current_location_display_error_msg),
                                    Toast.LENGTH_SHORT).show();

                        // The specified centre reads the same latitude and longitude keys that
                        // drawSpecifiedRegion uses for the south-west corner.
                        LatLng reqQuakesMarkerLatLng = addPreferenceMarker(sharedPrefs,
                                getString(R.string.settings_latitude_key),
                                getString(R.string.settings_longitude_key),
                                getString(R.string.your_specified_location));

                        // Draw bounding circle
                        this.map.addCircle(new CircleOptions()
                                .center(reqQuakesMarkerLatLng)
                                .radius(Float.parseFloat(range) * 1000)
                                .strokeWidth(8.0F)
                                .strokeColor(ContextCompat.getColor(this, R.color.bounding_circle_color_your_specified_location)));

                        // Center the camera on the specified location
                        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(reqQuakesMarkerLatLng,
                                distanceToZoom(range)));
                    }
                    break;
                }
                case 2: { // Make a rectangle (bounding box) to identify a region in a planet
                    this.drawSpecifiedRegion(sharedPrefs);
                    break;

                }
                case 3: // region North America
                case 4: // region South America
                case 5: // region Europe
                case 6: // region Africa
                case 7: // region Russia
                case 8: // region Russia (Remaining Regions)
                case 9: // region China
                case 10: // region SE Asia
                case 11: // region S Asia
                case 12: // region M Asia
                case 13: // region M East
                case 14: // region Australia
                case 15: // region N Zealand
                case 16: // region Japan/Korea
                case 17: // region Greenland and Iceland
                case 18: // region Antarctica
                    this.drawRegion(locAndCamTarget);
                    break;

            }

        } else {
            // else - no location selected by the user, show user location

            // Add current location marker to map
            if (addPreferenceMarker(sharedPrefs,
                    "current_latitude", "current_longitude", getString(R.string.your_location)) == null)
                Toast.makeText(this,
                        getString(R.string.current_location_display_error_msg),
                        Toast.LENGTH_SHORT).show();

            // Compute the bounds of the quakes inside the North America box
            LatLngBounds.Builder builder = LatLngBounds.builder();

            this.extendBounds(builder, true);
            LatLngBounds bounds;
            try {
                bounds = builder.build();
            } catch (IllegalStateException noQuakeInBox) {
                // No quake lies inside the North America box: use the bounds of all the quakes
                this.extendBounds(builder, false);
                bounds = builder.build();
            }

            // Center the camera on those bounds with a zoom level of 2
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 2.0F));

        }

        // Set after all items are added and after clusterManager exists, which QuakeRenderer's
        // constructor needs.
        clusterManager.setRenderer(new QuakeRenderer());

        this.map.setOnCameraIdleListener(clusterManager);
        this.map.setOnMarkerClickListener(clusterManager);

        // Set listeners for when the user taps a cluster or a marker
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);

        this.map.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Add a custom infowindow adapter
        this.map.setInfoWindowAdapter(clusterManager.getMarkerManager());
        clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(this);

        Toast.makeText(this, getString(R.string.prompt_user_to_tap_markers), Toast.LENGTH_SHORT)
                .show();

    }


    /**
     * Returning null lets the map use its default.
     * @param marker
     * @return
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // Show the selected cluster's size and magnitude range as text
        TextView clusterText;

        // Holds the last cluster clicked. It is null until the first cluster click, and then null
        // is returned so the map uses its default content. For example, a cluster with magnitudes
        // 2.1, 4.5 and 3.3 shows size 3, 2.1 and 4.5.
        if (selectedCluster != null) {

            int size = selectedCluster.getSize();
            Collection<QuakeMarker> markers = selectedCluster
                    .getItems();

            clusterText = new TextView(this);
            clusterText.setText(
                    getString(R.string.cluster_info_message,
                            size,
                            getMinMagnitude(markers),
                            getMaxMagnitude(markers)));

            return clusterText;
        }
        else
            return null;
    }

    /**
     * For cluster item click listener
     */
    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        Toast.makeText(this, getString(R.string.prompt_user_to_tap_marker_info_box), Toast.LENGTH_SHORT)
                .show();
        // Returning false lets the clustering library's default handling of the click go ahead;
        // true would consume it.
        return false;
    }

    /**
     * For cluster click listener
     */
    @Override
    public boolean onClusterClick(Cluster cluster) {
        // Stored before returning so the info window built in getInfoContents can show this cluster's size and
        // magnitude range.
        selectedCluster = cluster;
        Toast.makeText(this, getString(R.string.cluster_click_message),
                Toast.LENGTH_SHORT).show();
        // Returning false keeps the library's default handling of the cluster click.
        return false;
    }


    @Override
    public void onClusterItemInfoWindowClick(ClusterItem item) {
        // Every item added to clusterManager is a QuakeMarker, so this cast holds.
        QuakeMarker marker = (QuakeMarker)item;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marker.getUrl()));

        // With no matching activity, startActivity would throw ActivityNotFoundException. In that
        // case the click does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById and initMap look up adView2 and the map
        // fragment.
        setContentView(R.layout.activity_maps);

        // Read before initMap so formatLatLng, called from onMapReady, can test for "zh".
        // getLanguage returns the bare language code.
        this.language = Locale.getDefault().getLanguage();

        if ("free".equals("free"))
            this.adsEnabled = true;
        else
            this.adsEnabled = false;

        this.adView = (AdView) findViewById(R.id.adView2);

        if (this.adsEnabled) {
            this.adView.setVisibility(View.VISIBLE);
            this.adView.loadAd(new AdRequest.Builder().build());
        }
        else
            this.adView.setVisibility(View.GONE);

        // Map setup continues in onMapReady once getMapAsync delivers the map.
        initMap();

    }

    /** Called when the Activity is about to be destroyed. Deletes the quakes file, if any. */
    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Deletes the file read in onMapReady. The field is null when no file was passed, so
        // nothing is deleted then.
        if (this.quakesFile != null)
            this.deleteFile (this.quakesFile);

        if (this.adsEnabled)
            this.adView.destroy();
    }

    /** Called when the Activity is pausing */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.adsEnabled)
            this.adView.pause();

    }

    /** Called when the Activity resumes */
    @Override
    protected void onResume () {

        super.onResume();
        if (this.adsEnabled)
            this.adView.resume();

    }

}
