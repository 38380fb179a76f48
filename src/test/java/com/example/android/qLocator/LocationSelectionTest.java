/*
 * Drives the preference fragment of SettingsLocationSelectionActivity by entering values as the
 * user would. It checks what is stored in shared preferences, what each summary shows, which
 * fields are enabled and which toast appears. Choosing a selection or entering an address or
 * region starts a lookup service. runLookup takes that started intent, runs the service
 * synchronously and idles the looper so its result reaches the screen. The Geocoder is replaced by
 * a shadow whose static results and failure flag each test sets, and setUp resets them. The last
 * test grants location permission and checks the location requests the screen makes and the fixes
 * it stores.
 */
package com.example.android.qLocator;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.PASSIVE_PROVIDER;
import static com.example.android.qLocator.AppTestSupport.idle;
import static com.example.android.qLocator.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.hohomobiapp.android.qLocator.free.rel.R;

import java.io.IOException;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: the location selection screen and its lookups, driven as the user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSelectionTest.PlatformGeocoder.class)
public class LocationSelectionTest {

    /** Geocoder: ShadowGeocoder keeps results per instance; its name lookup times out (15 s). */
    @Implements(Geocoder.class)
    public static class PlatformGeocoder {
        /**
         * Static, so every Geocoder instance returns the same list; setUp resets it to empty.
         */
        static List<Address> results;
        /**
         * When true, both lookups throw IOException before returning anything.
         */
        static boolean fails;

        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            // Reverse lookups answer exactly as name lookups do, so one results list serves both.
            return getFromLocationName(null, max);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            if (fails) throw new IOException("no backend");
            return results;
        }
    }

    private static final int SELECT = R.string.settings_location_selection_by_key;
    private static final int ADDRESS = R.string.settings_address_key;
    private static final int RADIUS = R.string.settings_max_radius_key;
    private static final int LAT = R.string.settings_latitude_key;
    private static final int LNG = R.string.settings_longitude_key;
    private static final int MAX_LAT = R.string.settings_max_latitude_key;
    private static final int MAX_LNG = R.string.settings_max_longitude_key;

    private SettingsLocationSelectionActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        AppTestSupport.startServicesWithNetwork(ConnectivityManager.TYPE_WIFI);
        // Static fields outlive a test, so both are reset before each one.
        PlatformGeocoder.results = List.of();
        PlatformGeocoder.fails = false;
    }

    private void launch() {
        activity = Robolectric.buildActivity(SettingsLocationSelectionActivity.class).setup().get();
        idle();
        // The preference fragment is found by type among the activity's fragments and kept for
        // pref().
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) fragment = (PreferenceFragment) f;
        }
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private Preference pref(int key) {
        return fragment.findPreference(str(key));
    }

    private boolean enter(int key, String value) {
        // True when the preference accepted the value. The rejection checks below also confirm
        // that a refused value is not stored.
        return AppTestSupport.choose(pref(key), value);
    }

    private void choose(int index) {
        // Selects the entry at this index by its entry value, not by its label.
        assertTrue(enter(SELECT, ((ListPreference) pref(SELECT)).getEntryValues()[index].toString()));
    }

    private void runLookup(Class<? extends AddressLookupService> service) {
        // The service started last must be of the expected lookup class.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the calling thread; idle() then delivers its
        // result to the screen.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
    }

    private static String stored(int key) {
        return prefs().getString(str(key), null);
    }

    private void shown(int key, String value) {
        assertEquals(value, stored(key));
        // A value counts as shown only when the stored value and the summary agree.
        assertEquals(value, pref(key).getSummary().toString());
    }

    @Test
    public void ownLocationCircleShowsAddressOfTheStoredFix() {
        // A stored fix with its accuracy and time; the position summary below is built from these.
        prefs().edit().putString(str(SELECT), "Circle around a specified address")
                .putString("current_latitude", "37.78").putString("current_longitude", "-122.41")
                .putFloat("update_accuracy", 12.5f).putString("last_update_time", "June 1, 2024 10:00")
                .commit();
        launch();
        choose(0);
        runLookup(FetchAddressIntentService.class);
        // The summary joins the address, the coordinates with hemispheres, the accuracy in metres
        // and the stored time, one per line.
        assertEquals("San Francisco, CA, USA\n37.78°N, 122.41°W\nAccuracy: 12.5 m\n"
                + "Last updated: June 1, 2024 10:00", pref(R.string.settings_position_key).getSummary());
        // The fix's coordinates are copied into the latitude and longitude fields.
        shown(LAT, "37.78");
        shown(LNG, "-122.41");
    }

    @Test
    public void addressIsGeocodedAndAnUnknownOneOpensManualEntry() {
        launch();
        choose(1);
        // Entering an address starts FetchGeoPointIntentService. Because the shadow returns an
        // empty list, the coordinates come from the service's other source.
        assertTrue(enter(ADDRESS, "tokyo"));
        runLookup(FetchGeoPointIntentService.class);
        shown(LAT, "35.6761919");
        shown(LNG, "139.6503106");

        assertTrue(enter(ADDRESS, "nowhere-land"));
        runLookup(FetchGeoPointIntentService.class);
        // An unknown address stores the not-found messages in both fields and a message in place
        // of the address.
        shown(LAT, str(R.string.no_latitude_found_for_specified_address));
        shown(LNG, str(R.string.no_longitude_found_for_specified_address));
        assertEquals(str(R.string.no_geo_point_found), stored(ADDRESS));
        // Storing that message in the address field does not start a lookup for it.
        assertNull("the message is not looked up", shadowOf(activity).getNextStartedService());
        // Both fields are left enabled so a coordinate can be typed in.
        assertTrue(pref(LAT).isEnabled());
        assertTrue(pref(LNG).isEnabled());
        // A valid coordinate typed in is kept and locks its field again.
        assertTrue(enter(LAT, "35.5"));
        shown(LAT, "35.5");
        assertFalse(pref(LAT).isEnabled());
    }

    @Test
    public void regionIsGeocodedToItsBounds() {
        launch();
        choose(2);
        // A region lookup fills four fields: the maximum latitude and longitude, and the minimum
        // corner in the plain fields.
        assertTrue(enter(R.string.settings_region_key, "California"));
        runLookup(FetchGeoPointsIntentService.class);
        shown(MAX_LAT, "42.009518");
        shown(MAX_LNG, "-114.131211");
        shown(LAT, "32.528832");
        shown(LNG, "-124.482003");
    }

    @Test
    public void platformGeocoderComesBeforeTheWebService() {
        launch();
        choose(1);
        Address found = new Address(Locale.US);
        found.setLatitude(1.5);
        found.setLongitude(2.5);
        // A Geocoder answer that carries coordinates is used as is.
        PlatformGeocoder.results = List.of(found);
        assertTrue(enter(ADDRESS, "tokyo"));
        runLookup(FetchGeoPointIntentService.class);
        shown(LAT, "1.5");
        shown(LNG, "2.5");
        // An answer without coordinates, or a failing Geocoder, leaves it to the web service.
        PlatformGeocoder.results = List.of(new Address(Locale.US));
        assertTrue(enter(ADDRESS, "Tokyo"));
        runLookup(FetchGeoPointIntentService.class);
        shown(LAT, "35.6761919");
        // From here on, both Geocoder calls throw.
        PlatformGeocoder.fails = true;
        assertTrue(enter(ADDRESS, "Mexico City"));
        runLookup(FetchGeoPointIntentService.class);
        shown(LNG, "-99.133208");
    }

    private void rejects(int key, String value, int message) {
        String before = stored(key);
        // The value labels the failure message, and the stored value must stay as it was.
        assertFalse(value, enter(key, value));
        assertEquals(str(message), ShadowToast.getTextOfLatestToast());
        assertEquals(before, stored(key));
    }

    private void accepts(int key, String value) {
        assertTrue(value, enter(key, value));
        shown(key, value);
    }

    @Test
    public void radiusAndCoordinateChecksRejectEmptyAndOutOfRangeValues() {
        launch();
        rejects(RADIUS, "", R.string.null_string_error_msg);
        // The radius limit lies between 20001.7, rejected here, and 20001.6, accepted below.
        rejects(RADIUS, "20001.7", R.string.max_radius_exceeded_msg);
        // Zero is rejected with a message of its own.
        rejects(RADIUS, "0", R.string.max_radius_error_msg);
        // A lone point does not parse as a number.
        rejects(RADIUS, ".", R.string.not_a_number_error_msg);
        accepts(RADIUS, "20001.6");
        rejects(LAT, "", R.string.null_string_error_msg);
        // Latitude and maximum latitude share one check: values above 90 or below -90 are
        // rejected, and -90 itself is accepted.
        rejects(MAX_LAT, "90.01", R.string.max_latitude_exceeded_msg);
        rejects(LAT, "-90.01", R.string.min_latitude_error_msg);
        rejects(MAX_LAT, "-", R.string.not_a_number_error_msg);
        accepts(MAX_LAT, "-90");
        rejects(LNG, "", R.string.null_string_error_msg);
        // Longitude bounds are ±180, and 180 itself is accepted.
        rejects(MAX_LNG, "180.01", R.string.max_longitude_exceeded_msg);
        rejects(LNG, "-180.01", R.string.min_longitude_error_msg);
        rejects(LNG, "-.", R.string.not_a_number_error_msg);
        accepts(MAX_LNG, "180");
    }

    @Test
    public void fixedRegionFillsItsRectangle() {
        launch();
        choose(3);
        shown(LNG, "-169.101563");
        shown(LAT, "6.217012");
        // Values are shown with six decimals, so 71.5388 appears as 71.538800.
        shown(MAX_LNG, "-52.031250");
        shown(MAX_LAT, "71.538800");
        assertEquals(3, prefs().getInt("key_location_selection_by_index", -1));
    }

    private static String twoHoursAgo() {
        // Formats the current time minus 7,200,000 ms (two hours) in the default locale's long
        // date and short time style.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                .format(new Date(System.currentTimeMillis() - 7_200_000));
    }

    @Test
    public void locationUpdatesFollowTheSettingsAndStoreFixes() {
        var app = RuntimeEnvironment.getApplication();
        // Fine location permission and enabled GPS and passive providers let the screen request
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(PASSIVE_PROVIDER, true);
        // Interval 5 and accuracy index 0 produce the GPS request checked below: 5 × 60,000 =
        // 300,000 ms, with a 50 m minimum distance.
        prefs().edit().putString(str(R.string.settings_location_update_interval_key), "5")
                .putString(str(R.string.settings_min_displacement_between_update_key), "50.0")
                .putInt("key_location_accuracy_index", 0).commit();
        launch();
        var gps = shadowOf(manager).getLocationRequests(GPS_PROVIDER).get(0);
        assertEquals(300_000, gps.getIntervalMillis());
        assertEquals(50f, gps.getMinUpdateDistanceMeters(), 0f);

        // A fix taken two hours ago is stored with its own time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        // The clock has already been moved three hours ahead, so the fix's elapsed realtime, set
        // two hours back, stays positive.
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(-33.45);
        fix.setLongitude(-70.67);
        fix.setAccuracy(8f);
        // 7,200,000,000,000 ns is 7,200 s, or two hours before now on the elapsed-realtime clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 7_200_000_000_000L);
        // The expected time is formatted both before and after the update, so a minute boundary
        // passing between them does not fail the test.
        String before = twoHoursAgo();
        shadowOf(manager).simulateLocation(fix);
        idle();
        String time = prefs().getString("last_update_time", null);
        assertTrue(time, time.equals(before) || time.equals(twoHoursAgo()));
        assertEquals("-33.45", prefs().getString("current_latitude", null));
        assertEquals("-70.67", prefs().getString("current_longitude", null));
        assertEquals(8f, prefs().getFloat("update_accuracy", 0), 0f);
        // The toast shows the fix's coordinates with hemispheres, followed by a newline.
        assertEquals("33.45°S, 70.67°W\n", ShadowToast.getTextOfLatestToast());
        // The first fix has its address looked up.
        assertEquals(fix, shadowOf(activity).getNextStartedService().getParcelableExtra("locationData"));

        // Choosing "no power" moves the updates to the passive provider.
        prefs().edit().putInt("key_location_accuracy_index", 3)
                .putString(str(R.string.settings_location_accuracy_key),
                        str(R.string.settings_location_accuracy_no_power)).commit();
        // Both the index and the displayed value are changed; idle() lets the screen respond by
        // moving its request.
        idle();
        assertTrue(shadowOf(manager).getLocationRequests(GPS_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(manager).getLocationRequests(PASSIVE_PROVIDER).size());
    }
}
