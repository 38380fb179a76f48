/*
 * Calls EarthquakeActivity's private query builders through reflection and checks what they
 * produce. One builder gives the start date of a lookback period for a given clock and day count.
 * The other builds the query URL, whose parameters are checked for fixed dates and for each
 * location mode. Each test writes preferences first. Where a changed key must reach the activity,
 * the test passes it to onSharedPreferenceChanged directly before building the next URL.
 */
package com.example.android.qLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the list's query rests on: the start of a lookback period and the parameters of the
 * date and location modes. The app's package is instrumented so that its clock can be set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.example.android.qLocator")
public class QueryRulesTest {

    private EarthquakeActivity activity;
    /**
     * The time periodStart set last, read back to check the stored request time.
     */
    private long clock;
    /**
     * Preferences the activity reads; tests write them before calling the builders.
     */
    private final SharedPreferences prefs = AppTestSupport.prefs();

    @Before
    public void setUp() {
        // Without Wi-Fi and with reduce data usage on, the screen fetches nothing by itself.
        activity = Robolectric.buildActivity(EarthquakeActivity.class).create().get();
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Private methods are looked up by name and by exact parameter types.
        Method method = EarthquakeActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(activity, args);
    }

    private String periodStart(String now, int days) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The given UTC time becomes the app's clock.
        clock = utc.parse(now).getTime();
        SystemClock.setCurrentTimeMillis(clock);
        // Date and time formatters in UTC are handed to the builder, along with an editor it uses
        // to store the request time.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
        dateFormatter.setTimeZone(utc.getTimeZone());
        timeFormatter.setTimeZone(utc.getTimeZone());
        return (String) call("buildPeriodStartDate",
                new Class<?>[]{int.class, SimpleDateFormat.class, SimpleDateFormat.class, SharedPreferences.Editor.class},
                days, dateFormatter, timeFormatter, prefs.edit());
    }

    private Uri query() throws Exception {
        return Uri.parse((String) call("buildQueryUrl", new Class<?>[0]));
    }

    @Test
    public void periodStartBorrowsFromTheMonthsAndTheYearBefore() throws Exception {
        // The clock only moves forward, so the cases come in date order. March borrows from
        // February, 28 days in a common year and 29 in a leap year, then from January.
        assertEquals("2023-1-30T10:00:00", periodStart("2023-03-01 10:00:00", 30));
        assertEquals("2023-2-24T10:00:00", periodStart("2023-03-10 10:00:00", 14));
        // In 2024 February has 29 days, so the same 30 days back end on 31 January.
        assertEquals("2024-1-31T10:00:00", periodStart("2024-03-01 10:00:00", 30));
        assertEquals("2024-2-25T10:00:00", periodStart("2024-03-10 10:00:00", 14));
        // Three days back from 2 January 2026 cross into December of the year before.
        assertEquals("2025-12-30T10:00:00", periodStart("2026-01-02 10:00:00", 3));
        assertEquals("2026-4-26T10:00:00", periodStart("2026-05-03 10:00:00", 7));
        // The day is written without a leading zero as well.
        assertEquals("2026-12-6T10:00:00", periodStart("2026-12-20 10:00:00", 14));
        // The time of the request is kept for the daily requery.
        assertEquals(clock, prefs.getLong("key_last_period_req_time", 0));
    }

    @Test
    public void fixedDatesSendTheStartDateAndTheEndDateUnlessStartOnly() throws Exception {
        prefs.edit().putBoolean("key_use_last_periods", false)
                .putString("key_start_date", "2026-11-01").putString("key_end_date", "2026-11-30").commit();
        Uri startOnly = query();
        // Start-only is in effect by default, so only starttime is sent, set to midnight.
        assertEquals("2026-11-01T00:00:00", startOnly.getQueryParameter("starttime"));
        assertNull(startOnly.getQueryParameter("endtime"));

        prefs.edit().putBoolean("key_use_start_date_only", false).commit();
        // The listener is called by hand with the changed key, so the activity sees the new value
        // when it builds the next URL.
        call("onSharedPreferenceChanged", new Class<?>[]{SharedPreferences.class, String.class},
                prefs, "key_use_start_date_only");
        Uri both = query();
        assertEquals("2026-11-01T00:00:00", both.getQueryParameter("starttime"));
        // The end date is sent as its last second, 23:59:59.
        assertEquals("2026-11-30T23:59:59", both.getQueryParameter("endtime"));
    }

    @Test
    public void eachLocationModeSendsItsFilter() throws Exception {
        // With the location filter off, no location parameter is sent, and orderby and limit keep
        // their defaults.
        Uri all = query();
        assertNull(all.getQueryParameter("latitude"));
        assertNull(all.getQueryParameter("minlatitude"));
        assertEquals("time", all.getQueryParameter("orderby"));
        assertEquals("500", all.getQueryParameter("limit"));

        prefs.edit().putBoolean("key_location_selection", true).putString("key_max_radius", "250")
                .putString("current_latitude", "37.78").putString("current_longitude", "-122.41").commit();
        call("onSharedPreferenceChanged", new Class<?>[]{SharedPreferences.class, String.class},
                prefs, "key_location_selection");
        // 0: around the current position, as no coordinates are set.
        Uri own = query();
        assertEquals("250", own.getQueryParameter("maxradiuskm"));
        assertEquals("37.78", own.getQueryParameter("latitude"));
        assertEquals("-122.41", own.getQueryParameter("longitude"));

        // 1: around the coordinates of the specified address.
        prefs.edit().putInt("key_location_selection_by_index", 1)
                .putString("key_latitude", "35.68").putString("key_longitude", "139.65").commit();
        Uri address = query();
        assertEquals("250", address.getQueryParameter("maxradiuskm"));
        assertEquals("35.68", address.getQueryParameter("latitude"));
        assertEquals("139.65", address.getQueryParameter("longitude"));

        // 2 to 18: a rectangle, the coordinates being its minimum corner.
        prefs.edit().putInt("key_location_selection_by_index", 2)
                .putString("key_max_latitude", "42.0").putString("key_max_longitude", "-114.1").commit();
        Uri region = query();
        // A rectangle sends no radius.
        assertNull(region.getQueryParameter("maxradiuskm"));
        assertEquals("35.68", region.getQueryParameter("minlatitude"));
        assertEquals("42.0", region.getQueryParameter("maxlatitude"));
        assertEquals("139.65", region.getQueryParameter("minlongitude"));
        assertEquals("-114.1", region.getQueryParameter("maxlongitude"));
    }
}
