/*
 * Drives EarthquakeMapActivity under Robolectric and checks what it draws on the map. It expects
 * one marker per quake, with a title, snippet, hue and z-index taken from that quake, plus a
 * marker for the stored or specified location. It also checks the box or circle drawn for the
 * location filter and the camera's target and zoom. Each test writes preferences first; openMap
 * then builds the activity with the quakes parcelled into its intent and waits for getMapAsync.
 * The resulting activity and map go into the shared fields that the marker and assertion helpers
 * read. Other tests start from the quake list's menu, or tap markers and info windows.
 */
package com.example.android.qLocator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.hohomobiapp.android.qLocator.free.rel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: the map of the quakes, its location overlays and its clusters. */
@RunWith(RobolectricTestRunner.class)
public class EarthquakeMapTest {

    /**
     * Shared fixtures. quake() gives each one a depth of 10.0 km and a URL ending in its place,
     * which the snippet and browser checks depend on.
     */
    private static final Earthquake MEXICO = quake("4.7", "Guerrero", "17.25", "-100.5");
    private static final Earthquake JAPAN = quake("5.0", "Honshu", "35.75", "139.5");

    /**
     * Set by every openMap call and read by all the helpers, so assertions always apply to the map
     * opened last.
     */
    private EarthquakeMapActivity activity;
    private GoogleMap map;

    @Test
    public void mapShowsQuakesByMagnitudeHueWithCurrentLocationAndCamera() {
        // The stored current location adds a fifth marker, so four quakes give five markers.
        here(edit()).commit();
        Earthquake[] quakes = {MEXICO, quake("0.8", "Chile", "-33.5", "-70.75"), JAPAN,
                quake("6.1", "Wellington", "-41.25", "174.75")};
        openMap(quakes);

        assertEquals(5, map.getMarkers().size());
        // Each snippet is latitude then longitude to two decimals, with N/S and E/W in place of
        // signs and a leading space. For example, -33.5, -70.75 becomes 33.50°S, 70.75°W.
        String[] snippets = {" 17.25°N, 100.50°W", " 33.50°S, 70.75°W", " 35.75°N, 139.50°E",
                " 41.25°S, 174.75°E"};
        // The expected colour resource for each quake, in the same order; 0.8 maps to magnitude1a
        // and 6.1 to magnitude6a.
        int[] colours = {R.color.magnitude4a, R.color.magnitude1a, R.color.magnitude5a,
                R.color.magnitude6a};
        for (int i = 0; i < quakes.length; i++) {
            Earthquake q = quakes[i];
            Marker m = marker(str(R.string.earthquake_title, q.getMagnitude(), q.getPlace()));
            assertEquals(snippets[i] + ", depth 10.0 km", m.getSnippet());
            float[] hsv = new float[3];
            // The marker's hue is compared with the hue of the colour resource, within 0.01
            // degrees; the place names the failing quake.
            Color.colorToHSV(ContextCompat.getColor(activity, colours[i]), hsv);
            assertEquals(q.getPlace(), hsv[0], m.getIcon().getHue(), 0.01);
            // The z-index equals the magnitude, so a 6.1 quake is drawn above a 4.7 one.
            assertEquals(Float.parseFloat(q.getMagnitude()), m.getZIndex(), 0);
        }
        // The own-location marker uses a drawable resource rather than a hue.
        assertEquals(R.drawable.ic_phone_android_black_24dp,
                marker(str(R.string.your_location)).getIcon().getResourceId());
        // Camera: the quakes inside the North America box only (Mexico), zoom 2
        assertLatLng(17.25, -100.5, map.getCameraTarget());
        assertEquals(2f, map.getCameraZoom(), 0);
    }

    @Test
    public void withTheFilterOffAndNoQuakeInNorthAmericaTheCameraCentresOnAllQuakes() {
        // Neither quake is inside the box, so the camera goes to the mean of all quakes: latitude
        // (35.75 - 20.75) / 2 = 7.5 and longitude (139.5 - 70.75) / 2 = 34.375.
        openMap(JAPAN, quake("7.1", "Iquique", "-20.75", "-70.75"));
        assertLatLng(7.5, 34.375, map.getCameraTarget());
        assertEquals(2f, map.getCameraZoom(), 0);
    }

    @Test
    public void regionSelectionsDrawTheirBoxAndCentreTheCamera() {
        mode(3).commit();
        openMap(MEXICO);
        // Selection 3 draws a fixed box whose corners match what LocationSelectionTest expects
        // choose(3) to store.
        assertBox(6.217012, -169.101563, 71.5388, -52.03125);

        // 2 = the user's own region: SW from latitude/longitude, NE from max latitude/longitude
        latLng(mode(2), "30.5", "-120.5").putString(str(R.string.settings_max_latitude_key), "40.5")
                .putString(str(R.string.settings_max_longitude_key), "-100.5").commit();
        openMap(MEXICO);
        assertBox(30.5, -120.5, 40.5, -100.5);
    }

    @Test
    public void radiusSelectionsDrawCircleAroundOwnOrSpecifiedLocation() {
        // Selection 0 centres the circle on the stored current location, 40.5, -74.25, with a 250
        // km radius.
        here(mode(0)).putString(str(R.string.settings_max_radius_key), "250").commit();
        openMap(MEXICO);
        assertCircleAndCamera(40.5, -74.25);

        // Selection 1 centres on the latitude and longitude settings instead, keeping the radius
        // stored before.
        latLng(mode(1), "35.5", "139.75").commit();
        openMap(MEXICO);
        assertCircleAndCamera(35.5, 139.75);
        // The specified-location marker is drawn with hue 240.
        assertEquals(240f, marker(str(R.string.your_specified_location)).getIcon().getHue(), 0);
    }

    @Test
    public void mapMenuSendsAtMostThirtyQuakesAndRefusesAnEmptyList() throws Exception {
        // With Wi-Fi connected, the list fetches quakes when it loads. A minimum magnitude of 9.5
        // filters the first load down to nothing.
        AppTestSupport.startServicesWithNetwork(ConnectivityManager.TYPE_WIFI);
        String minMagKey = str(R.string.settings_min_magnitude_key);
        edit().putString(minMagKey, "9.5").commit();
        EarthquakeActivity list = loadList();
        shadowOf(list).clickMenuItem(R.id.action_map);
        // An empty list starts no map and shows a toast instead.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(str(R.string.no_earthquake_data_to_show_on_map), ShadowToast.getTextOfLatestToast());

        edit().remove(minMagKey).commit();
        list = loadList();
        ListView rows = AppTestSupport.list(list);
        // The loaded list has 36 rows, more than the 30 the map takes.
        assertEquals(36, rows.getCount());
        // Logs are cleared so that the interstitial check sees only what the map click logged.
        ShadowLog.clear();
        shadowOf(list).clickMenuItem(R.id.action_map);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(EarthquakeMapActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<Earthquake> sent = started.getParcelableArrayListExtra("key_earthquake_data");
        assertEquals(30, sent.size());
        // The thirtieth quake sent matches the thirtieth row, so the first 30 rows are sent in
        // list order.
        assertEquals(((Earthquake) rows.getItemAtPosition(29)).getUrl(), sent.get(29).getUrl());
        assertEquals(str(R.string.free_version_msg, 30), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").toString().contains("show interstitial"));
    }

    @Test
    public void clusterTapShowsItsSizeAndMagnitudeRange() {
        openClusterMap();
        // The cluster marker has no title, so marker(null) finds it; tapping it returns the info
        // window view.
        TextView window = (TextView) map.tapMarker(marker(null));
        // Four members, with magnitudes ranging from 2.1 to 4.5.
        assertEquals(str(R.string.cluster_info_message, 4, 2.1f, 4.5f), window.getText().toString());
        assertEquals(str(R.string.cluster_click_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quakeTapPromptsAndItsInfoWindowOpensThePageOnlyWithABrowser() {
        openClusterMap();
        Marker japan = marker(str(R.string.earthquake_title, "5.0", "Honshu"));
        assertNotNull(map.tapMarker(japan));
        assertEquals(str(R.string.prompt_user_to_tap_marker_info_box), ShadowToast.getTextOfLatestToast());

        // While no activity resolves the quake's URL, tapping the info window starts nothing.
        map.tapInfoWindow(japan);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(JAPAN.getUrl()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        // Registering a browser for the ACTION_VIEW intent of that URL lets the next tap start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertNotNull(view.resolveActivity(activity.getPackageManager()));
        map.tapInfoWindow(japan);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(JAPAN.getUrl(), started.getDataString());
    }

    /** Four quakes within a few km in California (one cluster at zoom 2) and Japan far away. */
    private void openClusterMap() {
        openMap(quake("3.3", "A", "34.0", "-118.0"), quake("2.1", "B", "34.02", "-118.03"),
                quake("4.5", "C", "34.05", "-117.98"), quake("3.0", "D", "33.98", "-118.02"), JAPAN);
        // The four nearby quakes collapse into one cluster marker, which sits beside Japan's
        // marker.
        assertEquals(2, map.getMarkers().size());
    }

    private EarthquakeActivity loadList() throws InterruptedException {
        // setup() takes the activity through create, start and resume; waitForLoad then waits
        // until the list has its data.
        EarthquakeActivity list = Robolectric.buildActivity(EarthquakeActivity.class).setup().get();
        AppTestSupport.waitForLoad(list);
        return list;
    }

    /** Starts the map as EarthquakeActivity.startMapActivity does and waits for its markers. */
    private void openMap(Earthquake... quakes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EarthquakeMapActivity.class)
                .putParcelableArrayListExtra("key_earthquake_data", new ArrayList<>(Arrays.asList(quakes)));
        activity = Robolectric.buildActivity(EarthquakeMapActivity.class, intent).setup().get();
        // Cleared so that the assertNotNull below fails if the callback never ran, instead of
        // passing on the map from an earlier openMap.
        map = null;
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map = m);
        // Runs pending main-looper work, which delivers the getMapAsync callback and the markers.
        AppTestSupport.idle();
        assertNotNull(map);
    }

    private Marker marker(String title) {
        for (Marker m : map.getMarkers()) {
            // Objects.equals lets a null title match the untitled cluster marker.
            if (Objects.equals(title, m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title + " in " + map.getMarkers());
    }

    private void assertBox(double s, double w, double n, double e) {
        List<LatLng> points = map.getPolygons().get(0).getPoints(); // sw, nw, ne, se
        // Expected corners in the polygon's point order; lats and lngs pair up index by index.
        double[] lats = {s, n, n, s}, lngs = {w, w, e, e};
        assertEquals(4, points.size());
        for (int i = 0; i < 4; i++) {
            assertLatLng(lats[i], lngs[i], points.get(i));
        }
        // Not yet laid out: the camera centres on the box at zoom 2
        assertLatLng((s + n) / 2, (w + e) / 2, map.getCameraTarget());
        assertEquals(2f, map.getCameraZoom(), 0);
    }

    private void assertCircleAndCamera(double lat, double lng) {
        CircleOptions circle = map.getCircles().get(0);
        assertLatLng(lat, lng, circle.getCenter());
        // The radius setting is in kilometres and the circle in metres, so 250 km becomes 250000
        // m.
        assertEquals(250000, circle.getRadius(), 0);
        // The camera centres on the circle's centre.
        assertLatLng(lat, lng, map.getCameraTarget());
        assertEquals(5.85f, map.getCameraZoom(), 1e-5); // 250 km
    }

    private static Editor edit() {
        return AppTestSupport.prefs().edit();
    }

    /** Location filter on with this selection index. */
    private static Editor mode(int index) {
        // Turns the location filter on and stores the selection index that the map reads.
        return edit().putBoolean(str(R.string.settings_location_selection_key), true)
                .putInt("key_location_selection_by_index", index);
    }

    /** The stored current location. */
    private static Editor here(Editor e) {
        // 40.5, -74.25 is the centre the radius test expects for selection 0.
        return e.putString("current_latitude", "40.5").putString("current_longitude", "-74.25");
    }

    private static Editor latLng(Editor e, String lat, String lng) {
        return e.putString(str(R.string.settings_latitude_key), lat)
                .putString(str(R.string.settings_longitude_key), lng);
    }

    private static String str(int id, Object... args) {
        // Formats a string resource with its arguments, producing the titles and messages the
        // markers and toasts are compared with.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static void assertLatLng(double lat, double lng, LatLng actual) {
        assertEquals(lat, actual.latitude, 1e-9);
        assertEquals(lng, actual.longitude, 1e-9);
    }

    private static Earthquake quake(String mag, String place, String lat, String lng) {
        // The time and depth are fixed, so quakes differ only by magnitude, place and coordinates;
        // the URL differs by place.
        Earthquake q = new Earthquake(mag, place, "1700000000000", "https://earthquake.usgs.gov/" + place);
        // setCoordinates takes longitude before latitude. The depth 10.0 is what each snippet ends
        // with.
        q.setCoordinates(lng, lat, "10.0");
        return q;
    }
}
