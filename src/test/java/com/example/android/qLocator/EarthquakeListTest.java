/*
 * Drives EarthquakeActivity under Robolectric against the USGS feed that StubServices serves, and
 * checks what reaches the screen: the ListView's Earthquake items, the rows the adapter binds, the
 * summary and empty-view texts, toasts and started intents. Each test starts from the Wi-Fi
 * connection that setUp gives. It writes the criteria it needs into the default SharedPreferences
 * before launching. It then waits until the loading spinner is gone before asserting. Most tests
 * relaunch through launch, which builds a new activity each time. The reload test instead keeps
 * one ActivityController so it can pause and resume the same activity.
 */
package com.example.android.qLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;

import com.example.android.qLocator.stubs.StubServices;
import com.hohomobiapp.android.qLocator.free.rel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The earthquake list against the stand-in USGS service: jobs 1 to 5.
 */
@RunWith(RobolectricTestRunner.class)
public class EarthquakeListTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is a long, so 30 * DAY
     * (2,592,000,000) does not overflow an int.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        // Wi-Fi matters because reduce data usage is on by default, and a mobile network would
        // stop the fetch.
        AppTestSupport.startServicesWithNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * setup runs the activity through create, start and resume. waitForLoad then idles the main
     * looper until the spinner is GONE, and fails with an AssertionError after about 1000 tries.
     */
    private static EarthquakeActivity launch() throws InterruptedException {
        EarthquakeActivity activity = Robolectric.buildActivity(EarthquakeActivity.class).setup().get();
        AppTestSupport.waitForLoad(activity);
        return activity;
    }

    /**
     * getItemAtPosition reads the adapter's Earthquake objects directly, so this checks the loaded
     * data rather than the drawn rows.
     */
    private static List<Earthquake> quakes(EarthquakeActivity activity) {
        ListView list = AppTestSupport.list(activity);
        List<Earthquake> quakes = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            quakes.add((Earthquake) list.getItemAtPosition(i));
        }
        return quakes;
    }

    private static List<String> places(EarthquakeActivity activity) {
        List<String> places = new ArrayList<>();
        for (Earthquake quake : quakes(activity)) {
            places.add(quake.getPlace());
        }
        return places;
    }

    @Test
    public void defaultSettingsListTheLast30DaysNewestFirstUnderTheirSummary() throws Exception {
        EarthquakeActivity activity = launch();

        List<Earthquake> quakes = quakes(activity);
        assertEquals(36, quakes.size());
        // Starting from Long.MAX_VALUE lets the first report pass. Each later time must be no
        // greater than the one before, which proves the newest-first order.
        long previous = Long.MAX_VALUE;
        for (Earthquake quake : quakes) {
            long time = Long.parseLong(quake.getTime());
            // The lower bound is now minus 30 days, so any report older than the default period
            // fails the test.
            assertTrue(time <= previous && time > System.currentTimeMillis() - 30 * DAY);
            previous = time;
        }
        assertTrue(AppTestSupport.text(activity, R.id.settings_summary_text_view).startsWith(
                "36 earthquakes, listed by time, newest first, meet these criteria: magnitude 0 to 10;"
                        + " depth -100 to 1000 km; from "));

        // The newest, magnitude 1.03, is drawn in the colour of its band.
        View row = AppTestSupport.row(activity, 0);
        assertEquals("1.0", AppTestSupport.text(row, R.id.magnitude_textview));
        assertEquals("Los Angeles, CA", AppTestSupport.text(row, R.id.place_primary_textview));
        // The offset keeps its trailing space and the place is split at " of ". The split
        // therefore makes no difference to the place when the two texts are joined again.
        assertEquals("4 km WNW of ", AppTestSupport.text(row, R.id.place_offset_textview));
        GradientDrawable circle = (GradientDrawable) row.findViewById(R.id.magnitude_textview).getBackground();
        // getColor returns a ColorStateList, and its default colour is what the circle is drawn
        // with.
        assertEquals(ContextCompat.getColor(activity, R.color.magnitude1a), circle.getColor().getDefaultColor());
    }

    @Test
    public void aPlaceWithBracketsIsSplitIntoItsOffsetAndName() throws Exception {
        EarthquakeActivity activity = launch();
        Earthquake quake = new Earthquake("2.5", "7 km N of Ocotillo (Imperial County), CA",
                String.valueOf(System.currentTimeMillis()), "https://earthquake.usgs.gov/");
        quake.setCoordinates("-115.99", "32.80", "5.0");
        ((EarthquakeListAdapter) AppTestSupport.list(activity).getAdapter()).insert(quake, 0);
        View row = AppTestSupport.row(activity, 0);
        assertEquals("7 km N of ", AppTestSupport.text(row, R.id.place_offset_textview));
        // The split keeps the bracketed county with the place name rather than cutting at the
        // first bracket.
        assertEquals("Ocotillo (Imperial County), CA", AppTestSupport.text(row, R.id.place_primary_textview));
    }

    @Test
    public void searchByMagnitudesPeriodAndRegionListsJustTheMatches() throws Exception {
        // Each criterion is written before launch. The region limits are text, and the two indexes
        // are ints.
        AppTestSupport.prefs().edit()
                .putString("key_min_magnitude", "2")
                .putString("key_max_magnitude", "6")
                .putInt("key_occurred_dates_index", 1)
                .putBoolean("key_location_selection", true)
                .putInt("key_location_selection_by_index", 3)
                .putString("key_latitude", "6.217012").putString("key_longitude", "-169.101563")
                .putString("key_max_latitude", "71.538800").putString("key_max_longitude", "-52.031250")
                .commit();

        EarthquakeActivity activity = launch();

        // Magnitudes 2 to 6 of the last 7 days in North America, newest first.
        assertEquals(Arrays.asList("6 km NW of The Geysers, CA", "11 km E of San Jose, CA",
                "14 km SSW of Tecpan de Galeana, Mexico", "3 km S of Seattle, WA"), places(activity));
        String summary = AppTestSupport.text(activity, R.id.settings_summary_text_view);
        // The summary is the assertion message, so a failure prints it. It also shows how the
        // region is formatted: -169.101563 becomes 169.101563°W, and 6.217012 becomes 6.217012°N.
        assertTrue(summary, summary.startsWith("4 earthquakes,") && summary.contains("; North America, longitude 169.101563°W to 52.031250°W, latitude 6.217012°N to 71.538800°N"));
    }

    @Test
    public void aSingleReportIsCountedInTheSingular() throws Exception {
        // A minimum of 7.2 leaves exactly one report. This checks that the summary uses
        // "earthquake" and "meets" rather than the plural forms.
        AppTestSupport.prefs().edit().putString("key_min_magnitude", "7.2").commit();

        EarthquakeActivity activity = launch();

        assertEquals(Arrays.asList("112 km SE of Kimbe, Papua New Guinea"), places(activity));
        assertTrue(AppTestSupport.text(activity, R.id.settings_summary_text_view)
                .startsWith("1 earthquake, listed by time, newest first, meets these criteria"));
    }

    @Test
    public void withoutNetworkOrWithoutWifiWhileReducingDataNothingIsFetched() throws Exception {
        // A list fetched a moment ago, so that returning to it asks for no new period.
        AppTestSupport.prefs().edit().putLong("key_last_period_req_time", System.currentTimeMillis()).commit();
        // null gives the device no active network at all. The no-network message is then expected
        // in the empty view.
        AppTestSupport.startServicesWithNetwork(null);
        EarthquakeActivity activity = launch();
        assertEquals(activity.getString(R.string.no_network), AppTestSupport.text(activity, R.id.empty_view_text));

        // Reduce data usage is on by default; a mobile network is not enough.
        AppTestSupport.startServicesWithNetwork(ConnectivityManager.TYPE_MOBILE);
        activity = launch();
        assertEquals(activity.getString(R.string.wifi_not_on_message), AppTestSupport.text(activity, R.id.empty_view_text));
        // Loader 0 is never created when the network check refuses. Its absence shows that no
        // fetch was even started.
        assertNull(activity.getLoaderManager().getLoader(0));
        assertEquals(0, AppTestSupport.list(activity).getCount());
    }

    @Test
    public void serverAnswersShowInvalidCriteriaEmptyResultOrTheErrorAfterRetries() throws Exception {
        // Non-numeric criteria reach the request as they are stored. The answer is shown as the
        // invalid-criteria message rather than as an empty list.
        AppTestSupport.prefs().edit().putString("key_min_magnitude", "abc").commit();
        EarthquakeActivity activity = launch();
        assertEquals(activity.getString(R.string.invalid_search_criteria), AppTestSupport.text(activity, R.id.empty_view_text));

        AppTestSupport.prefs().edit().putString("key_min_magnitude", "9.5").commit();
        activity = launch();
        assertEquals(activity.getString(R.string.empty_view_text), AppTestSupport.text(activity, R.id.empty_view_text));

        // From here on, the USGS service answers with HTTP 503.
        StubServices.failUsgsWith(503);
        // Retries are stored as text, as the settings screen stores them. With 2, the toast
        // reports the 2 attempts, and the empty view shows the server's 503.
        AppTestSupport.prefs().edit().putString("key_fetch_quakes_retries", "2").commit();
        activity = launch();
        assertEquals(activity.getString(R.string.data_fetch_failure_msg, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.web_server_error, 503), AppTestSupport.text(activity, R.id.empty_view_text));
    }

    @Test
    public void tappingARowOpensTheEventPageWhenABrowserIsThere() throws Exception {
        EarthquakeActivity activity = launch();
        ListView list = AppTestSupport.list(activity);
        String url = quakes(activity).get(1).getUrl();

        list.performItemClick(AppTestSupport.row(activity, 1), 1, 1);
        // No activity resolves the ACTION_VIEW intent yet, so the tap must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The ResolveInfo is registered for the same action and URL that the tap builds. After
        // that, the next tap finds a handler and starts the intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        list.performItemClick(AppTestSupport.row(activity, 1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void reloadChangedSettingsAndADayOldPeriodFetchAgain() throws Exception {
        // The controller is kept so that pause and resume can be driven on this same activity.
        ActivityController<EarthquakeActivity> controller = Robolectric.buildActivity(EarthquakeActivity.class).setup();
        EarthquakeActivity activity = controller.get();
        AppTestSupport.waitForLoad(activity);
        assertEquals(36, AppTestSupport.list(activity).getCount());

        // A search setting changed in the settings fetches again on return to the list.
        AppTestSupport.prefs().edit().putString("key_min_magnitude", "5").commit();
        // Pausing and resuming stands for returning from the settings screen. A changed search
        // setting must trigger a new fetch then.
        controller.pause().resume();
        AppTestSupport.waitForLoad(activity);
        for (Earthquake quake : quakes(activity)) {
            assertTrue(Float.parseFloat(quake.getMagnitude()) >= 5);
        }
        int fromMagnitude5 = quakes(activity).size();

        // The reload menu item fetches with the settings as they are now.
        AppTestSupport.prefs().edit().putString("key_min_magnitude", "7").commit();
        // The menu click uses the minimum of 7 that was just committed. Only the two strongest
        // reports remain, newest first.
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        AppTestSupport.waitForLoad(activity);
        assertEquals(Arrays.asList("112 km SE of Kimbe, Papua New Guinea", "86 km WSW of Iquique, Chile"),
                places(activity));
        // A minimum of 5 must have listed more than the two reports of the minimum of 7. This
        // proves the reload narrowed the list.
        assertTrue(fromMagnitude5 > 2);

        // In period mode a request older than a day is made again on return.
        long dayAgo = System.currentTimeMillis() - DAY;
        // The last request is set exactly one day back. The next resume must treat the period as
        // stale.
        AppTestSupport.prefs().edit().putLong("key_last_period_req_time", dayAgo).commit();
        controller.pause().resume();
        AppTestSupport.waitForLoad(activity);
        // A stored request time newer than dayAgo proves that the resume fetched again.
        assertTrue(AppTestSupport.prefs().getLong("key_last_period_req_time", 0) > dayAgo);
    }

    @Test
    public void moreDetailsShowEpicenterDepthAndTimeZoneOfEachRow() throws Exception {
        EarthquakeActivity activity = launch();
        View row = AppTestSupport.row(activity, 0);
        assertEquals("Epicenter: 34.0701°N 118.2932°W", AppTestSupport.text(row, R.id.epicenter_textview));
        assertEquals("Depth: 12.6 km", AppTestSupport.text(row, R.id.focal_depth_textview));
        // The offset is shown in whole minutes with its sign, and -480 stands for eight hours
        // behind UTC.
        assertEquals("Time zone offset: -480 min", AppTestSupport.text(row, R.id.timezone_offset_textview));
        assertEquals(View.VISIBLE, row.findViewById(R.id.utc_textview).getVisibility());
        int yellowstone = places(activity).indexOf("Yellowstone National Park, Wyoming");
        // This report's offset is null, which comes from a null "tz" in the feed, and it is shown
        // as "not reported".
        assertEquals("Time zone offset: not reported",
                AppTestSupport.text(AppTestSupport.row(activity, yellowstone), R.id.timezone_offset_textview));

        AppTestSupport.prefs().edit().putBoolean("key_more_details", false).commit();
        // A new activity is launched so that rows are bound with details turned off. The epicenter
        // and offset views must then be GONE.
        activity = launch();
        row = AppTestSupport.row(activity, 0);
        assertEquals(View.GONE, row.findViewById(R.id.epicenter_textview).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.timezone_offset_textview).getVisibility());
    }
}
