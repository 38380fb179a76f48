/*
 * Shows the magnitudes-and-depths sub-screen of the shared preference file in the same layout as
 * the root settings. initLayout swaps in MagDepthPreferenceFragment. Its initPreferences narrows
 * the loaded file to that sub-screen and wires five entries to onPreferenceChange.
 * onPreferenceChange also stores the order choice as its index and mirrors each new value into the
 * summary.
 */
package com.example.android.qLocator;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.hohomobiapp.android.qLocator.free.rel.R;

/**
 * Magnitudes and depths settings screen, opened from the search criteria.
 */
public class SettingsMagDepthSearchCriteriaActivity extends SettingsActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.settings_search_criteria_activity);
        getFragmentManager().beginTransaction().replace(
                R.id.container, new MagDepthPreferenceFragment()).commit();
    }

    public static class MagDepthPreferenceFragment extends SettingsActivity.EarthquakePreferenceFragment {

        @Override
        protected void initPreferences() {
            // After this call, findPreference searches only the sub-screen, so the five keys below
            // must live inside it.
            setPreferenceScreen((PreferenceScreen) findPreference(getString(R.string.settings_preferenceScreen_magnitudes_n_depths_key)));
            setupPreference(findPreference(getString(R.string.settings_min_magnitude_key)));
            setupPreference(findPreference(getString(R.string.settings_max_magnitude_key)));
            setupPreference(findPreference(getString(R.string.settings_min_depth_key)));
            setupPreference(findPreference(getString(R.string.settings_max_depth_key)));
            setupPreference(findPreference(getString(R.string.settings_order_by_key)));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            final String valueStr = value.toString();
            if (preference instanceof ListPreference) {
                // EarthquakeActivity.buildQueryUrl reads the order as this index.
                int index = ((ListPreference) preference).findIndexOfValue(valueStr);
                // findIndexOfValue gives -1 for a value outside the list's entry values, and that
                // -1 is stored as it is.
                editor.putInt("key_order_by_index", index).apply();
            }
            // Each edit is accepted here and shown as entered.
            preference.setSummary(valueStr);
            return true;
        }
    }
}
