package com.example.android.qLocator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.hohomobiapp.android.qLocator.free.rel.R;

/**
 * Root settings screen. Subclasses show a sub-screen of the same preference file in initLayout,
 * and each tapped sub-screen entry opens its own activity through onPreferenceStartFragment.
 */
public class SettingsActivity extends AppCompatActivity implements
        PreferenceFragment.OnPreferenceStartFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    protected void initLayout() {
        setContentView(R.layout.settings_search_criteria_activity);
        getFragmentManager().beginTransaction().replace(
                R.id.container, new EarthquakeSettingsFragment()).commit();
    }

    protected boolean launchActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        return true;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // The root screen has one sub-screen: the search criteria.
        return launchActivity(SettingsSearchCriteriaActivity.class);
    }

    /**
     * Loads the preference file, then lets the subclass pick and set up its screen.
     */
    public static abstract class EarthquakePreferenceFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        protected SharedPreferences.Editor editor;

        /**
         * Opens a tapped sub-screen entry as the next activity instead of a dialog.
         */
        protected Preference.OnPreferenceClickListener clickListener =
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return ((PreferenceFragment.OnPreferenceStartFragmentCallback) getActivity())
                                .onPreferenceStartFragment(EarthquakePreferenceFragment.this, preference);
                    }
                };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            initPreferences();
        }

        protected abstract void initPreferences();

        /**
         * Listens to the preference's changes and shows its stored value as its summary.
         */
        protected void setupPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            preference.setSummary(preference.getSharedPreferences().getString(preference.getKey(), ""));
        }

        /**
         * Refuses text that its reader's parseFloat (decimal) or parseInt can't read, such as a
         * lone sign or decimal point, or a whole number too large for an int: shows a message and
         * returns true.
         */
        protected boolean refuseNonNumber(Preference preference, String value, boolean decimal) {
            try {
                if (decimal) {
                    Float.parseFloat(value);
                } else {
                    Integer.parseInt(value);
                }
                return false;
            } catch (NumberFormatException e) {
                Toast.makeText(preference.getContext(),
                        getString(R.string.not_a_number_error_msg), Toast.LENGTH_SHORT).show();
                return true;
            }
        }
    }

    /**
     * The root settings: details, data usage, retries, location updates and the search-criteria
     * entry.
     */
    public static class EarthquakeSettingsFragment extends EarthquakePreferenceFragment {

        @Override
        protected void initPreferences() {
            setupPreference(findPreference(getString(R.string.settings_fetch_quakes_retries_key)));
            setupPreference(findPreference(getString(R.string.settings_location_accuracy_key)));
            setupPreference(findPreference(getString(R.string.settings_location_update_interval_key)));
            setupPreference(findPreference(getString(R.string.settings_min_displacement_between_update_key)));
            findPreference(getString(R.string.settings_preferenceScreen_search_criteria_key))
                    .setOnPreferenceClickListener(clickListener);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            final String valueStr = value.toString();
            if (preference instanceof ListPreference) {
                // The index of the accuracy is what
                // SettingsLocationSelectionActivity.configureLocationRequest reads.
                int index = ((ListPreference) preference).findIndexOfValue(valueStr);
                editor.putInt("key_location_accuracy_index", index).apply();
            } else if (valueStr.equals("")) {
                // The other fields are stored as numeric text; rejecting the edit keeps the
                // previously stored value.
                Toast.makeText(preference.getContext(),
                        getString(R.string.null_string_error_msg), Toast.LENGTH_SHORT).show();
                return false;
            } else if (refuseNonNumber(preference, valueStr, preference.getKey().equals(
                    getString(R.string.settings_min_displacement_between_update_key)))) {
                return false;
            }
            preference.setSummary(valueStr);
            return true;
        }
    }
}
