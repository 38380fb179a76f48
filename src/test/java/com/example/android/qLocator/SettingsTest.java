/*
 * Opens the settings screens under Robolectric and checks their default summaries, the checks on
 * entered values and which fields are enabled. It also checks the indexes stored for list choices
 * and how stored choices appear in the quake list. Navigation goes through next, which opens the
 * activity that the given one launched, and tap, which clicks a preference's row in its fragment's
 * list. Values are entered with AppTestSupport.choose, and a false result means the value was
 * refused.
 */
package com.example.android.qLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hohomobiapp.android.qLocator.free.rel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens, the search criteria, magnitudes and depths, and the about screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Starts the activity that this one started last, and checks which it is. */
    private static Activity next(Activity activity, Class<? extends Activity> expected) {
        // Each call consumes one started intent, so successive taps from one screen each open
        // their own activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static Preference preference(Activity activity, int keyRes) {
        // Each settings activity holds its PreferenceFragment in R.id.container.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.container);
        return fragment.findPreference(activity.getString(keyRes));
    }

    /** Taps the preference's row in its screen's list: the next activity opens, and no dialog. */
    private static void tap(Activity activity, int keyRes) {
        Preference preference = preference(activity, keyRes);
        ListView rows = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.container)).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched to the preference by object identity.
            if (rows.getItemAtPosition(i) == preference) {
                rows.performItemClick(null, i, i);
            }
        }
        // Opening a screen as an activity must not also open a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsOpenFromTheMenuAndEachEntryOpensItsScreenWithoutADialog() {
        EarthquakeActivity list = Robolectric.buildActivity(EarthquakeActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Activity settings = next(list, SettingsActivity.class);
        // Default summaries across three screens: 3 retries, a limit of 500 quakes and a maximum
        // magnitude of 10.
        assertEquals("3", preference(settings, R.string.settings_fetch_quakes_retries_key).getSummary());

        tap(settings, R.string.settings_preferenceScreen_search_criteria_key);
        Activity criteria = next(settings, SettingsSearchCriteriaActivity.class);
        assertEquals("500", preference(criteria, R.string.settings_fetch_quakes_limit_key).getSummary());

        tap(criteria, R.string.settings_preferenceScreen_magnitudes_n_depths_key);
        Activity magnitudes = next(criteria, SettingsMagDepthSearchCriteriaActivity.class);
        assertEquals("10", preference(magnitudes, R.string.settings_max_magnitude_key).getSummary());

        // Back on the criteria screen, the location selection row opens its own activity.
        tap(criteria, R.string.settings_preferenceScreen_location_selection_key);
        next(criteria, SettingsLocationSelectionActivity.class);
    }

    @Test
    public void fetchLimitMustBeAPositiveNumberUpTo20000() {
        Activity criteria = Robolectric.buildActivity(SettingsSearchCriteriaActivity.class).setup().get();
        Preference limit = preference(criteria, R.string.settings_fetch_quakes_limit_key);

        // Each refusal leaves a toast naming its reason, and the stored limit stays 500
        // throughout.
        assertFalse(AppTestSupport.choose(limit, ""));
        assertEquals(criteria.getString(R.string.null_string_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(AppTestSupport.choose(limit, "0"));
        assertEquals(criteria.getString(R.string.zero_fetch_quakes_limit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(AppTestSupport.choose(limit, "20001"));
        assertEquals(criteria.getString(R.string.max_fetch_exceeded_msg, 20000), ShadowToast.getTextOfLatestToast());
        // A value too large to parse counts as not a number.
        assertFalse(AppTestSupport.choose(limit, "99999999999"));
        assertEquals(criteria.getString(R.string.not_a_number_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("500", AppTestSupport.prefs().getString("key_fetch_quakes_limit", null));

        assertTrue(AppTestSupport.choose(limit, "20000"));
        assertEquals("20000", AppTestSupport.prefs().getString("key_fetch_quakes_limit", null));
        // An accepted value is stored and becomes the summary.
        assertEquals("20000", limit.getSummary());
    }

    @Test
    public void anEmptiedOrUnreadableRootValueIsRefusedAndTheListStillStarts() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(AppTestSupport.choose(preference(settings, R.string.settings_fetch_quakes_retries_key), ""));
        assertEquals(settings.getString(R.string.null_string_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(AppTestSupport.choose(preference(settings, R.string.settings_fetch_quakes_retries_key), "99999999999"));
        assertFalse(AppTestSupport.choose(preference(settings, R.string.settings_min_displacement_between_update_key), "."));
        assertEquals(settings.getString(R.string.not_a_number_error_msg), ShadowToast.getTextOfLatestToast());
        // Building the list afterwards checks that it still starts with the settings as they now
        // stand.
        Robolectric.buildActivity(EarthquakeActivity.class).setup();
    }

    @Test
    public void specifiedDatesEnableTheDateFieldsAndPeriodsDisableThem() {
        Activity criteria = Robolectric.buildActivity(SettingsSearchCriteriaActivity.class).setup().get();
        Preference occurred = preference(criteria, R.string.settings_occurred_dates_key);
        Preference startOnly = preference(criteria, R.string.settings_use_start_date_only_key);
        Preference start = preference(criteria, R.string.settings_start_date_key);
        Preference end = preference(criteria, R.string.settings_end_date_key);

        // Choosing specified dates stores index 4 and enables both start-only and the start date.
        AppTestSupport.choose(occurred, criteria.getString(R.string.settings_occurred_dates_specified));
        assertEquals(4, AppTestSupport.prefs().getInt("key_occurred_dates_index", -1));
        assertTrue(startOnly.isEnabled() && start.isEnabled());
        // The end date waits for use start date only to be switched off.
        assertFalse(end.isEnabled());
        assertEquals(criteria.getString(R.string.prompt_user_to_tap_on_specified_start_date),
                ShadowToast.getTextOfLatestToast());

        AppTestSupport.choose(occurred, criteria.getString(R.string.settings_occurred_dates_7_days));
        // The 7-day period is stored as index 1 and disables all three date fields.
        assertEquals(1, AppTestSupport.prefs().getInt("key_occurred_dates_index", -1));
        assertFalse(startOnly.isEnabled() || start.isEnabled() || end.isEnabled());
    }

    @Test
    public void theChosenOrderIsTheOrderOfTheNextList() throws Exception {
        Activity magnitudes = Robolectric.buildActivity(SettingsMagDepthSearchCriteriaActivity.class).setup().get();
        AppTestSupport.choose(preference(magnitudes, R.string.settings_order_by_key),
                magnitudes.getString(R.string.settings_order_summary_2));
        // The second order summary is stored as index 1.
        assertEquals(1, AppTestSupport.prefs().getInt("key_order_by_index", -1));

        // A Wi-Fi connection lets the list fetch on load; its first two rows should then be the
        // two largest magnitudes.
        AppTestSupport.startServicesWithNetwork(ConnectivityManager.TYPE_WIFI);
        EarthquakeActivity list = Robolectric.buildActivity(EarthquakeActivity.class).setup().get();
        AppTestSupport.waitForLoad(list);
        assertEquals("7.4", ((Earthquake) AppTestSupport.list(list).getItemAtPosition(0)).getMagnitude());
        assertEquals("7.1", ((Earthquake) AppTestSupport.list(list).getItemAtPosition(1)).getMagnitude());
        // The list's summary line names the chosen order.
        assertTrue(AppTestSupport.text(list, R.id.settings_summary_text_view).contains("listed by magnitude, largest first"));
    }

    @Test
    public void theChosenAccuracyIsStoredAsTheIndexTheLocationRequestReads() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppTestSupport.choose(preference(settings, R.string.settings_location_accuracy_key),
                settings.getString(R.string.settings_location_accuracy_high));
        // High accuracy is stored as index 0, the value LocationSelectionTest sets to get a GPS
        // request.
        assertEquals(0, AppTestSupport.prefs().getInt("key_location_accuracy_index", -1));
    }

    @Test
    public void aboutOpensFromTheMenu() {
        EarthquakeActivity list = Robolectric.buildActivity(EarthquakeActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_about);
        Activity about = next(list, AboutActivity.class);
        // The about text is the first child of the activity's content view.
        ViewGroup content = (ViewGroup) about.findViewById(android.R.id.content);
        assertEquals(about.getString(R.string.about_text),
                ((TextView) content.getChildAt(0)).getText().toString());
    }
}
