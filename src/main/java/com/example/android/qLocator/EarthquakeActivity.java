/*
 * Main screen of the app: it builds an earthquake search query from the user's shared preferences,
 * fetches and parses the results on a background loader, and shows them in a list with a summary
 * of the search. onCreate restores state and caches settings, then startInitialLoad calls
 * buildQueryUrl, which returns the URL and fills summaryText, and hands the URL to the
 * LoaderManager. EarthquakeLoader fetches through HttpJsonFetcher, and onLoadFinished passes the
 * result to handleLoadResult, which fills the adapter, shows the summary once and retries failures
 * through reloadQuakes. Preference changes only set reloadNeeded, which onResume acts on;
 * period-based searches are also refreshed after a day. When adsEnabled is set, a banner and
 * interstitial ads are shown and the list sent to the map screen is limited.
 */
package com.example.android.qLocator;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.hohomobiapp.android.qLocator.free.rel.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity implements the raw LoaderManager.LoaderCallbacks type, so onLoadFinished receives
 * an Object and casts it. It listens to the default shared preferences from onCreate until
 * onDestroy.
 */
public class EarthquakeActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Log tag shared with the nested loader, which can use it because the field is static.
     */
    private static final String TAG = EarthquakeActivity.class.getName();

    /**
     * startInitialLoad and reloadQuakes both use this one ID, so every restart replaces the single
     * quake loader instead of adding a second one.
     */
    private static final int EARTHQUAKE_LOADER_ID = 0;

    /**
     * Name of the private internal-storage file that holds the quakes beyond the first 1200 when
     * the map is opened without ads. The same name is passed to the map activity as an extra.
     */
    private static final String SERIALIZED_EARTHQUAKE_FILE = "earthquakes.ser";

    /**
     * Keys under which onSaveInstanceState stores reloadNeeded, summaryText, summaryNoteNeeded and
     * lastOrientation. onCreate reads each of these back only if its key is present.
     */
    private static final String SAVED_INSTANCE_STATE_RELOAD_NEEDED = "ReloadNeeded";

    private static final String SAVED_INSTANCE_STATE_SUMMARY_TEXT = "setting_summary_text";

    private static final String SAVED_INSTANCE_STATE_SUMMARY_NOTE = "state_summary_note_needed";

    private static final String SAVED_INSTANCE_STATE_ORIENTATION = "state_orientation";

    /**
     * Set by onSharedPreferenceChanged when a search-related setting changes. onResume consumes it
     * by resetting retryCount and calling reloadQuakes, and it survives recreation through the
     * saved state bundle.
     */
    private boolean reloadNeeded;

    /**
     * Count of consecutive failed fetches kept by handleLoadResult. It is reset to zero on any
     * non-null result, on creation, and before each reload that onResume starts.
     */
    private int retryCount;
    /**
     * Parsed from a string preference. A value of N allows N automatic refetches after failures
     * before handleLoadResult gives up.
     */
    private int maxRetries;

    /**
     * Orientation recorded at creation. On recreation it is compared with the current orientation
     * to set orientationChanged, which handleLoadResult uses to start one fresh reload when the
     * reused loader delivers null.
     */
    private int lastOrientation;
    private boolean orientationChanged;

    /**
     * The first non-empty result list, assigned when the adapter is created. onOptionsItemSelected
     * reads it to decide what the map screen receives.
     */
    private ArrayList<Earthquake> quakes;

    // Shows summary text for quake activity search settings
    private TextView summaryTextView;

    /**
     * True when the address-or-region-changed preference is false. It adds a user notice to the
     * address and custom-region summaries that buildQueryUrl builds.
     */
    private boolean summaryNoteNeeded;
    /**
     * Summary of the current search, built by buildQueryUrl. handleLoadResult prefixes the report
     * count, shows it once and then resets it to an empty string, so later deliveries from the
     * same loader do not show it again.
     */
    private String summaryText;

    // Adapter for the ListView
    private EarthquakeListAdapter adapter = null;

    // Displayed when ListView is empty
    private TextView emptyView;

    // Shown when data are being loaded
    private ProgressBar loadingSpinner;

    // Earthquake list related fields
    private ListView listView;
    /**
     * Settings flags cached by loadPreferences and kept current by onSharedPreferenceChanged. When
     * reduceDataUsage is set and Wi-Fi is not the active network, both fetching and the map screen
     * are blocked.
     */
    private boolean moreDetails;
    private boolean useStartDateOnly;
    private boolean locationSelection;
    private boolean reduceDataUsage;

    // Current quake data loader
    private EarthquakeLoader quakeLoader;

    // User language
    private String language;

    // Ads
    private boolean adsEnabled;
    /**
     * Banner found in initViews. onPause, onResume and onDestroy forward to it only when
     * adsEnabled is set, which is also the only case in which it was loaded.
     */
    private AdView adView;

    /**
     * Shows the interstitial as soon as a loadAd call completes. Because of this, every
     * interstitial loadAd in this class leads to the ad being displayed once it is ready.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            interstitialAd.show();
        }
    };

    /**
     * Created lazily by initInterstitialAd. Callers check it for null before calling loadAd,
     * because onCreate creates it only on a fresh start and not after recreation.
     */
    private InterstitialAd interstitialAd;
    /**
     * Most recent ad request. A new one is built before each interstitial loadAd.
     */
    private AdRequest adRequest;


    /**
     * The loader is a static nested class, so it keeps no implicit reference to the activity, only
     * the Context passed to AsyncTaskLoader. Fetching and parsing happen off the main thread.
     */
    private static class EarthquakeLoader extends AsyncTaskLoader<List<Earthquake>> {

        private String requestUrl;
        /**
         * Starts true when onCreateLoader builds the loader. handleLoadResult sets it to false
         * once a result has been shown, and after that any forced reload of this same loader
         * returns null without a network call.
         */
        private boolean active;

        private EarthquakeLoader(Context context, String url, boolean reload) {
            super(context);
            // The URL is fixed for the loader's lifetime; a different query needs restartLoader,
            // which builds a new loader.
            requestUrl = url;
            active = reload;
        }

        /**
         * Forces a fresh load every time the loader starts, including when the LoaderManager
         * starts a retained loader again, because no result is cached here.
         */
        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        @Override
        public List<Earthquake> loadInBackground() {
            // Runs on a worker thread; the LoaderManager delivers the returned list to
            // onLoadFinished on the main thread.
            return loadQuakes();
        }

        /**
         * Returns null in four cases: the loader is inactive, the URL is empty, the response body
         * is empty, or an IOException occurred (which is logged). Otherwise it returns whatever
         * parseEarthquakes produces. handleLoadResult can tell these cases apart only through the
         * last HTTP response code.
         */
        public List<Earthquake> loadQuakes() {

            List<Earthquake> result = null;

            if (active && !TextUtils.isEmpty(requestUrl)) {
                try {
                    String jsonResponse = HttpJsonFetcher.fetchUrl(requestUrl);
                    if (!TextUtils.isEmpty(jsonResponse)) {
                        result = HttpJsonFetcher.parseEarthquakes(jsonResponse);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException ", e);
                }
            }

            return result;
        }

        /**
         * Called with false from handleLoadResult after a result or summary has been displayed.
         */
        void setActive(boolean b) {
            active = b;
        }
    }


    // Handles a ListView item click by starting an Intent to open a USGS web page with more quake details
    // The Intent opens the default Web browser
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // The tapped row's Earthquake supplies the URL that is opened with ACTION_VIEW.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {

            Earthquake earthquake = (Earthquake) parent.getItemAtPosition(position);
            Intent quakeDataPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(earthquake.getUrl()));

            // resolveActivity returns null when no installed app can handle the URI, and skipping
            // startActivity in that case avoids an ActivityNotFoundException.
            if (quakeDataPageIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(quakeDataPageIntent);
            }
        }
    };

    /**
     * Returns the decimal text of a + b. buildPeriodStartDate uses it to turn a non-positive day
     * offset into a day of the previous month; for example, -4 and 31 give "27".
     */
    private String sumAsString(int a, int b) {
        return String.valueOf(b + a);
    }

    /**
     * Reads a string preference whose key and default value are both given as string resource IDs.
     */
    private String getPreferenceString(int keyRes, int defaultRes, SharedPreferences prefs) {
        return prefs.getString(getString(keyRes), getString(defaultRes));
    }

    /**
     * Returns a start timestamp that lies "days" days before now, written as the date, "T" and the
     * time. It also records the request time under key_last_period_req_time, which onResume uses
     * to requery after a day. The subtraction works only on the day-of-month field and borrows
     * from the previous month, or from two months back when the current month is March; callers
     * pass 3, 7, 14 or 30.
     */
    private String buildPeriodStartDate(int days, SimpleDateFormat dateFormatter, SimpleDateFormat timeFormatter, SharedPreferences.Editor editor) {

        long currentTimeMillis = System.currentTimeMillis();
        // The timestamp is stored before any formatting; editor.apply writes it asynchronously.
        editor.putLong("key_last_period_req_time", currentTimeMillis);
        editor.apply();
        String dateString = dateFormatter.format(new Date(currentTimeMillis));
        String timeString = timeFormatter.format(new Date(currentTimeMillis));

        String dateStringEnd;

        // The fields are sliced by position from the yyyy-MM-dd text: the year is characters 0 to
        // 3, the month is 5 to 6 and the day starts at 8. The day becomes the day of the month
        // minus the period length.
        String year = dateString.substring(0, 4);
        String month = dateString.substring(5, 7).trim();
        int day = Integer.parseInt(dateString.substring(8).trim()) - days;

        // A positive day stays in the current month. The day is appended without zero padding; for
        // example, day 12 minus 7 gives 5, written as a single digit after the year-month prefix.
        if (day > 0) {
            dateStringEnd = dateString.substring(0, 8) + String.valueOf(day) + "T" + timeString;
        }
        else {
            // A non-positive day borrows the previous month's length: 31 when the previous month
            // has 31 days, 30 when it has 30, and February's length for March.
            switch (Integer.parseInt(month)) {
                // January rolls back to December of the previous year. For example, day 3 minus 7
                // gives -4, and -4 + 31 gives day 27.
                case 1:
                    dateStringEnd = String.valueOf(Integer.parseInt(year) - 1) + "-12-" + sumAsString(day, 31) + "T" + timeString;
                    break;
                case 2:
                case 4:
                case 6:
                case 8:
                case 9:
                case 11:
                    dateStringEnd = previousMonthDate(dateString, month, timeString, day, 31);
                    break;
                case 5:
                case 7:
                case 10:
                case 12:
                    dateStringEnd = previousMonthDate(dateString, month, timeString, day, 30);
                    break;
                // Only March reaches the default branch. February's length is taken as 29 when the
                // year is divisible by 4 and 28 otherwise. If the borrowed day is still not
                // positive, a second borrow lands in January with 31 days; for example, day 1
                // minus 30 in a non-leap year gives -29, then -29 + 28 = -1, then -1 + 31 = day
                // 30.
                default:
                    if (modulo(Integer.parseInt(year), 4) == 0) {
                        if (day + 29 > 0) dateStringEnd = previousMonthDate(dateString, month, timeString, day, 29);
                        else dateStringEnd = previousMonthDate(dateString, "2", timeString, day + 29, 31);
                    } else {
                        // not a leap year
                        if (day + 28 > 0 ) dateStringEnd = previousMonthDate(dateString, month, timeString, day, 28);
                        else dateStringEnd = previousMonthDate(dateString, "2", timeString, day + 28, 31);
                    }
            }
        }
        return dateStringEnd;
    }

    /**
     * Turns a signed decimal longitude string into a label with its hemisphere. A minus sign
     * anywhere in the text makes it west, and the first trimmed character is dropped, so "-122.4"
     * gives "122.4°W". For Chinese, a hemisphere string resource goes in front instead of a
     * trailing letter.
     */
    private String formatLongitude(String s) {

        String result;

        if (s.contains("-")) {
            // West longitude
            if (language.equals("zh")) {
                // Chinese language
                result = getString(R.string.long_w) + s.trim().substring(1) + "°";
            }
            else {
                result = s.trim().substring(1) + "\u00B0" + "W";
            }
        }
        else {
            // East longitude
            if (language.equals("zh")) {
                result = getString(R.string.long_e) + s.trim() + "°";
            }
            else {
                result = s.trim() + "\u00B0" + "E";
            }
        }
        return result;
    }

    /**
     * Integer remainder computed from truncating division, so it matches Java's % operator and
     * takes the sign of a. For example, 10 and 4 give 10 - 4 × 2 = 2. An n of zero throws
     * ArithmeticException.
     */
    private int modulo(int a, int n) {
        return a - (n * (a/n));
    }

    /**
     * Latitude counterpart of formatLongitude: a minus sign means south and the first trimmed
     * character is dropped, so "-33.9" gives "33.9°S"; any other value is labelled north.
     */
    private String formatLatitude(String s) {

        String result;

        if (s.contains("-")) {
            // South latitude
            if (language.equals("zh")) {
                // Chinese language
                result = getString(R.string.lat_s) + s.trim().substring(1) + "°";
            }
            else {
                result = s.trim().substring(1) + "\u00B0" + "S";
            }
        }
        else {
            // North latitude
            if (language.equals("zh")) {
                result = getString(R.string.lat_n) + s.trim() + "°";
            }
            else {
                result = s.trim() + "\u00B0" + "N";
            }
        }
        return result;
    }

    /**
     * Builds one label from both coordinates, following the same sign rules as formatLatitude and
     * formatLongitude, with latitude first and a space between them. For example, "34.05" and
     * "-118.24" give "34.05°N 118.24°W".
     */
    private String formatCoordinates(String latitude, String longitude) {

        String result;

        if (longitude.contains("-")) {
            if (latitude.contains("-")) {
                // South latitude, West longitude
                if (language.equals("zh")) {
                    // Chinese language
                    result = getString(R.string.lat_s) + latitude.trim().substring(1) + "° " +
                            getString(R.string.long_w) + longitude.trim().substring(1) + "°";
                }
                else {
                    result = latitude.trim().substring(1) + "\u00B0" + "S" + " " +
                            longitude.trim().substring(1) + "\u00B0" + "W";
                }
            }
            else {
                // North latitude, West longitude
                if (language.equals("zh")) {
                    // Chinese language
                    result = getString(R.string.lat_n) + latitude.trim() + "° " +
                            getString(R.string.long_w) + longitude.trim().substring(1) + "°";
                }
                else {
                    result = latitude.trim() + "\u00B0" + "N" + " " + longitude.trim().substring(1) +
                            "\u00B0" + "W";
                }
            }
        }
        else if (latitude.contains("-")) {
            // South latitude, East longitude
            if (language.equals("zh")) {
                // Chinese language
                result = getString(R.string.lat_s) + latitude.trim().substring(1) + "° " +
                        getString(R.string.long_e) + longitude.trim() + "°";
            }
            else {
                result = latitude.trim().substring(1) + "\u00B0" + "S" + " " + longitude.trim() +
                        "\u00B0" + "E";
            }
        }
        else {
            // North latitude, East longitude
            if (language.equals("zh")) {
                // Chinese language
                result = getString(R.string.lat_n) + latitude.trim() + "° " +
                        getString(R.string.long_e) + longitude.trim() + "°";
            }
            else {
                result = latitude.trim() + "\u00B0" + "N" + " " + longitude.trim() + "\u00B0" + "E";
            }
        }
        return result;
    }

    /**
     * Builds a timestamp in the month before the one given. It keeps the first five characters
     * (the year and the dash) and adds numberOfDays to the non-positive day. The month and day are
     * written without zero padding; for example, month "08" with day -2 and 31 gives month 7, day
     * 29.
     */
    private String previousMonthDate(String dateString, String month, String timeString, int day, int numberOfDays) {

        String previousMonth = String.valueOf(Integer.parseInt(month) - 1);
        return dateString.substring(0, 5) + previousMonth + "-" + sumAsString(day, numberOfDays) + "T" + timeString;
    }

    /**
     * With quakeFile set, the map activity also gets the overflow file name under key_quakes_file.
     * The list itself is always passed as a parcelable extra under key_earthquake_data.
     */
    private void startMapActivity(ArrayList<Earthquake> quakeArrayList, boolean quakeFile) {
        Intent mapIntent = new Intent(this, EarthquakeMapActivity.class);
        if (quakeFile) {
            // pass the name of the serialized ArrayList of quakes,
            // the rest of which is in a file within internal storage directory
            mapIntent.putExtra("key_quakes_file", SERIALIZED_EARTHQUAKE_FILE);
        }
        mapIntent.putParcelableArrayListExtra("key_earthquake_data", quakeArrayList);
        startActivity(mapIntent);
    }

    /**
     * Returns the stored value, or an empty string when the key is absent, reading the default
     * shared preferences directly.
     */
    private String getPreferenceOrEmpty(int keyRes) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString(getString(keyRes), "");
    }

    /**
     * Splits a "date T time" string into "date, time". The input must contain a 'T': otherwise
     * indexOf returns -1 and substring(0, -1) throws.
     */
    private String formatDateAndTime(String isoFormatDate) {
        int tPos = isoFormatDate.indexOf('T');
        return isoFormatDate.substring(0, tPos) + ", " + isoFormatDate.substring(tPos + 1);
    }

    // Initializes Interstitial Ad
    private void initInterstitialAd() {
        // A new ad gets adListener attached, so any later loadAd on it displays the ad once it has
        // loaded.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(adListener);
    }

    /**
     * Must run after setContentView and after adsEnabled is set, because it looks up views by ID
     * and chooses the banner's visibility from that flag.
     */
    private void initViews() {

        // set up ListView for earthquake data
        listView = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.empty_view_text);
        loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        // The list shows emptyView whenever its adapter has no items, so the messages written into
        // emptyView appear only in that state.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(itemClickListener);

        // initialize ad view
        adView = (AdView) findViewById(R.id.adView);

        if (adsEnabled) {
            adView.setVisibility(View.VISIBLE);
            AdRequest bannerRequest = new AdRequest.Builder().build();
            adView.loadAd(bannerRequest);
        }
        else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Defaults apply when a key has never been saved: reduced data usage, start-date-only and more
     * details are on, and location selection is off. The retry setting is parsed as an integer, so
     * a non-numeric stored value throws NumberFormatException.
     */
    private void loadPreferences() {

        // retrieve saved preference values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        reduceDataUsage = prefs.getBoolean(getString(R.string.settings_reduce_data_usage_key), true);
        useStartDateOnly = prefs.getBoolean(getString(R.string.settings_use_start_date_only_key), true);
        moreDetails = prefs.getBoolean(getString(R.string.settings_more_details_key), true);
        locationSelection = prefs.getBoolean(getString(R.string.settings_location_selection_key), false);
        maxRetries = Integer.parseInt(getPreferenceString(R.string.settings_fetch_quakes_retries_key,
                R.string.settings_fetch_quakes_retries_default, prefs));
    }

    /**
     * True for any active network that is connected or connecting, whatever its type.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * The same test limited to an active Wi-Fi network. The reduceDataUsage checks rely on it to
     * decide whether downloads are allowed.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                networkInfo.isConnectedOrConnecting());
    }

    // Builds the USGS query URL and the search settings summary text
    private String buildQueryUrl() {

        // get the preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This editor is handed to buildPeriodStartDate so it can store the request time.
        SharedPreferences.Editor editor = prefs.edit();

        String minMagnitude = getPreferenceString(R.string.settings_min_magnitude_key,
                R.string.settings_min_magnitude_default, prefs);

        String maxMagnitude = getPreferenceString(R.string.settings_max_magnitude_key,
                R.string.settings_max_magnitude_default, prefs);

        String minDepth = getPreferenceString(R.string.settings_min_depth_key,
                R.string.settings_min_depth_default, prefs);

        String maxDepth = getPreferenceString(R.string.settings_max_depth_key,
                R.string.settings_max_depth_default, prefs);

        // The sort index 0 to 3 selects both the summary wording below and the orderby parameter
        // near the end of the method; the default index 2 maps to orderby=time.
        int order = prefs.getInt("key_order_by_index", 2);

        String maxLimit = getPreferenceString(R.string.settings_fetch_quakes_limit_key,
                R.string.settings_fetch_quakes_limit_default, prefs);

        // order by
        switch(order) {
            case 0:
                summaryText = " " + getString(R.string.settings_activity_summary_line_2,
                        getString(R.string.settings_order_summary_1));
                break;
            case 1:
                summaryText = " " + getString(R.string.settings_activity_summary_line_2,
                        getString(R.string.settings_order_summary_2));
                break;
            case 2:
                summaryText = " " + getString(R.string.settings_activity_summary_line_2,
                        getString(R.string.settings_order_summary_3));
                break;
            case 3:
                summaryText = " " + getString(R.string.settings_activity_summary_line_2,
                        getString(R.string.settings_order_summary_4));
        }

        // The magnitude and depth ranges are appended after the sort line, so the summary always
        // begins with the sort wording.
        summaryText += " " + getString(R.string.settings_activity_summary_line_3) +
                getString(R.string.settings_activity_summary_line_4, minMagnitude, maxMagnitude) +
                getString(R.string.settings_activity_summary_line_5, minDepth, maxDepth);

        // Uri for fetching response in geojson format
        Uri baseUri = Uri.parse("https://earthquake.usgs.gov/fdsnws/event/1/query");

        // Parameters are appended in order: the format and event type first, then the date and
        // location filters, then the limit, magnitude, depth and sort.
        Uri.Builder uriBuilder = baseUri.buildUpon();

        uriBuilder.appendQueryParameter("format", "geojson");

        // include this filter at all times
        uriBuilder.appendQueryParameter("eventtype", "earthquake");

        String startDate = getPreferenceString(R.string.settings_start_date_key,
                R.string.settings_start_date_default, prefs);
        String endDate = getPreferenceString(R.string.settings_end_date_key,
                R.string.settings_end_date_default, prefs);

        // When true, the search covers a recent period selected by key_occurred_dates_index.
        // Otherwise it uses the fixed start date, and optionally the end date, from settings.
        boolean usePeriods = prefs.getBoolean("key_use_last_periods", true);

        if (usePeriods) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
            int periodIndex = prefs.getInt("key_occurred_dates_index", 3);

            // Indexes 0, 1, 2 and 3 stand for 3, 7, 14 and 30 days. The 30-day case builds a start
            // date only for the summary and adds no starttime parameter, while the shorter periods
            // send their start date as starttime.
            switch(periodIndex) {
                case 3:
                    String thirtyDayStartDate = buildPeriodStartDate(30, dateFormatter, timeFormatter, editor);
                    String thirtyDayStartSummary = formatDateAndTime(thirtyDayStartDate);
                    summaryText += getString(R.string.settings_activity_summary_line_6, thirtyDayStartSummary,
                            getString(R.string.settings_search_period_end_date_now));
                    break;
                case 0:
                case 1:
                case 2:
                    String periodStartDate;
                    if (periodIndex == 0) periodStartDate = buildPeriodStartDate(3, dateFormatter, timeFormatter, editor);
                    else if (periodIndex == 1) periodStartDate = buildPeriodStartDate(7, dateFormatter, timeFormatter, editor);
                    else periodStartDate = buildPeriodStartDate(14, dateFormatter, timeFormatter, editor);

                    uriBuilder.appendQueryParameter("starttime", periodStartDate);

                    String periodStartSummary = formatDateAndTime(periodStartDate);
                    summaryText += getString(R.string.settings_activity_summary_line_6, periodStartSummary,
                            getString(R.string.settings_search_period_end_date_now));
                    break;
            }
        } else {
            // Fixed dates: the time-of-day string resource is appended to each date for the query.
            // For the summary, each date is followed by a comma and that time without its first
            // character.
            if (!useStartDateOnly) {
                // use both start date and end date
                String startTime = getString(R.string.settings_start_date_time);
                String endTime = getString(R.string.settings_end_date_time);
                uriBuilder.appendQueryParameter("starttime", startDate + startTime);
                uriBuilder.appendQueryParameter("endtime", endDate + endTime);
                startDate += ", " + startTime.substring(1);
                endDate += ", " + endTime.substring(1);
                summaryText += getString(R.string.settings_activity_summary_line_6, startDate, endDate);
            } else {
                // use only start date, end date will automatically be today
                String startTime = getString(R.string.settings_start_date_time);
                // Only starttime is sent here, and the summary names the present as the end of the
                // period.
                uriBuilder.appendQueryParameter("starttime", startDate + startTime);
                startDate += ", " + startTime.substring(1);
                summaryText += getString(R.string.settings_activity_summary_line_6, startDate,
                        getString(R.string.settings_search_period_end_date_now));
            }
        }

        // When location selection is off, no position, radius or rectangle parameters are added.
        if (locationSelection) {

            String locationSelectBy = getPreferenceString(R.string.settings_location_selection_by_key,
                    R.string.settings_location_selection_by_default, prefs);

            String latitude = getPreferenceString(R.string.settings_latitude_key,
                    R.string.settings_latitude_default, prefs);

            String longitude = getPreferenceString(R.string.settings_longitude_key,
                    R.string.settings_longitude_default, prefs);

            // Index 0 searches a radius around the stored position, 1 a radius around the
            // coordinates of an entered address, 2 a custom rectangle, and 3 to 18 preset regions.
            // The latitude and longitude serve as the centre for 0 and 1 and as the minimum corner
            // for 2 to 18.
            int locationSelectIndex = prefs.getInt("key_location_selection_by_index", 0);

            String maximumRadius;
            String maximumLatitude;
            String maximumLongitude;

            switch(locationSelectIndex) {
                case 0:
                case 1:
                    maximumRadius = getPreferenceString(R.string.settings_max_radius_key,
                            R.string.settings_max_radius_default, prefs);

                    // The radius preference goes to maxradiuskm for both radius modes.
                    uriBuilder.appendQueryParameter("maxradiuskm", maximumRadius);

                    if (locationSelectIndex == 0) {
                        // The stored current_latitude and current_longitude replace the settings
                        // only when both coordinate settings are empty; if just one is empty, the
                        // values are sent as they are.
                        if (latitude.equals("") && longitude.equals("")) {
                            latitude = prefs.getString("current_latitude", "");
                            longitude = prefs.getString("current_longitude", "");
                        }

                        String position = getPreferenceString(R.string.settings_position_key,
                                R.string.settings_position_default, prefs);

                        summaryText += getString(R.string.settings_activity_summary_line_7,
                                getString(R.string.settings_location_summary_1, maximumRadius, position));
                    }
                    else {      // use coordinates
                        String address = getPreferenceString(R.string.settings_address_key,
                                R.string.settings_address_default, prefs);

                        summaryText += getString(R.string.settings_activity_summary_line_7,
                                getString(R.string.settings_location_summary_2, maximumRadius, address,
                                        formatCoordinates(latitude, longitude)));

                        // The user notice is added only to the address and custom-region
                        // summaries, and only while summaryNoteNeeded is set.
                        if (summaryNoteNeeded) {

                            // add User Notice
                            summaryText += getString(R.string.settings_summary_note_1);
                        }
                    }
                    // These are appended after the summary work, so for index 0 the server
                    // receives any fallback coordinates chosen above.
                    uriBuilder.appendQueryParameter("latitude", latitude);
                    uriBuilder.appendQueryParameter("longitude", longitude);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    maximumLatitude = getPreferenceString(R.string.settings_max_latitude_key,
                            R.string.settings_max_latitude_default, prefs);

                    maximumLongitude = getPreferenceString(R.string.settings_max_longitude_key,
                            R.string.settings_max_longitude_default, prefs);

                    // The settings' latitude and longitude act as the rectangle's minimum bounds,
                    // paired with the stored maximum values.
                    uriBuilder.appendQueryParameter("minlatitude", latitude);
                    uriBuilder.appendQueryParameter("maxlatitude", maximumLatitude);

                    uriBuilder.appendQueryParameter("minlongitude", longitude);
                    uriBuilder.appendQueryParameter("maxlongitude", maximumLongitude);

                    if (locationSelectIndex == 2) {     // use region subsection
                        String region = getPreferenceString(R.string.settings_region_key,
                                R.string.settings_region_default, prefs);

                        // The summary lists the longitude bounds maximum first, then the latitude
                        // bounds maximum first, each formatted by formatLongitude or
                        // formatLatitude.
                        summaryText += getString(R.string.settings_activity_summary_line_7,
                                        getString(R.string.settings_location_summary_3, region,
                                                formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                formatLatitude(maximumLatitude), formatLatitude(latitude)));

                        if (summaryNoteNeeded) {

                            // add User Notice
                            summaryText += getString(R.string.settings_summary_note_2);
                        }
                    }
                    else {
                        // Indexes 3 to 17 each put a region-name resource in front of the same
                        // rectangle summary; index 18, the last case that reaches this chain, uses
                        // the Antarctica name.
                        if (locationSelectIndex == 3) {     // Northern America
                            summaryText += getString(R.string.settings_activity_summary_line_7,
                                    getString(R.string.settings_location_selection_northern_america_value)
                                    + getString(R.string.settings_location_summary_4,
                                            formatLongitude(maximumLongitude), formatLongitude(longitude),
                                            formatLatitude(maximumLatitude), formatLatitude(latitude)));
                        }
                        else {
                            if (locationSelectIndex == 4) {     // Southern America
                                summaryText += getString(R.string.settings_activity_summary_line_7,
                                        getString(R.string.settings_location_selection_southern_america_value)
                                        + getString(R.string.settings_location_summary_4,
                                                formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                formatLatitude(maximumLatitude), formatLatitude(latitude)));
                            }
                            else {
                                if (locationSelectIndex == 5) {     // Europe
                                    summaryText += getString(R.string.settings_activity_summary_line_7,
                                            getString(R.string.settings_location_selection_europe_value)
                                            + getString(R.string.settings_location_summary_4,
                                                    formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                    formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                }
                                else {
                                    if (locationSelectIndex == 6) {     // Africa
                                        summaryText += getString(R.string.settings_activity_summary_line_7,
                                                getString(R.string.settings_location_selection_africa_value)
                                                + getString(R.string.settings_location_summary_4,
                                                        formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                        formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                    }
                                    else {
                                        if (locationSelectIndex == 7) {         // most of Russia
                                            summaryText += getString(R.string.settings_activity_summary_line_7,
                                                    getString(R.string.settings_location_selection_russia_most_value)
                                                    + getString(R.string.settings_location_summary_4,
                                                            formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                            formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                        }
                                        else {
                                            if (locationSelectIndex == 8) {     // remaining Russia
                                                summaryText += getString(R.string.settings_activity_summary_line_7,
                                                        getString(R.string.settings_location_selection_russia_remaining_value)
                                                        + getString(R.string.settings_location_summary_4,
                                                                formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                            }
                                            else {
                                                if (locationSelectIndex == 9) {       // China
                                                    summaryText += getString(R.string.settings_activity_summary_line_7,
                                                            getString(R.string.settings_location_selection_china_value)
                                                                    + getString(R.string.settings_location_summary_4,
                                                                            formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                            formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                }
                                                else {
                                                    if (locationSelectIndex == 10) {        // SE Asia
                                                        summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                getString(R.string.settings_location_selection_se_asia_value)
                                                                        + getString(R.string.settings_location_summary_4,
                                                                                formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                    }
                                                    else {
                                                        if (locationSelectIndex == 11) {        // South Asia
                                                            summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                    getString(R.string.settings_location_selection_southern_asia_value)
                                                                            + getString(R.string.settings_location_summary_4,
                                                                                    formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                    formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                        }
                                                        else {
                                                            if (locationSelectIndex == 12) {        // Middle Asia
                                                                summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                        getString(R.string.settings_location_selection_middle_asia_value)
                                                                                + getString(R.string.settings_location_summary_4,
                                                                                        formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                        formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                            }
                                                            else {
                                                                if (locationSelectIndex == 13) {        // Middle East
                                                                    summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                            getString(R.string.settings_location_selection_middle_east_value)
                                                                                    + getString(R.string.settings_location_summary_4,
                                                                                            formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                            formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                                }
                                                                else {
                                                                    if (locationSelectIndex == 14) {        // Australia
                                                                        summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                                getString(R.string.settings_location_selection_australia_value)
                                                                                        + getString(R.string.settings_location_summary_4,
                                                                                                formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                                formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                                    }
                                                                    else {
                                                                        if (locationSelectIndex == 15) {        // New Zealand
                                                                            summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                                    getString(R.string.settings_location_selection_new_zealand_value)
                                                                                            + getString(R.string.settings_location_summary_4,
                                                                                                    formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                                    formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                                        }
                                                                        else {
                                                                            if (locationSelectIndex == 16) {        // Japan & Korea
                                                                                summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                                        getString(R.string.settings_location_selection_japan_korea_value)
                                                                                                + getString(R.string.settings_location_summary_4,
                                                                                                        formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                                        formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                                            }
                                                                            else {
                                                                                if (locationSelectIndex == 17) {        // Greenland & Iceland
                                                                                    summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                                            getString(R.string.settings_location_selection_greenland_iceland_value)
                                                                                                    + getString(R.string.settings_location_summary_4,
                                                                                                            formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                                            formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                                                }
                                                                                else {                  // Antarctica
                                                                                    summaryText += getString(R.string.settings_activity_summary_line_7,
                                                                                            getString(R.string.settings_location_selection_antarctica_value)
                                                                                                    + getString(R.string.settings_location_summary_4,
                                                                                                            formatLongitude(maximumLongitude), formatLongitude(longitude),
                                                                                                            formatLatitude(maximumLatitude), formatLatitude(latitude)));
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }

        // The limit, magnitude and depth values are sent as the raw preference strings, without
        // parsing.
        uriBuilder.appendQueryParameter("limit", maxLimit);
        uriBuilder.appendQueryParameter("minmag", minMagnitude);
        uriBuilder.appendQueryParameter("maxmag", maxMagnitude);
        uriBuilder.appendQueryParameter("mindepth", minDepth);
        uriBuilder.appendQueryParameter("maxdepth", maxDepth);
        // Index 0 sorts by ascending magnitude, 1 by magnitude, 2 by time and 3 by ascending time,
        // matching the wording chosen for the summary above.
        switch (order) {
            case 0:
                uriBuilder.appendQueryParameter("orderby", "magnitude-asc");
                break;
            case 1:
                uriBuilder.appendQueryParameter("orderby", "magnitude");
                break;
            case 2:
                uriBuilder.appendQueryParameter("orderby", "time");
                break;
            case 3:
                uriBuilder.appendQueryParameter("orderby", "time-asc");
        }
        // The returned URL is fully encoded by Uri.Builder. summaryText now holds this query's
        // summary until handleLoadResult shows it.
        return uriBuilder.toString();
    }

    // Called after the activity is newly created
    private void startInitialLoad() {

        // With reduced data usage and no Wi-Fi, nothing is fetched and the spinner is hidden, so
        // only the Wi-Fi message is shown.
        if (reduceDataUsage && !isWifiConnected()) {
            // don't download data
            loadingSpinner.setVisibility(View.GONE);
            emptyView.setText(getString(R.string.wifi_not_on_message));
        }
        else {
            // Generate a request URL string
            // Add it to the Bundle which is passed on to the Loader

            Bundle requestBundle = new Bundle();
            requestBundle.putCharSequence("requestKey", buildQueryUrl());

            // After recreation, initLoader reuses an existing loader with this ID and ignores the
            // new bundle; onCreateLoader builds a new one only when none exists. The URL is still
            // rebuilt every time, which refreshes summaryText.
            getLoaderManager().initLoader(EARTHQUAKE_LOADER_ID, requestBundle, this);
        }
    }

    // Called from onResume, handleLoadResult and the reload menu action
    private void reloadQuakes() {

        // The previous message, summary and rows are cleared first, so old results are never shown
        // next to the spinner.
        emptyView.setText("");
        summaryTextView.setText("");
        if (adapter != null) adapter.clear();

        if (reduceDataUsage && !isWifiConnected()) {
            // don't try to fetch new data if no wifi connection and reduceDataUsage is true
            emptyView.setText(getString(R.string.wifi_not_on_message));
            if (loadingSpinner.getVisibility() == View.VISIBLE) loadingSpinner.setVisibility(View.GONE);
        }
        else {
            Bundle requestBundle = new Bundle();
            requestBundle.putCharSequence("requestKey", buildQueryUrl());

            // restartLoader discards the current loader and calls onCreateLoader with the new URL.
            // The result is an active loader even if the old one had been deactivated.
            getLoaderManager().restartLoader(EARTHQUAKE_LOADER_ID, requestBundle, this);
            // Display the loading spinner, leave the emptyView text as an empty string
            if (loadingSpinner.getVisibility() == View.GONE) loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    // Starts a restricted number of quakes to the map Activity
    // this is only done for users of the free version of the app
    private void showFreeLimitedList() {
        // Requests an interstitial, tells the user about the 30-quake limit and opens the map with
        // a copy of the first 30 quakes. quakes must hold at least 30 items, which both callers
        // ensure.
        adRequest = new AdRequest.Builder().build();
        if (interstitialAd == null) {
            initInterstitialAd();
        }
        interstitialAd.loadAd(adRequest);
        Toast.makeText(this, getString(R.string.free_version_msg, 30), Toast.LENGTH_SHORT).show();
        startMapActivity(new ArrayList<>(quakes.subList(0, 30)), false);
    }

    // Helper method for the LoaderCallbacks onLoadFinished callback,
    // takes the asynchronously loaded data in the List object

    public void handleLoadResult(Loader<List<Earthquake>> loader, List<Earthquake> data) {

        // Any non-null result, even an empty one, ends a retry sequence and hides the spinner.
        if (data != null) {
            retryCount = 0;
            // data retrieved, stop displaying loading spinner
            loadingSpinner.setVisibility(View.GONE);
            if (orientationChanged) orientationChanged = false;
        }
        else {
            // On null data the pending summary is shown at once, without a report count.
            if (!summaryText.isEmpty()) {
                summaryTextView.setText(summaryText);
                summaryText = "";
            }
            // The last response code separates a null caused by parsing or an inactive loader
            // (code 200) from an HTTP failure.
            int responseCode = HttpJsonFetcher.getLastResponseCode();
            if (isNetworkConnected() && responseCode == 200) {
                // After a rotation, a reused loader may already be deactivated and return null, so
                // one fresh reload is started instead.
                if (orientationChanged) {
                    reloadQuakes();
                    orientationChanged = false;
                }
                // null data returned, stop displaying loading spinner
                else if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    loadingSpinner.setVisibility(View.GONE);
                    if (!isNetworkConnected()) {
                        emptyView.setText(getText(R.string.no_network));
                    }
                    else reloadQuakes();
                }
            } else {
                // HTTP 400 means the server rejected the query, so no retry is made and the
                // invalid-criteria message is shown.
                if (responseCode == 400) {
                    // invalid quake search criteria were specified
                    loadingSpinner.setVisibility(View.GONE);
                    emptyView.setText(getString(R.string.invalid_search_criteria));
                }
                else {
                    // data not returned for some other reason
                    retryCount++;
                    // Each failure is counted. With maxRetries set to 3, failures 1 to 3 each
                    // start a reload and the fourth gives up. The toast appears only on the first
                    // failure.
                    if (maxRetries - retryCount >= 0) {
                        if (retryCount == 1) {
                            Toast.makeText(this, getString(R.string.data_fetch_failure_msg, maxRetries),
                                    Toast.LENGTH_SHORT).show();
                        }
                        reloadQuakes();
                    } else {
                        // give up
                        loadingSpinner.setVisibility(View.GONE);
                        // On giving up, the screen shows either the no-network message or the
                        // server's response code; a code of 200 starts yet another reload.
                        if (!isNetworkConnected()) {
                            emptyView.setText(getText(R.string.no_network));
                        }
                        else if (responseCode == 200) reloadQuakes();
                        else emptyView.setText(getString(R.string.web_server_error,
                                HttpJsonFetcher.getLastResponseCode()));
                    }
                }
            }
        }
        // handle the case in which fetching data returned no earthquakes
        if (data != null && data.isEmpty()) emptyView.setText(getText(R.string.empty_view_text));

        // update the GUI List with the quake info fetched from the server
        if (data != null && !data.isEmpty()) {
            // The first list becomes quakes and backs the new adapter. Later results replace the
            // adapter's contents and update its detail mode. The cast requires the loader's list
            // to be an ArrayList.
            if (adapter == null) {
                quakes = (ArrayList<Earthquake>) data;
                adapter = new EarthquakeListAdapter(this, quakes, moreDetails);
                listView.setAdapter(adapter);
            }
            else {
                adapter.clear();
                adapter.setEllipseMode(moreDetails);
                adapter.addAll(data);
            }
            if (!summaryText.isEmpty()) {
                // The count prefix uses the plural line for more than one report. Otherwise it
                // uses the single-report line and swaps the resource word "meet" for "meets"
                // throughout the summary.
                int reportNumber = adapter.getCount();
                if (reportNumber > 1) summaryText = getString(R.string.settings_activity_summary_line_1,
                        reportNumber) + summaryText;
                else {
                    // change "meet" to "meets"
                    summaryText = summaryText.replace(getString(R.string.summary_word_meet), getString(R.string.summary_word_meets));
                    summaryText = getString(R.string.settings_activity_summary_line_1_single_report, reportNumber) + summaryText;
                }
                summaryTextView.setText(summaryText);
                summaryText = "";
                // Once the summary is shown, the loader is deactivated, so a redelivery after a
                // restart of this loader returns null instead of fetching again.
                if (quakeLoader != null) quakeLoader.setActive(false);
            }
        }
        // An empty result also shows the summary once and deactivates the loader in the same way.
        if (data != null && data.isEmpty() && !summaryText.isEmpty()) {
            summaryTextView.setText(summaryText);
            summaryText = "";
            if (quakeLoader != null) quakeLoader.setActive(false);
        }
    }

    /**
     * Restores saved state or sets up a fresh start, caches preferences, sets up the views, and
     * begins the first load only when a network is connected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.earthquake_activity);

        // current user language
        language = Locale.getDefault().getLanguage();

        // get user preferences and register to listen for changes to them
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so settings changes made while this
        // activity exists mark it for reload.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // set up view for quake search settings summary text
        summaryTextView = (TextView) findViewById(R.id.settings_summary_text_view);

        // create app version-dependent flavor
        if (!"free".equals("free")) {
            adsEnabled = false;
        } else {
            adsEnabled = true;
        }

        // Recreation path: each saved value is read only if its key is present in the bundle.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_INSTANCE_STATE_RELOAD_NEEDED)) {
                reloadNeeded = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_RELOAD_NEEDED);
            }
            if (savedInstanceState.containsKey(SAVED_INSTANCE_STATE_SUMMARY_TEXT)) {
                // A summary saved before its load finished is restored into both the field and the
                // view.
                summaryText = savedInstanceState.getString(SAVED_INSTANCE_STATE_SUMMARY_TEXT);
                summaryTextView.setText(summaryText);
            }
            if (savedInstanceState.containsKey(SAVED_INSTANCE_STATE_SUMMARY_NOTE)) {
                summaryNoteNeeded = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_SUMMARY_NOTE);
            }
            if (savedInstanceState.containsKey(SAVED_INSTANCE_STATE_ORIENTATION)) {
                lastOrientation = savedInstanceState.getInt(SAVED_INSTANCE_STATE_ORIENTATION);
                // A saved orientation that differs from the current one marks a rotation;
                // handleLoadResult then reloads once if the reused loader returns null.
                int currentOrientation = getResources().getConfiguration().orientation;
                if (lastOrientation != currentOrientation) {
                    lastOrientation = currentOrientation;
                    orientationChanged = true;
                } else {
                    orientationChanged = false;
                }
            }
        }

        else {      // activity newly created, savedInstanceState is null
            // The notice is needed when the address-or-region-changed flag is false; a missing
            // flag counts as true, so no notice is shown.
            summaryNoteNeeded = !prefs.getBoolean("key_specified_address_or_region_changed", true);
            lastOrientation = getResources().getConfiguration().orientation;
            orientationChanged = false;
            // The interstitial is created and requested only on a fresh start; adListener displays
            // it once it has loaded.
            if (adsEnabled) {
                initInterstitialAd();
                adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        }

        // Preferences are loaded before startInitialLoad, whose Wi-Fi check and query depend on
        // them.
        loadPreferences();

        retryCount = 0;

        // initViews runs before any load, so loadingSpinner and emptyView exist when results or
        // messages arrive.
        initViews();

        // Without a network, no loader is created and only the no-network message is shown.
        if (isNetworkConnected()) {
            startInitialLoad();
        } else {
            // not connected to a network
            loadingSpinner.setVisibility(View.GONE);
            emptyView.setText(getText(R.string.no_network));
        }
    }

    /**
     * Builds the loader from the URL stored under requestKey and keeps a reference to it so
     * handleLoadResult can deactivate it. It returns null when the bundle has no URL.
     */
    @Override
    public Loader<List<Earthquake>> onCreateLoader(int i, Bundle bundle) {

        // get the request URL from the Bundle;
        // if it contains an actual String, will build an HTTP JSON Loader

        CharSequence charSeqRequestUrl = bundle.getCharSequence("requestKey");
        if (charSeqRequestUrl != null) {
            quakeLoader = new EarthquakeLoader(this, charSeqRequestUrl.toString(), true);
            return quakeLoader;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the preference listener and releases the banner, but only when ads were
        // enabled and the banner was loaded.
        super.onDestroy();
        // unregister the listener
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (adsEnabled) adView.destroy();
    }

    // This method is invoked after a load has completed in loadInBackground

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // cast data to a List of Earthquake objects
        handleLoadResult(loader, (List<Earthquake>) data);
    }

    /**
     * When the LoaderManager releases the loader's data, the rows built from it are cleared.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // loader data not being used any more, clear the adapter
        if (adapter != null) adapter.clear();
    }

    /**
     * Returns true for the four items handled here, and the superclass result for any other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean success = true;
        int id = item.getItemId();

        // Changes made in the settings screen reach onSharedPreferenceChanged and take effect in
        // onResume when the user returns.
        if (id == R.id.action_settings) {
            // start the settings activity
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_reload) {
            // reload the earthquake data using the quake search criteria set in the SettingsActivity, if any
            reloadQuakes();
        } else if (id == R.id.action_map) {

            // show the quakes graphically on a map
            if (quakes == null || quakes.size() == 0) {
                // no quake data available
                Toast.makeText(this, getString(R.string.no_earthquake_data_to_show_on_map),
                        Toast.LENGTH_SHORT).show();
            } else {
                // user prefers to reduce data usage and is not using Wi-Fi
                if (reduceDataUsage && !isWifiConnected()) {
                    // do nothing, show a toast
                    Toast.makeText(this, getString(R.string.wifi_not_on_message), Toast.LENGTH_SHORT).show();
                } else {
                    int listSize = quakes.size();
                    // With more than 1200 quakes and ads disabled, the first 1200 go in the intent
                    // and the rest are serialized to the private file; with ads enabled, the
                    // limited 30-quake path is used.
                    if (listSize > 1200) {
                        // pass at most 1200 quakes to the map activity, write the rest to a file
                        if (!adsEnabled) {
                            Toast.makeText(this,
                                    getString(R.string.excess_quakes_writing_msg,
                                            listSize - 1200),
                                    Toast.LENGTH_SHORT).show();
                            // The tail is copied into a new list, so clearing and refilling that
                            // list below never changes quakes.
                            List<Earthquake> excessQuakes = new ArrayList<>(quakes.subList(1200, listSize));
                            // write these to store for the map activity to use
                            try {
                                // MODE_PRIVATE overwrites any earlier file with the same name. If
                                // an IOException occurs, the map still opens with the first 1200
                                // quakes and the file flag set.
                                FileOutputStream fileOutStream = openFileOutput(SERIALIZED_EARTHQUAKE_FILE, MODE_PRIVATE);
                                ObjectOutputStream oos = new ObjectOutputStream(fileOutStream);
                                oos.writeObject(excessQuakes);
                                oos.close();
                                fileOutStream.close();
                            } catch (IOException ex) {
                                Log.e(TAG, "IOException occurred when writing earthquakes to file", ex);
                            }
                            // The same list object is refilled with the first 1200 quakes and
                            // passed on with quakeFile set to true.
                            excessQuakes.clear();
                            excessQuakes.addAll(quakes.subList(0, 1200));
                            startMapActivity((ArrayList<Earthquake>) excessQuakes, true);
                            excessQuakes.clear();
                        } else {    // free version
                            showFreeLimitedList();
                        }
                    } else {
                        // list size <= 1200
                        if (adsEnabled && (listSize > 30)) {
                            showFreeLimitedList();
                        } else {
                            // show interstitial ad if free version
                            if (adsEnabled) {
                                if (interstitialAd == null) {
                                    initInterstitialAd();
                                }
                                adRequest = new AdRequest.Builder().build();
                                interstitialAd.loadAd(adRequest);
                            }
                            startMapActivity(quakes, false);
                        }
                    }
                }
            }
        } else if (id == R.id.action_about) {
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
        } else {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adsEnabled) adView.pause();
    }

    @Override
    protected void onResume() {
        // A pending settings change reloads first. Otherwise a period-based search is refreshed
        // once at least a day, 86,400,000 ms, has passed since buildPeriodStartDate recorded its
        // time. With no recorded time, the default of 0 makes the elapsed time large enough to
        // reload.
        super.onResume();

        // check whether the settings were changed and if so call reloadQuakes()
        if (reloadNeeded) {
            reloadNeeded = false;
            retryCount = 0;
            reloadQuakes();
        }
        else {
            // check whether the elapsed time since the last "use time periods" request is at least one day
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("key_use_last_periods", true)) {
                long currentTime = System.currentTimeMillis();
                long lastSearchTime = prefs.getLong("key_last_period_req_time", 0);
                long elapsedTime = currentTime - lastSearchTime;
                if (elapsedTime >= DateUtils.DAY_IN_MILLIS) {
                    // and if so, requery
                    retryCount = 0;
                    reloadQuakes();
                }
            }
        }
        // Resumes the banner only when ads are enabled, matching the pause in onPause.
        if (adsEnabled) adView.resume();
    }

    /**
     * Saves the four values that onCreate restores; summaryText may still be pending if the load
     * had not finished.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save whether the user has changed this settings that would require a reload and refreshing of the quake data
        outState.putBoolean(SAVED_INSTANCE_STATE_RELOAD_NEEDED, reloadNeeded);
        outState.putString(SAVED_INSTANCE_STATE_SUMMARY_TEXT, summaryText);
        outState.putBoolean(SAVED_INSTANCE_STATE_SUMMARY_NOTE, summaryNoteNeeded);
        outState.putInt(SAVED_INSTANCE_STATE_ORIENTATION, lastOrientation);
    }

    /**
     * Search-criteria keys only flag a reload, which onResume then performs. The other handled
     * keys also refresh a cached field, and keys not listed here are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // requery if the user changes any of the quake search settings

        if (key.equals(getString(R.string.settings_min_magnitude_key)) ||
                key.equals(getString(R.string.settings_max_magnitude_key)) ||
                key.equals(getString(R.string.settings_min_depth_key)) ||
                key.equals(getString(R.string.settings_max_depth_key)) ||
                key.equals(getString(R.string.settings_order_by_key)) ||
                key.equals(getString(R.string.settings_start_date_key)) ||
                key.equals(getString(R.string.settings_end_date_key)) ||
                key.equals(getString(R.string.settings_location_selection_by_key)) ||
                key.equals(getString(R.string.settings_max_radius_key)) ||
                key.equals(getString(R.string.settings_latitude_key)) ||
                key.equals(getString(R.string.settings_longitude_key)) ||
                key.equals(getString(R.string.settings_max_latitude_key)) ||
                key.equals(getString(R.string.settings_max_longitude_key)) ||
                key.equals(getString(R.string.settings_fetch_quakes_limit_key))) {

            reloadNeeded = true;
        }
        else {
            if (key.equals(getString(R.string.settings_fetch_quakes_retries_key))) {
                // The new retry limit applies from the next failure onward, without a reload.
                maxRetries = Integer.parseInt(getPreferenceOrEmpty(R.string.settings_fetch_quakes_retries_key));
            }
            else {
                if (key.equals(getString(R.string.settings_more_details_key))) {

                    moreDetails = prefs.getBoolean(getString(R.string.settings_more_details_key),
                            Boolean.parseBoolean(getString(R.string.settings_more_details_default)));

                    reloadNeeded = true;        // need to relaunch the Loader with this updated data
                }
                else {
                    if (key.equals(getString(R.string.settings_use_start_date_only_key))) {

                        useStartDateOnly = prefs.getBoolean(getString(R.string.settings_use_start_date_only_key),
                                Boolean.parseBoolean(getString(R.string.settings_use_start_date_only_default)));

                        reloadNeeded = true;
                    }
                    else {
                        if (key.equals(getString(R.string.settings_location_selection_key))) {

                            locationSelection = prefs.getBoolean(getString(R.string.settings_location_selection_key),
                                    Boolean.parseBoolean(getString(R.string.settings_location_selection_default)));

                            reloadNeeded = true;
                        }
                        else {
                            if (key.equals(getString(R.string.settings_reduce_data_usage_key))) {

                                // Turning reduced data usage off flags a reload; turning it on
                                // does not, so the current results stay on screen.
                                reduceDataUsage = prefs.getBoolean(getString(R.string.settings_reduce_data_usage_key),
                                        false);
                                if (!reduceDataUsage) reloadNeeded = true;

                            }
                            else {
                                if (key.equals("key_specified_address_or_region_changed")) {
                                    // The notice is needed exactly when the flag is false, with a
                                    // missing flag counting as true.
                                    if (!prefs.getBoolean("key_specified_address_or_region_changed", true)) {
                                        summaryNoteNeeded = true;
                                    }
                                    else {
                                        summaryNoteNeeded = false;
                                    }
                                }
                                else {
                                    // An occurred-dates index of 0 to 3 selects a recent period
                                    // and 4 selects fixed dates; the choice is stored as
                                    // key_use_last_periods for buildQueryUrl. Other indexes leave
                                    // that flag unchanged, but a reload is flagged in every case.
                                    if (key.equals(getString(R.string.settings_occurred_dates_key))) {
                                        int dateFixedOrPeriod = prefs.getInt("key_occurred_dates_index", 3);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        switch (dateFixedOrPeriod) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                                editor.putBoolean("key_use_last_periods", true);
                                                break;
                                            case 4:
                                                editor.putBoolean("key_use_last_periods", false);
                                        }
                                        editor.apply();
                                        reloadNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
