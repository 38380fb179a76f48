/*
 * Lets the user choose how the search area is defined: around the device's own position, around a
 * geocoded address, from a geocoded region, or as one of a set of fixed rectangles. It also keeps
 * the stored current position up to date. The activity connects a GoogleApiClient on start, checks
 * location settings on each connection, and on success feeds fused location updates into the
 * default SharedPreferences through saveLocation. Edits made in LocationPreferenceFragment reach
 * the activity's own preference listener, which starts intent services for reverse geocoding,
 * address geocoding or region geocoding. Their ResultReceivers write results or error texts back
 * into the same preferences, and the fragment's listener shows those as summaries. Three boolean
 * flags shared by the listener and the receivers decide whether a preference write starts a new
 * lookup, so text written back by a receiver does not trigger another one.
 */
package com.example.android.qLocator;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.hohomobiapp.android.qLocator.free.rel.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity that lets the user choose the search location and keeps the current location up to date.
 */
public class SettingsLocationSelectionActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
                   GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener,
                   LocationListener {
    /**
     * Only logs the cause and does no reconnecting of its own. onResume calls connect again
     * whenever the client is neither connected nor connecting.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connectioin is suspended, cause: " + i);
    }
    /**
     * A {@link ResultReceiver} which stores the address of the current position
     * together with its coordinates, accuracy and update time.
     */
    private class PositionResultReceiver extends SettingsResultReceiver {
        /**
         * Binds this receiver to the position preference key. A result code of 1, handled by the
         * base class, then stores the service's text there as it is.
         */
        PositionResultReceiver(Handler handler) {
            super(handler, R.string.settings_position_key);
        }

        /**
         * On result code 0, builds a summary from the address in resultData plus the latitude,
         * longitude, accuracy and time that saveLocation stored earlier, and writes it under the
         * position key. Every code is then passed to the base class, which acts only on code 1.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SettingsLocationSelectionActivity.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Store the address string sent from the intent service.
            if (resultCode == 0) {
                // The service sends its text under the "resultData" extra. With code 0 this is the
                // address, which becomes the first line of the summary.
                String newAddressValue = resultData.getString("resultData");

                // These values come from the last saveLocation call, not from the address lookup.
                // If no position has been saved yet they are empty strings, and formatCoordinates
                // then takes its north/east branch with empty numbers.
                String oldLastUpdateTimeValue = sharedPreferences.getString("last_update_time", "");
                String newLastUpdatedTimeValue = getString(R.string.position_last_updated, oldLastUpdateTimeValue);
                String oldLatitudeString = sharedPreferences.getString("current_latitude", "");
                String oldLongitudeString = sharedPreferences.getString("current_longitude", "");
                String newCoordinateValue = formatCoordinates(oldLatitudeString, oldLongitudeString);
                float oldAccuracyValue = sharedPreferences.getFloat("update_accuracy", 0);
                String newAccuracyValue;
                // An accuracy of 0 is also the default when nothing has been stored, so both cases
                // show the not-available text. A stored 12.5 instead gives "12.5" followed by the
                // unit text.
                if (oldAccuracyValue == 0.0) {
                    newAccuracyValue =
                            getString(
                                    R.string.position_accuracy,
                                    getString(R.string.position_accuracy_not_available));
                } else {
                    newAccuracyValue =
                            getString(
                                    R.string.position_accuracy, String.valueOf(oldAccuracyValue) +
                                                getString(R.string.position_accuracy_unit));
                }
                // The summary is the address, a newline, then the coordinate, accuracy and time
                // texts joined with no separator. Any spacing or line breaks between those three
                // must come from the string resources themselves.
                editor.putString(getString(settingKey),
                                 newAddressValue +
                                 "\n" +
                                 newCoordinateValue +
                                 newAccuracyValue +
                                 newLastUpdatedTimeValue);
            }

            // Applied even when nothing was put. The base call comes afterwards and uses its own
            // editor, so a code 1 result is stored by a separate apply.
            editor.apply();
            super.onReceiveResult(resultCode, resultData);
        }
    }
    /**
     * A {@link ResultReceiver} which stores the bounding rectangle found for the entered region.
     */
    private class RegionResultReceiver extends SettingsResultReceiver {
        /**
         * Bound to the region key. A code 1 result is stored there by the base class, which also
         * clears fetchGeoPointsStarted so that write does not start another region lookup.
         */
        RegionResultReceiver(Handler handler) {
            super(handler, R.string.settings_region_key);
        }

        /**
         * Parses a code 0 result of the form maxLatitude,maxLongitude,latitude,longitude into the
         * four rectangle preferences, taking off one comma-separated field at a time. For example
         * "50.1,10.2,40.3,5.4" stores max latitude 50.1, max longitude 10.2, latitude 40.3 and
         * longitude 5.4. If the second or third comma is absent, only the fields read so far are
         * stored and the others keep their previous values.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            SharedPreferences.Editor editor =
                    PreferenceManager
                            .getDefaultSharedPreferences(SettingsLocationSelectionActivity.this).edit();

            // The geo point string or an error message sent from the intent service.
            String geoPointString;

            if (resultCode == 0) {
                geoPointString = resultData.getString("resultData");
                // The text left after each cut starts just past the previous comma, so each
                // indexOf finds the next separator.
                int firstComma = geoPointString.indexOf(',');
                if (firstComma != -1) {
                    String maxLatitudeString =
                            geoPointString.substring(0, firstComma);
                    editor.putString(getString(R.string.settings_max_latitude_key), maxLatitudeString);
                    geoPointString = geoPointString.substring(firstComma + 1);
                    int secondComma = geoPointString.indexOf(',');
                    if (secondComma != -1) {
                        String maxLongitudeString =
                                geoPointString.substring(0, secondComma);
                        editor.putString(getString(R.string.settings_max_longitude_key), maxLongitudeString);
                        geoPointString = geoPointString.substring(secondComma + 1);
                        int thirdComma = geoPointString.indexOf(',');
                        if (thirdComma != -1) {
                            String latitudeString =
                                    geoPointString.substring(0, thirdComma);
                            // Everything after the third comma becomes the longitude, including
                            // any further commas.
                            String longitudeString =
                                    geoPointString.substring(thirdComma + 1);
                            editor.putString(getString(R.string.settings_latitude_key), latitudeString);
                            editor.putString(getString(R.string.settings_longitude_key), longitudeString);
                        }
                    }
                } else {
                    // With no comma at all, the text is shown in the region preference itself, and
                    // every rectangle field gets its not-found message.
                    editor.putString(
                                getString(R.string.settings_region_key),
                                getString(
                                    R.string.no_separator_in_geo_point,
                                    geoPointString));
                    // Cleared before apply, so when the activity's listener sees the region key
                    // change it only re-arms the flag instead of geocoding this message text.
                    fetchGeoPointsStarted = false;
                    editor.putString(getString(R.string.settings_latitude_key), getString(R.string.no_min_latitude_found_for_specified_address));
                    editor.putString(getString(R.string.settings_longitude_key), getString(R.string.no_min_longitude_found_for_specified_address));
                    editor.putString(getString(R.string.settings_max_latitude_key), getString(R.string.no_max_latitude_found_for_specified_address));
                    editor.putString(getString(R.string.settings_max_longitude_key), getString(R.string.no_max_longitude_found_for_specified_address));
                }
            } else {
                // Any code other than 0, including code 1, writes the four not-found messages. For
                // code 1 the base class then stores the service's text under the region key. The
                // fragment's listener re-enables fields on seeing these exact messages, so the
                // user can type values by hand.
                editor.putString(getString(R.string.settings_latitude_key), getString(R.string.no_min_latitude_found_for_specified_address));
                editor.putString(getString(R.string.settings_longitude_key), getString(R.string.no_min_longitude_found_for_specified_address));
                editor.putString(getString(R.string.settings_max_latitude_key), getString(R.string.no_max_latitude_found_for_specified_address));
                editor.putString(getString(R.string.settings_max_longitude_key), getString(R.string.no_max_longitude_found_for_specified_address));
            }
            // A single apply commits all the keys put above together, and then the preference
            // listeners run.
            editor.apply();
            super.onReceiveResult(resultCode, resultData);
        }
    }
    /**
     * A {@link ResultReceiver} which stores the coordinates found for the entered address.
     */
    private class AddressResultReceiver extends SettingsResultReceiver {
        /**
         * Bound to the address key. The base class stores code 1 text there and clears
         * fetchGeoPointStarted first, so the write is not geocoded again.
         */
        AddressResultReceiver(Handler handler) {
            super(handler, R.string.settings_address_key);
        }

        /**
         * Splits a code 0 result of the form "latitude,longitude" at the first comma. For example
         * "48.85,2.35" stores 48.85 as latitude and 2.35 as longitude. Any other code stores the
         * not-found messages, and the fragment reacts to them by re-enabling both coordinate
         * fields.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            SharedPreferences.Editor editor =
                    PreferenceManager
                            .getDefaultSharedPreferences(
                                    SettingsLocationSelectionActivity.this).edit();
            // The geo point string or an error message sent from the intent service.
            String geoPointString;
            if (resultCode == 0) {
                geoPointString = resultData.getString("resultData");
                int comma = geoPointString.indexOf(',');
                if (comma != -1) {
                    String latitudeString =
                            geoPointString.substring(0, comma);
                    String longitudeString =
                            geoPointString.substring(comma + 1);
                    editor.putString(getString(R.string.settings_latitude_key), latitudeString);
                    editor.putString(getString(R.string.settings_longitude_key), longitudeString);
                } else {
                    // No comma means the text is not a coordinate pair, so it is shown in the
                    // address preference. The flag is cleared first so the activity's listener
                    // does not treat this text as a newly entered address.
                    editor.putString(
                                getString(R.string.settings_address_key),
                                getString(
                                    R.string.no_separator_in_geo_point,
                                    geoPointString));
                    fetchGeoPointStarted = false;
                    // These messages match the ones the fragment's listener checks, which reopens
                    // the latitude and longitude fields for manual entry.
                    editor.putString(getString(R.string.settings_latitude_key), getString(R.string.no_latitude_found_for_specified_address));
                    editor.putString(getString(R.string.settings_longitude_key), getString(R.string.no_longitude_found_for_specified_address));
                }
            } else {
                editor.putString(getString(R.string.settings_latitude_key), getString(R.string.no_latitude_found_for_specified_address));
                editor.putString(getString(R.string.settings_longitude_key), getString(R.string.no_longitude_found_for_specified_address));
            }
            editor.apply();
            super.onReceiveResult(resultCode, resultData);
        }
    }
    /**
     * A {@link ResultReceiver} which stores a successful result in the preference of the given key.
     */
    private class SettingsResultReceiver extends ResultReceiver {
        /* package */ int settingKey;
        /* package */ SettingsResultReceiver(Handler handler, int key) {
            // The handler decides which thread onReceiveResult runs on. The activity passes
            // handlers created in onCreate, so results arrive on the main thread, the same thread
            // that reads and writes the fetch flags.
            super(handler);
            // A string resource id that is turned into the actual key with getString at each
            // store. It is also compared with the address and region key ids to choose which fetch
            // flag to clear.
            settingKey = key;
        }

        /**
         * Acts only on result code 1 and stores the service's text under settingKey. The
         * subclasses handle code 0 themselves and call this method afterwards.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            SharedPreferences.Editor editor =
                    PreferenceManager
                            .getDefaultSharedPreferences(SettingsLocationSelectionActivity.this).edit();
            // Store the result string sent from the intent service.
            String addressOutput;
            if (resultCode == 1) {
                addressOutput = resultData.getString("resultData");
                editor.putString(getString(settingKey), addressOutput);
                // Clearing the flag before apply makes the activity's listener skip the lookup
                // this write would otherwise start; the listener re-arms the flag for the next
                // edit instead.
                if (settingKey == R.string.settings_address_key) {
                    fetchGeoPointStarted = false;
                }
                if (settingKey == R.string.settings_region_key) {
                    fetchGeoPointsStarted = false;
                }
            }
            // Listeners registered on the default preferences are notified of the new value after
            // this apply.
            editor.apply();
        }
    }
    private static final String TAG = SettingsLocationSelectionActivity.class.getSimpleName();
    /**
     * Language code of the default locale, read in onCreate. formatCoordinates compares it with
     * "zh" to choose localized hemisphere prefixes, so it must be set before any coordinates are
     * formatted.
     */
    private String language;
    /**
     * Becomes true once location settings allow updates. requestLocationUpdates does nothing while
     * it is false, and onPause removes updates only while it is true.
     */
    private boolean requestingLocationUpdates;
    /**
     * When true, the next saveLocation starts an address lookup for the saved position and clears
     * the flag. It is set on a fresh start, and again when own-location mode is chosen while no
     * position is known.
     */
    private boolean fetchAddressStarted;
    /**
     * When true, the next change of the address preference starts a geocoding lookup. When false,
     * that change only sets the flag back to true. The receivers clear it just before writing
     * their own text into the address key.
     */
    private boolean fetchGeoPointStarted;
    /**
     * Same rule as fetchGeoPointStarted, applied to the region preference and the region lookup.
     */
    private boolean fetchGeoPointsStarted;
    /**
     * Latest position, from onLocationChanged, fetchLastLocation or the saved instance state. It
     * may be null until one of these provides one.
     */
    private Location currentLocation;
    private GoogleApiClient googleApiClient;
    /**
     * Rebuilt from preferences by configureLocationRequest each time checkLocationSettings runs,
     * and passed to the fused provider by requestLocationUpdates.
     */
    private LocationRequest locationRequest;
    private LocationSettingsStates locationSettingsStates;
    /**
     * Holds a PositionResultReceiver, passed to the address service by startFetchAddress and
     * startFetchAddressForLocation.
     */
    private PositionResultReceiver addressResultReceiver;
    /**
     * Holds an AddressResultReceiver for address geocoding results.
     */
    private AddressResultReceiver geoPointResultReceiver;
    /**
     * Holds a RegionResultReceiver for region geocoding results.
     */
    private RegionResultReceiver geoPointsResultReceiver;
    /**
     * Guards onConnectionFailed so that only one resolution activity or error dialog is shown at a
     * time. It is cleared by onActivityResult for request code 1001, or when the error dialog is
     * dismissed.
     */
    private boolean resolvingError = false;
    /**
     * Handles the result of each settings check started by onConnected, or by a change to one of
     * the update-related preferences.
     */
    private ResultCallback<LocationSettingsResult> locationSettingsCallback =
            new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    final Status status = locationSettingsResult.getStatus();

                    // Stored before branching, so the reported states are kept whatever the status
                    // code is.
                    SettingsLocationSelectionActivity.this.locationSettingsStates = locationSettingsResult.getLocationSettingsStates();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // The flag must be set before the call, because requestLocationUpdates
                            // returns at once while it is false.
                            SettingsLocationSelectionActivity.this.requestingLocationUpdates = true;
                            requestLocationUpdates();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Updates stay off until the user accepts the settings dialog.
                            // onActivityResult then sees request code 1002 with RESULT_OK and
                            // turns them on.
                            SettingsLocationSelectionActivity.this.requestingLocationUpdates = false;
                            try {
                                // Show the dialog by calling startResolutionForResult(), and check the result
                                // in onActivityResult().
                                status.startResolutionForResult(
                                        SettingsLocationSelectionActivity.this, 1002);
                            } catch (IntentSender.SendIntentException e) {
                                // If the dialog cannot be launched, updates stay off until the
                                // next settings check.
                                Log.e(TAG, "SendIntentException", e);
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings change is not available to be made.
                            SettingsLocationSelectionActivity.this.requestingLocationUpdates = false;
                            break;
                    }
                }
            };

    /**
     * Builds a new LocationRequest from the stored interval, displacement and accuracy
     * preferences. Interval and displacement are stored as strings and parsed, so a stored value
     * that is not a number throws NumberFormatException. Missing values fall back to "30" and
     * "100.0".
     */
    private void configureLocationRequest() {
        locationRequest = new LocationRequest();
        SharedPreferences sharedPreferences =
                PreferenceManager
                        .getDefaultSharedPreferences(SettingsLocationSelectionActivity.this);
        int updateInterval =
                Integer.parseInt(
                        sharedPreferences.getString(
                                getString(R.string.settings_location_update_interval_key), "30"));
        float minDisplacement =
                Float.parseFloat(
                        sharedPreferences.getString(
                                getString(R.string.settings_min_displacement_between_update_key), "100.0"));
        // Read as an int under its own key, with a default of 1, which selects balanced power
        // accuracy below.
        int locationAccuracyMode =
                sharedPreferences.getInt("key_location_accuracy_index", 1);
        // 10_000 * 6 is 60,000 ms, so the stored interval counts minutes. The default 30 gives
        // 1,800,000 ms between requested updates, and updates are accepted at most once every
        // 60,000 ms. The product is computed in int, so an interval above 35,791 would exceed the
        // int range.
        locationRequest.setInterval(10_000 * 6 * updateInterval)
                       .setFastestInterval(10_000 * 6);
        // Indices 0 to 3 go from highest to lowest power use. Any other index sets no priority, so
        // the request keeps its default.
        switch (locationAccuracyMode) {
            case 0: {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            }
            case 1: {
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
            }
            case 2: {
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                break;
            }
            case 3: {
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                break;
            }
        }
        // Updates are delivered only after the device has moved at least this many metres; the
        // default is 100.
        locationRequest.setSmallestDisplacement(minDisplacement);
    }
    /**
     * Turns decimal latitude and longitude strings into hemisphere form. It picks N or S and E or
     * W from whether each string contains a minus sign, and drops that sign with substring(1)
     * after trim, so the minus must be the first non-blank character. For example "-33.86" and
     * "151.21" take the south/east branch and pass "33.86", "S", "151.21", "E" to the format
     * resource. For "zh" the hemisphere becomes a localized prefix on the number and the suffix
     * arguments are blanks.
     */
    private String formatCoordinates(String latitude, String longitude) {
        String coordinateValue;
        if (longitude.contains("-") && latitude.contains("-")) {
            coordinateValue =
                    language.equals("zh") ?
                    this.getString(R.string.current_location_long_lat,
                                   this.getString(R.string.lat_s) +
                                   latitude.trim().substring(1),
                                   " ",
                                   this.getString(R.string.long_w) +
                                   longitude.trim().substring(1),
                                   " ") :
                    this.getString(R.string.current_location_long_lat,
                                   latitude.trim().substring(1),
                                   "S",
                                   longitude.trim().substring(1),
                                   "W");
        } else if (longitude.contains("-") && !latitude.contains("-")) {
            coordinateValue =
                    language.equals("zh") ?
                    this.getString(R.string.current_location_long_lat,
                                   this.getString(R.string.lat_n) +
                                   latitude.trim(),
                                   " ",
                                   this.getString(R.string.long_w) +
                                   longitude.trim().substring(1),
                                   " ") :
                    this.getString(R.string.current_location_long_lat,
                                   latitude.trim(),
                                   "N",
                                   longitude.trim().substring(1),
                                   "W");
        } else if (!longitude.contains("-") && !latitude.contains("-")) {
            coordinateValue =
                    language.equals("zh") ?
                    this.getString(R.string.current_location_long_lat,
                                   this.getString(R.string.lat_n) +
                                   latitude.trim(),
                                   " ",
                                   this.getString(R.string.long_e) +
                                   longitude.trim(),
                                   " ") :
                    this.getString(R.string.current_location_long_lat,
                                   latitude.trim(),
                                   "N",
                                   longitude.trim(),
                                   "E");
        } else if (!longitude.contains("-") && latitude.contains("-")) {
            coordinateValue =
                    language.equals("zh") ?
                    this.getString(R.string.current_location_long_lat,
                                   this.getString(R.string.lat_s) +
                                   latitude.trim().substring(1),
                                   " ",
                                   this.getString(R.string.long_e) +
                                   longitude.trim(),
                                   " ") :
                    this.getString(R.string.current_location_long_lat,
                                   latitude.trim().substring(1),
                                   "S",
                                   longitude.trim(),
                                   "E");
        } else {
            coordinateValue = null;
        }
        return coordinateValue;
    }

    /**
     * Sends the entered address, with the receiver that will store its coordinates, to the
     * geocoding service. The reply is handled by AddressResultReceiver.
     */
    private void startFetchGeoPoint(String enteredAddressString) {
        Intent intent = new Intent(this, FetchGeoPointIntentService.class);
        intent.putExtra("resultReceiver", geoPointResultReceiver);
        intent.putExtra("addressData", enteredAddressString);
        startService(intent);
    }
    /**
     * Reverse-geocodes a latitude/longitude pair read from preferences, for when no Location
     * object is held. The pair goes under a different extra name from the one
     * startFetchAddressForLocation uses, and the reply goes to PositionResultReceiver.
     */
    private void startFetchAddress(double[] currentLatitudeLongitudeData) {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("resultReceiver", addressResultReceiver);
        intent.putExtra("LatitudeLongitudeData",
                        currentLatitudeLongitudeData);
        startService(intent);
    }

    /**
     * Sends the entered region text to the region service. On success its reply has four
     * comma-separated values, which RegionResultReceiver parses.
     */
    private void startFetchGeoPoints(String enteredRegionString) {
        Intent intent = new Intent(this, FetchGeoPointsIntentService.class);
        intent.putExtra("resultReceiver", geoPointsResultReceiver);
        intent.putExtra("addressData", enteredRegionString);
        startService(intent);
    }
    /**
     * Shows the Play services error dialog inside a DialogFragment so it is kept across
     * configuration changes. onConnectionFailed sets resolvingError alongside this call, and the
     * fragment clears it on dismiss.
     */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /**
     * Fragment to display Google Play Services error dialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * Builds the dialog for the error code passed in the arguments. Request code 1001 is what
         * onActivityResult checks when the user acts on the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt("dialog_error");
            return
                    GoogleApiAvailability.getInstance()
                            .getErrorDialog(
                                    getActivity(), errorCode, 1001);
        }

        /**
         * Clears the activity's resolvingError so a later connection failure can show a dialog
         * again. The cast requires the host activity to be SettingsLocationSelectionActivity.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((SettingsLocationSelectionActivity) getActivity()).resetResolvingError();
        }
    }

    /**
     * Called from ErrorDialogFragment when its dialog is dismissed.
     */
    public void resetResolvingError() {
        resolvingError = false;
    }

    /**
     * Each new position is saved to preferences first, which may also start a pending address
     * lookup. It is then shown briefly as a hemisphere coordinate toast.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        saveLocation();
        Toast.makeText(this, formatCoordinates(String.valueOf(currentLocation.getLatitude()),
                                               String.valueOf(currentLocation.getLongitude())), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reverse-geocodes the held Location object, so currentLocation must not be null here. The
     * reply goes to PositionResultReceiver.
     */
    private void startFetchAddressForLocation() {
        Intent intent = new Intent(this, FetchAddressIntentService.class);
        intent.putExtra("resultReceiver", addressResultReceiver);
        intent.putExtra("locationData", currentLocation);
        startService(intent);
    }

    /**
     * Stores the position's latitude and longitude as strings, its time formatted for display, and
     * its accuracy in metres. PositionResultReceiver, fillCurrentLocation and the activity's
     * listener read these values later.
     */
    private void saveLocation() {
        String lastUpdateTimeString;
        // Location objects below API 17 have no elapsed-realtime stamp, so on those devices the
        // position's own wall-clock time is formatted instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long currentTimeMillis = System.currentTimeMillis();
            // This converts the fix's elapsed-realtime stamp to wall-clock time as now minus the
            // fix's age. For example, with now at 1,000,000 ms, the elapsed clock at 5,000 s and
            // the fix taken at 4,998 s elapsed, the age is 2,000,000,000 ns / 1,000,000 = 2,000
            // ms. The stored time is then 998,000 ms.
            long fixTime = currentTimeMillis - (SystemClock.elapsedRealtimeNanos() - currentLocation.getElapsedRealtimeNanos()) / 1_000_000;
            lastUpdateTimeString = DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                                  DateFormat.SHORT).format(
                    new Date(fixTime));
        } else {
            long time = currentLocation.getTime();
            lastUpdateTimeString = DateFormat.getDateTimeInstance(DateFormat.LONG,
                                                                  DateFormat.SHORT).format(new Date(time));
        }
        float locationUpdateAccuracy = currentLocation.getAccuracy();
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this)
                                 .edit();
        // Coordinates are written as String.valueOf text, because formatCoordinates,
        // fillCurrentLocation and the activity's listener all read them back as strings.
        editor.putString("current_latitude",
                         String.valueOf(currentLocation.getLatitude()));
        editor.putString("current_longitude",
                         String.valueOf(currentLocation.getLongitude()));
        editor.putString("last_update_time", lastUpdateTimeString);
        editor.putFloat("update_accuracy", locationUpdateAccuracy);
        editor.apply();
        // Fetch the address for this location if a fetch is still pending.
        if (fetchAddressStarted) {
            startFetchAddressForLocation();
            // Cleared after starting, so only the first saved position after a request starts a
            // lookup.
            fetchAddressStarted = false;
        }
    }
    /**
     * Preference screen for the location options. It enables and relabels fields to match the
     * chosen search mode, fills fixed rectangles, checks edits before they are stored, and mirrors
     * stored values into summaries. It relies on setupPreference, editor and refuseNonNumber from
     * its parent fragment.
     */
    public static class LocationPreferenceFragment extends SettingsActivity.EarthquakePreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String TAG = LocationPreferenceFragment.class.getSimpleName();
        /**
         * References looked up in initPreferences. Every method below assumes they are already
         * set.
         */
        private ListPreference locationSelectionPref;
        private EditTextPreference positionPref;
        private EditTextPreference addressPref;
        private EditTextPreference regionPref;
        private Preference maxRadiusPref;
        private EditTextPreference latitudePref;
        private EditTextPreference longitudePref;
        private EditTextPreference maxLatitudePref;
        private EditTextPreference maxLongitudePref;

        /**
         * Narrows the displayed screen to the location-selection screen, looks up and sets up each
         * preference, applies the current mode, and then registers this fragment for preference
         * changes. Registration comes after updateFieldsForSelection, so this fragment's listener
         * is not yet active while that first pass writes values.
         */
        @Override
        protected void initPreferences() {
            // Use the location selection screen as the root
            setPreferenceScreen(
                (PreferenceScreen) findPreference(
                    this.getString(R.string.settings_preferenceScreen_location_selection_key)));
            locationSelectionPref =
                    (ListPreference) findPreference(
                            this.getString(R.string.settings_location_selection_by_key));
            setupPreference(locationSelectionPref);
            positionPref =
                    (EditTextPreference) findPreference(
                            this.getString(R.string.settings_position_key));
            setupPreference(positionPref);
            addressPref =
                    (EditTextPreference) findPreference(
                            this.getString(R.string.settings_address_key));
            setupPreference(addressPref);
            regionPref =
                    (EditTextPreference) findPreference(
                            this.getString(R.string.settings_region_key));
            setupPreference(regionPref);
            maxRadiusPref =
                    findPreference(this.getString(R.string.settings_max_radius_key));
            setupPreference(maxRadiusPref);
            latitudePref =
                    (EditTextPreference) findPreference(
                            this.getString(R.string.settings_latitude_key));
            setupPreference(latitudePref);
            longitudePref =
                    (EditTextPreference) findPreference(
                            this.getString(R.string.settings_longitude_key));
            setupPreference(longitudePref);
            maxLatitudePref =
                    (EditTextPreference) findPreference(
                            this.getString(R.string.settings_max_latitude_key));
            setupPreference(maxLatitudePref);
            maxLongitudePref =
                    (EditTextPreference) findPreference(
                            this.getString(R.string.settings_max_longitude_key));
            setupPreference(maxLongitudePref);

            // Applies enablement and titles for the saved selection. It also stores the selection
            // index, and may overwrite the coordinate fields in mode 0 and in modes 3 to 18.
            updateFieldsForSelection(locationSelectionPref.getValue());
            PreferenceManager.getDefaultSharedPreferences(this.getActivity())
                             .registerOnSharedPreferenceChangeListener(this);
        }
        /**
         * Copies the last saved position from preferences into the latitude and longitude fields.
         * setText also persists them under those keys. If either value is missing, only a toast is
         * shown and both fields keep their values.
         */
        private void fillCurrentLocation() {
            String currentLatitude =
                    latitudePref.getSharedPreferences().getString("current_latitude",
                                                                  "");
            String currentLongitude =
                    latitudePref.getSharedPreferences().getString("current_longitude",
                                                                  "");
            if (!(currentLatitude.isEmpty() || currentLongitude.isEmpty())) {
                longitudePref.setText(currentLongitude);
                longitudePref.setSummary(currentLongitude);
                latitudePref.setText(currentLatitude);
                latitudePref.setSummary(currentLatitude);
            } else {
                Toast.makeText(latitudePref.getContext(),
                               R.string.current_location_not_set,
                               Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Maps the chosen list value to its index and stores that index. It then disables the
         * position and coordinate fields and enables only what the mode needs. findIndexOfValue
         * gives -1 for a value not in the list, which reaches the outer default and is only
         * logged.
         */
        private void updateFieldsForSelection(String locationSelection) {
            int position = locationSelectionPref.findIndexOfValue(locationSelection);
            editor.putInt("key_location_selection_by_index",
                          position);
            editor.apply();
            // Coordinate fields start disabled in every mode. They are filled from the saved
            // position, by geocoding or from the fixed tables, and are reopened only when
            // onSharedPreferenceChanged sees a not-found message.
            positionPref.setEnabled(false);
            maxLatitudePref.setEnabled(false);
            maxLongitudePref.setEnabled(false);
            latitudePref.setEnabled(false);
            longitudePref.setEnabled(false);
            switch (position) {
                case 0: //Use a bounding circle with a maximum radius around your current location
                case 1: //Use a bounding circle centered on a specified address with a maximum radius
                    maxRadiusPref.setEnabled(true);
                    regionPref.setEnabled(false);
                    // Own-location mode fills the coordinates at once from the saved position.
                    // Address mode instead waits for the user's address, whose geocoded result
                    // later fills the same fields.
                    if (position == 0) {
                        addressPref.setEnabled(false);
                        maxRadiusPref.setTitle(
                                R.string.own_max_radius);
                        latitudePref.setTitle(
                                R.string.own_latitude);
                        longitudePref.setTitle(
                                R.string.own_longitude);
                        fillCurrentLocation();
                    } else {
                        addressPref.setEnabled(true);
                        Toast.makeText(this.getActivity(),
                                       getString(R.string.prompt_user_to_tap_on_specified_address),
                                       Toast.LENGTH_SHORT).show();
                        maxRadiusPref.setTitle(
                                R.string.specified_max_radius);
                        latitudePref.setTitle(
                                R.string.specified_latitude);
                        longitudePref.setTitle(
                                R.string.specified_longitude);
                    }
                    break;
                case 2: //Use a specified region as the search rectangle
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
                    // Modes 2 to 18 describe a rectangle, so the radius and address are disabled
                    // and the latitude and longitude fields are relabelled as the minimum corner.
                    maxRadiusPref.setEnabled(false);
                    addressPref.setEnabled(false);
                    latitudePref.setTitle(
                            R.string.specified_min_latitude);
                    longitudePref.setTitle(
                            R.string.specified_min_longitude);
                    if (position == 2) {
                        regionPref.setEnabled(true);
                        Toast.makeText(this.getActivity(),
                                       getString(R.string.prompt_user_to_tap_on_specified_region),
                                       Toast.LENGTH_SHORT).show();
                    } else {
                        // Each fixed mode writes the minimum and maximum corners with setText,
                        // which persists them, and sets the summaries directly so they show at
                        // once.
                        regionPref.setEnabled(false);
                        // Predefined search regions: fill in the bounding rectangle
                        switch (position) {
                            case 3:
                                longitudePref.setText("-169.101563");
                                longitudePref.setSummary("-169.101563");
                                latitudePref.setText("6.217012");
                                latitudePref.setSummary("6.217012");
                                maxLongitudePref.setText("-52.031250");
                                maxLongitudePref.setSummary("-52.031250");
                                maxLatitudePref.setText("71.538800");
                                maxLatitudePref.setSummary("71.538800");
                                break;
                            case 4:
                                longitudePref.setText("-83.144531");
                                longitudePref.setSummary("-83.144531");
                                latitudePref.setText("-56.225031");
                                latitudePref.setSummary("-56.225031");
                                maxLongitudePref.setText("-33.398438");
                                maxLongitudePref.setSummary("-33.398438");
                                maxLatitudePref.setText("12.458033");
                                maxLatitudePref.setSummary("12.458033");
                                break;
                            case 5:
                                longitudePref.setText("-26.367188");
                                longitudePref.setSummary("-26.367188");
                                latitudePref.setText("34.542800");
                                latitudePref.setSummary("34.542800");
                                maxLongitudePref.setText("40.429688");
                                maxLongitudePref.setSummary("40.429688");
                                maxLatitudePref.setText("71.341256");
                                maxLatitudePref.setSummary("71.341256");
                                break;
                            case 6:
                                longitudePref.setText("-20.039063");
                                longitudePref.setSummary("-20.039063");
                                latitudePref.setText("-35.357696");
                                latitudePref.setSummary("-35.357696");
                                maxLongitudePref.setText("52.031250");
                                maxLongitudePref.setSummary("52.031250");
                                maxLatitudePref.setText("37.350509");
                                maxLatitudePref.setSummary("37.350509");
                                break;
                            case 7:
                                longitudePref.setText("27.542725");
                                longitudePref.setSummary("27.542725");
                                latitudePref.setText("41.185353");
                                latitudePref.setSummary("41.185353");
                                maxLongitudePref.setText("180");
                                maxLongitudePref.setSummary("180");
                                maxLatitudePref.setText("82.167391");
                                maxLatitudePref.setSummary("82.167391");
                                break;
                            case 8:
                                longitudePref.setText("-179.999999");
                                longitudePref.setSummary("-179.999999");
                                latitudePref.setText("63.771563");
                                latitudePref.setSummary("63.771563");
                                maxLongitudePref.setText("-168.977880");
                                maxLongitudePref.setSummary("-168.977880");
                                maxLatitudePref.setText("72.258963");
                                maxLatitudePref.setSummary("72.258963");
                                break;
                            case 9:
                                longitudePref.setText("73.499414");
                                longitudePref.setSummary("73.499414");
                                latitudePref.setText("17.999600");
                                latitudePref.setSummary("17.999600");
                                maxLongitudePref.setText("134.772810");
                                maxLongitudePref.setSummary("134.772810");
                                maxLatitudePref.setText("53.560974");
                                maxLatitudePref.setSummary("53.560974");
                                break;
                            case 10:
                                longitudePref.setText("92.171808");
                                longitudePref.setSummary("92.171808");
                                latitudePref.setText("-11.108300");
                                latitudePref.setSummary("-11.108300");
                                maxLongitudePref.setText("162.597656");
                                maxLongitudePref.setSummary("162.597656");
                                maxLatitudePref.setText("28.547835");
                                maxLatitudePref.setSummary("28.547835");
                                break;
                            case 11:
                                longitudePref.setText("60.517000");
                                longitudePref.setSummary("60.517000");
                                latitudePref.setText("4.165637");
                                latitudePref.setSummary("4.165637");
                                maxLongitudePref.setText("92.171808");
                                maxLongitudePref.setSummary("92.171808");
                                maxLatitudePref.setText("38.490877");
                                maxLatitudePref.setSummary("38.490877");
                                break;
                            case 12:
                                longitudePref.setText("46.493672");
                                longitudePref.setSummary("46.493672");
                                latitudePref.setText("35.128760");
                                latitudePref.setSummary("35.128760");
                                maxLongitudePref.setText("87.315415");
                                maxLongitudePref.setSummary("87.315415");
                                maxLatitudePref.setText("55.441984");
                                maxLatitudePref.setSummary("55.441984");
                                break;
                            case 13:
                                longitudePref.setText("24.696775");
                                longitudePref.setSummary("24.696775");
                                latitudePref.setText("11.797500");
                                latitudePref.setSummary("11.797500");
                                maxLongitudePref.setText("63.333337");
                                maxLongitudePref.setSummary("63.333337");
                                maxLatitudePref.setText("42.366700");
                                maxLatitudePref.setSummary("42.366700");
                                break;
                            case 14:
                                longitudePref.setText("112.324219");
                                longitudePref.setSummary("112.324219");
                                latitudePref.setText("-44.001706");
                                latitudePref.setSummary("-44.001706");
                                maxLongitudePref.setText("154.335938");
                                maxLongitudePref.setSummary("154.335938");
                                maxLatitudePref.setText("-10.110838");
                                maxLatitudePref.setSummary("-10.110838");
                                break;
                            case 15:
                                longitudePref.setText("165.743764");
                                longitudePref.setSummary("165.743764");
                                latitudePref.setText("-52.817703");
                                latitudePref.setSummary("-52.817703");
                                maxLongitudePref.setText("179.033203");
                                maxLongitudePref.setSummary("179.033203");
                                maxLatitudePref.setText("-33.305282");
                                maxLatitudePref.setSummary("-33.305282");
                                break;
                            case 16:
                                longitudePref.setText("123.925781");
                                longitudePref.setSummary("123.925781");
                                latitudePref.setText("29.829922");
                                latitudePref.setSummary("29.829922");
                                maxLongitudePref.setText("154.003145");
                                maxLongitudePref.setSummary("154.003145");
                                maxLatitudePref.setText("45.641263");
                                maxLatitudePref.setSummary("45.641263");
                                break;
                            case 17:
                                longitudePref.setText("-74.179688");
                                longitudePref.setSummary("-74.179688");
                                latitudePref.setText("58.944341");
                                latitudePref.setSummary("58.944341");
                                maxLongitudePref.setText("-9.580078");
                                maxLongitudePref.setSummary("-9.580078");
                                maxLatitudePref.setText("83.781343");
                                maxLatitudePref.setSummary("83.781343");
                                break;
                            case 18:
                                longitudePref.setText("-180");
                                longitudePref.setSummary("-180");
                                latitudePref.setText("-90");
                                latitudePref.setSummary("-90");
                                maxLongitudePref.setText("180");
                                maxLongitudePref.setSummary("180");
                                maxLatitudePref.setText("-60.108700");
                                maxLatitudePref.setSummary("-60.108700");
                                break;
                            default:
                                Log.e(TAG, "Programming error!!");
                                break;
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "Programming error!!");
            }
        }

        /**
         * Returns false to reject a user's edit, which leaves the stored value and summary
         * unchanged, and true to accept it. A list choice updates the fields right away. Address
         * and region edits are refused with a prompt when they equal the stored text. Radius and
         * coordinate edits must be non-empty, pass refuseNonNumber, and lie in range.
         */
        @Override
        public boolean onPreferenceChange(Preference preference,
                                          Object newValue) {
            boolean result = false;
            String strValue = newValue.toString();
            if (preference instanceof ListPreference &&
                preference.getKey().equals(getString(R.string.settings_location_selection_by_key))) {
                // This runs before the value is stored, so the index is taken from the incoming
                // value, not the saved one.
                updateFieldsForSelection(strValue);
            } else if (preference instanceof EditTextPreference &&
                       preference.getKey().equals(getString(R.string.settings_address_key))) {
                String oldStringAddressValue =
                        PreferenceManager
                                .getDefaultSharedPreferences(getActivity())
                                .getString(
                                        getString(R.string.settings_address_key),
                                        getString(R.string.settings_address_default));
                if (oldStringAddressValue.equals(strValue)) {
                    Toast.makeText(getActivity(),
                                   getString(R.string.prompt_user_to_enter_a_new_specified_address),
                                   Toast.LENGTH_LONG).show();
                    return result;
                }
            } else if (preference instanceof EditTextPreference &&
                       preference.getKey().equals(getString(R.string.settings_region_key))) {
                String oldStringRegionValue =
                        PreferenceManager
                                .getDefaultSharedPreferences(getActivity())
                                .getString(
                                        getString(R.string.settings_region_key),
                                        getString(R.string.settings_region_default));
                if (oldStringRegionValue.equals(strValue)) {
                    Toast.makeText(getActivity(),
                                   getString(R.string.prompt_user_to_enter_a_new_specified_region),
                                   Toast.LENGTH_LONG).show();
                    return result;
                }
            } else if (preference instanceof EditTextPreference &&
                       preference.getKey().equals(getString(R.string.settings_max_radius_key))) {
                // An empty string is refused before any parse, so Float.parseFloat below never
                // sees it.
                if (strValue.equals("")) {
                    Toast.makeText(preference.getContext(),
                                   getString(R.string.null_string_error_msg), Toast.LENGTH_SHORT).show();
                    return result;
                }
                if (refuseNonNumber(preference, strValue, true)) {
                    return result;
                }
                // The radius must be greater than 0 and at most 20,001.6. For example "0" is
                // refused by the second check and "20001.7" by the first.
                if (Float.parseFloat(strValue) > 20_001.6f) {
                    Toast.makeText(preference.getContext(),
                                   R.string.max_radius_exceeded_msg, Toast.LENGTH_SHORT).show();
                    return result;
                }
                if (Float.parseFloat(strValue) <= 0.0f) {
                    Toast.makeText(preference.getContext(),
                                   R.string.max_radius_error_msg, Toast.LENGTH_SHORT).show();
                    return result;
                }
            } else if (preference instanceof EditTextPreference &&
                       (preference.getKey().equals(getString(R.string.settings_latitude_key)) ||
                        preference.getKey().equals(getString(R.string.settings_max_latitude_key)))) {
                if (strValue.equals("")) {
                    Toast.makeText(preference.getContext(),
                                   getString(R.string.null_string_error_msg), Toast.LENGTH_SHORT).show();
                    return result;
                }
                if (refuseNonNumber(preference, strValue, true)) {
                    return result;
                }
                // Latitude fields accept -90 to 90 inclusive. For example "90.5" gets the exceeded
                // message and "-91" gets the error message.
                if (Float.parseFloat(strValue) > 90.0f) {
                    Toast.makeText(preference.getContext(),
                                   R.string.max_latitude_exceeded_msg, Toast.LENGTH_SHORT).show();
                    return result;
                }
                if (Float.parseFloat(strValue) < -90.0f) {
                    Toast.makeText(preference.getContext(),
                                   R.string.min_latitude_error_msg, Toast.LENGTH_SHORT).show();
                    return result;
                }
                // An accepted value locks its field again. So a field that a not-found message
                // reopened closes once a valid number has been entered.
                if (preference.getKey().equals(getString(R.string.settings_latitude_key)) &&
                    latitudePref.isEnabled()) {
                    latitudePref.setEnabled(false);
                } else if (preference.getKey().equals(getString(R.string.settings_max_latitude_key)) &&
                           maxLatitudePref.isEnabled()) {
                    maxLatitudePref.setEnabled(false);
                }
            } else if (preference instanceof EditTextPreference &&
                       (preference.getKey().equals(getString(R.string.settings_longitude_key)) ||
                        preference.getKey().equals(getString(R.string.settings_max_longitude_key)))) {
                if (strValue.equals("")) {
                    Toast.makeText(preference.getContext(),
                                   getString(R.string.null_string_error_msg), Toast.LENGTH_SHORT).show();
                    return result;
                }
                if (refuseNonNumber(preference, strValue, true)) {
                    return result;
                }
                // Longitude fields accept -180 to 180 inclusive, with the same empty and numeric
                // checks as latitude.
                if (Float.parseFloat(strValue) > 180.0f) {
                    Toast.makeText(preference.getContext(),
                                   R.string.max_longitude_exceeded_msg, Toast.LENGTH_SHORT).show();
                    return result;
                }
                if (Float.parseFloat(strValue) < -180.0f) {
                    Toast.makeText(preference.getContext(),
                                   R.string.min_longitude_error_msg, Toast.LENGTH_SHORT).show();
                    return result;
                }
                if (preference.getKey().equals(getString(R.string.settings_longitude_key)) &&
                    longitudePref.isEnabled()) {
                    longitudePref.setEnabled(false);
                } else if (preference.getKey().equals(getString(R.string.settings_max_longitude_key)) &&
                           maxLongitudePref.isEnabled()) {
                    maxLongitudePref.setEnabled(false);
                }
            }
            // Update the summary to be the value of the new preference.
            if (preference instanceof EditTextPreference ||
                preference instanceof ListPreference) {
                preference.setSummary(strValue);
            }
            return true;
        }
        /**
         * Mirrors values written by services or other code into summaries, setting each one only
         * when it differs from what is shown. Through editor it also records whether the address
         * or region text has changed since the mode was last chosen.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            if (key.equals(getString(R.string.settings_position_key))) {
                String stringValue = sharedPreferences.getString(key, "");
                if (!stringValue.equals(positionPref.getSummary())) {
                    positionPref.setSummary(stringValue);
                }
            } else if (key.equals(getString(R.string.settings_location_selection_by_key))) {
                // Choosing a mode resets the changed marker to false; a later address or region
                // write sets it to true.
                editor.putBoolean("key_specified_address_or_region_changed",
                                  false);
                editor.apply();
            } else if (key.equals(getString(R.string.settings_address_key))) {
                editor.putBoolean("key_specified_address_or_region_changed",
                                  true);
                editor.apply();
                String stringValue = sharedPreferences.getString(key, "");
                if (!stringValue.equals(addressPref.getSummary())) {
                    addressPref.setSummary(stringValue);
                }
            } else if (key.equals(getString(R.string.settings_region_key))) {
                editor.putBoolean("key_specified_address_or_region_changed",
                                  true);
                editor.apply();
                String stringValue = sharedPreferences.getString(key, "");
                if (!stringValue.equals(regionPref.getSummary())) {
                    regionPref.setSummary(stringValue);
                }
            } else if (key.equals(getString(R.string.settings_latitude_key))) {
                String stringValue = sharedPreferences.getString(key, "");
                if (!stringValue.equals(latitudePref.getSummary())) {
                    latitudePref.setSummary(stringValue);
                    // The not-found messages come from AddressResultReceiver and
                    // RegionResultReceiver. Seeing one reopens the field so the user can type the
                    // latitude by hand, and onPreferenceChange locks it again after a valid entry.
                    if (stringValue.equals(getString(R.string.no_latitude_found_for_specified_address)) ||
                        stringValue.equals(getString(R.string.no_min_latitude_found_for_specified_address))) {
                        latitudePref.setEnabled(true);
                    }
                }
            } else if (key.equals(getString(R.string.settings_longitude_key))) {
                String stringValue = sharedPreferences.getString(key, "");
                if (!stringValue.equals(longitudePref.getSummary())) {
                    longitudePref.setSummary(stringValue);
                    // Same rule for longitude: either not-found message reopens the field for
                    // manual entry.
                    if (stringValue.equals(getString(R.string.no_longitude_found_for_specified_address)) ||
                        stringValue.equals(getString(R.string.no_min_longitude_found_for_specified_address))) {
                        longitudePref.setEnabled(true);
                    }
                }
            } else if (key.equals(getString(R.string.settings_max_longitude_key))) {
                String stringValue = sharedPreferences.getString(key, "");
                if (!stringValue.equals(maxLongitudePref.getSummary())) {
                    maxLongitudePref.setSummary(stringValue);
                    // Only the single max-longitude message from RegionResultReceiver reopens this
                    // field.
                    if (stringValue.equals(getString(R.string.no_max_longitude_found_for_specified_address))) {
                        maxLongitudePref.setEnabled(true);
                    }
                }
            } else if (key.equals(getString(R.string.settings_max_latitude_key))) {
                String stringValue = sharedPreferences.getString(key, "");
                if (!stringValue.equals(maxLatitudePref.getSummary())) {
                    maxLatitudePref.setSummary(stringValue);
                    if (stringValue.equals(getString(R.string.no_max_latitude_found_for_specified_address))) {
                        maxLatitudePref.setEnabled(true);
                    }
                }
            }
        }

        /**
         * Unregisters the listener added in initPreferences, so preference writes after the
         * fragment is destroyed no longer reach it.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                             .unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Each successful connection starts a fresh settings check, which rebuilds locationRequest
     * from preferences. The callback then decides whether updates start.
     */
    @Override
    public void onConnected(Bundle bundle) {
        checkLocationSettings().setResultCallback(locationSettingsCallback);
    }

    /**
     * While resolvingError is false, it starts the library's resolution if there is one, or else
     * shows the error dialog. If the resolution intent cannot be sent, the client connects again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!resolvingError) {
            if (result.hasResolution()) {
                try {
                    // Start an Activity that tries to resolve the error
                    resolvingError = true;
                    result.startResolutionForResult(
                            this,
                            1001);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    googleApiClient.connect();
                }
            } else {
                showErrorDialog(result.getErrorCode());
                // Set after the dialog is shown, so further failures add no more dialogs until
                // this one is dismissed.
                resolvingError = true;
            }
        }
    }

    /**
     * Request code 1001 is the connection resolution. On success the client connects again, unless
     * it is already connecting or connected. Request code 1002 is the settings dialog started by
     * the settings callback. On success updates are turned on and requested.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 1001) {
            resolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!googleApiClient.isConnecting() &&
                    !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                requestingLocationUpdates = true;
                // The returned intent carries the settings states after the user's change.
                locationSettingsStates = LocationSettingsStates.fromIntent(data);
                requestLocationUpdates();
            }
        }
    }
    /**
     * Registers the activity's listener, restores flags and the last position from saved state,
     * creates the three receivers and builds the client. The receivers must exist before any
     * preference change can start a service that is given one of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_location_selection_activity);
        language = Locale.getDefault().getLanguage();
        PreferenceManager.getDefaultSharedPreferences(this)
                         .registerOnSharedPreferenceChangeListener(this);

        // Update values using data stored in the Bundle.
        if (savedInstanceState != null) {
            resolvingError = savedInstanceState.getBoolean("resolving_error", false);
            requestingLocationUpdates = savedInstanceState.getBoolean("request_location_update", false);
            // currentLocation may be restored as null, because onSaveInstanceState stores the key
            // even when no position is held.
            if (savedInstanceState.containsKey("current_location")) {
                currentLocation = savedInstanceState.getParcelable("current_location");
            }
            if (savedInstanceState.containsKey("fetchAddressStarted")) {
                fetchAddressStarted = savedInstanceState.getBoolean("fetchAddressStarted");
            }
            if (savedInstanceState.containsKey("fetchGeoPointStarted")) {
                fetchGeoPointStarted = savedInstanceState.getBoolean("fetchGeoPointStarted");
            }
            if (savedInstanceState.containsKey("fetchGeoPointsStarted")) {
                fetchGeoPointsStarted = savedInstanceState.getBoolean("fetchGeoPointsStarted");
            }
        } else {
            // Start out with requesting location updates off
            requestingLocationUpdates = false;
            resolvingError = false;
            // A fresh start arms all three fetch flags. The first address or region edit then
            // starts a lookup, and the first saved position starts an address lookup.
            fetchGeoPointsStarted = true;
            fetchGeoPointStarted = true;
            fetchAddressStarted = true;
        }

        // Handlers created here, on the main thread, make every receiver callback run on the main
        // thread alongside the preference listeners.
        addressResultReceiver = new PositionResultReceiver(new Handler());
        geoPointResultReceiver = new AddressResultReceiver(new Handler());
        geoPointsResultReceiver = new RegionResultReceiver(new Handler());
        // Built here with this activity as both the connection and the failure callback. No
        // connection is made until onStart.
        if (googleApiClient == null) {
            googleApiClient =
                    new GoogleApiClient.Builder(this, this, this)
                            .addApi(LocationServices.API)
                            .build();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener registered in onCreate.
        PreferenceManager.getDefaultSharedPreferences(this)
                         .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stops updates while the activity is in the background. onResume requests them again if
     * requestingLocationUpdates is still true.
     */
    @Override
    protected void onPause() {
        // Stop the current location updates
        if (requestingLocationUpdates &&
            googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        super.onPause();
    }

    /**
     * Request code 2001 comes from requestLocationUpdates. On grant it retries that method; on
     * denial it shows two long toasts. Request code 2002 comes from fetchLastLocation and retries
     * it only on grant. An empty grantResults array, as when the request is cancelled, counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 2001) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted, start location updates
                requestLocationUpdates();
            } else {
                // Permission was denied or request was cancelled
                Toast.makeText(this, getString(R.string.location_update_failure_reason), Toast.LENGTH_LONG).show();
                Toast.makeText(this, getString(R.string.grant_location_permission_using_settings), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 2002) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted, start fetching last location
                fetchLastLocation();
            }
        }
    }

    /**
     * Connects when the client is idle. If it is already connected with updates on, it registers
     * again the updates removed in onPause. While a connection is in progress it does nothing, and
     * onConnected will run the settings check.
     */
    @Override
    protected void onResume() {
        //(Re)connect to the googleApiClient
        if (!googleApiClient.isConnected() &&
            !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        } else if (googleApiClient.isConnected() && requestingLocationUpdates) {
            requestLocationUpdates();
        }
        super.onResume();
    }

    /**
     * Saves the flags and the last position so onCreate can restore them after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resolving_error", resolvingError);
        outState.putBoolean("request_location_update", requestingLocationUpdates);
        outState.putParcelable("current_location", currentLocation);
        outState.putBoolean("fetchAddressStarted", fetchAddressStarted);
        outState.putBoolean("fetchGeoPointStarted", fetchGeoPointStarted);
        outState.putBoolean("fetchGeoPointsStarted", fetchGeoPointsStarted);
    }

    /**
     * Starts lookups in response to preference writes. Choosing own-location mode reverse-geocodes
     * the held position, else the stored coordinates, else defers to the next saved position.
     * Address and region writes start geocoding only when their flag is set; a cleared flag marks
     * a write made by a receiver and is re-armed instead. Changes to accuracy, interval or
     * displacement reconnect the client or run the settings check again, which rebuilds the
     * location request.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        if (key.equals(getString(R.string.settings_location_selection_by_key))) {
            String stringValue = sharedPreferences.getString(key, "");
            if (stringValue.equals(getString(R.string.settings_location_selection_own_bounding_circle_value))) {
                // Fetch the address right away from the known location, if any
                if (currentLocation != null) {
                    startFetchAddressForLocation();
                    fetchAddressStarted = false;
                } else {
                    String currentLatitudeString = sharedPreferences.getString("current_latitude", "");
                    String currentLongitudeString = sharedPreferences.getString("current_longitude", "");
                    if (!(currentLatitudeString.isEmpty() || currentLongitudeString.isEmpty())) {
                        double[] currentLatitudeLongitudeData = new double[2];
                        // The stored coordinates are String.valueOf text written by saveLocation,
                        // so parseDouble reads them back. For example "51.5" and "-0.12" become
                        // elements 0 and 1.
                        currentLatitudeLongitudeData[0] = Double.parseDouble(currentLatitudeString);
                        currentLatitudeLongitudeData[1] = Double.parseDouble(currentLongitudeString);
                        startFetchAddress(currentLatitudeLongitudeData);
                        fetchAddressStarted = false;
                    } else {
                        // No position is known yet, so the next saveLocation starts the lookup.
                        fetchAddressStarted = true;
                    }
                }
            }
        } else if (key.equals(getString(R.string.settings_address_key))) {
            if (fetchGeoPointStarted) {
                // The stored address text is sent as entered. AddressResultReceiver then writes
                // the coordinates or a message, clearing the flag before any write to this same
                // key.
                startFetchGeoPoint(sharedPreferences.getString(key, ""));
            } else {
                fetchGeoPointStarted = true;
            }
        } else if (key.equals(getString(R.string.settings_region_key))) {
            if (fetchGeoPointsStarted) {
                startFetchGeoPoints(sharedPreferences.getString(key, ""));
            } else {
                fetchGeoPointsStarted = true;
            }
        } else if (key.equals(getString(R.string.settings_location_accuracy_key)) ||
                   key.equals(getString(R.string.settings_location_update_interval_key)) ||
                   key.equals(getString(R.string.settings_min_displacement_between_update_key))) {
            // If the client is idle, connecting leads to onConnected, which runs the check with
            // the new values. If it is connected with updates on, the check runs directly. If it
            // is connected with updates off, the new values are used at the next check.
            if (!googleApiClient.isConnected() &&
                !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            } else if (googleApiClient.isConnected() && requestingLocationUpdates) {
                checkLocationSettings()
                        .setResultCallback(
                                locationSettingsCallback);
            }
        }
    }

    @Override
    protected void onStart() {
        // Connects on each start and disconnects on each stop, so each time the activity becomes
        // visible a successful connection runs onConnected and a new settings check.
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Queues four long toasts, which the system shows one after another in this order.
     */
    private void showLocationSettingsPath() {
        Toast.makeText(this,
                       getString(R.string.show_user_the_path_to_location_setting_1),
                       Toast.LENGTH_LONG).show();
        Toast.makeText(this,
                       getString(R.string.show_user_the_path_to_location_setting_2),
                       Toast.LENGTH_LONG).show();
        Toast.makeText(this,
                       getString(R.string.show_user_the_path_to_location_setting_3),
                       Toast.LENGTH_LONG).show();
        Toast.makeText(this,
                       getString(R.string.show_user_the_path_to_location_setting_4),
                       Toast.LENGTH_LONG).show();
    }
    /**
     * Reads the client's last known position into currentLocation when fine location is granted,
     * which needs a connected client. Without the permission, it asks with request code 2002 only
     * when no rationale is due, so after an earlier denial it returns without asking.
     */
    private void fetchLastLocation() {
        if (ContextCompat.checkSelfPermission(this,
                                              android.Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                     android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{
                                                          android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                  2002);
            }
        } else {
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
    }

    /**
     * Registers this activity for fused updates using locationRequest once the permission is held.
     * If a rationale is due it shows prompts and the settings path instead of asking. Otherwise it
     * asks with request code 2001, and onRequestPermissionsResult calls back here on grant.
     * locationRequest is built by checkLocationSettings, which runs on every connection before the
     * settings callback can reach this method.
     */
    private void requestLocationUpdates() {
        // Only when location updates were requested
        if (requestingLocationUpdates) {
            if (ContextCompat.checkSelfPermission(this,
                                                  android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    Toast.makeText(this,
                                   getString(R.string.prompt_user_to_grant_location_permission_for_location_update),
                                   Toast.LENGTH_LONG).show();
                    showLocationSettingsPath();
                } else {
                    ActivityCompat.requestPermissions(this,
                                                      new String[]{
                                                              android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                      2001);
                }
            } else {
                // Updates arrive in onLocationChanged until onPause removes them.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                                                         locationRequest, this);
            }
        }
    }

    /**
     * Rebuilds locationRequest from preferences, then asks the settings API whether the device
     * settings satisfy it. Callers attach locationSettingsCallback to the returned result.
     */
    private PendingResult<LocationSettingsResult> checkLocationSettings() {
        this.configureLocationRequest();
        LocationSettingsRequest settingsRequest =
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest)
                        .build();

        return

                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsRequest);
    }
}
