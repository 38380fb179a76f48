/*
 * Shows the search-criteria settings screen and checks edits before they are saved. initLayout
 * places a SearchCriteriaPreferenceFragment in the container. The fragment's initPreferences
 * switches to the search-criteria PreferenceScreen, looks up its preferences and sets the date
 * preferences' enabled states from the saved occurred-dates choice. onPreferenceChange rejects an
 * empty, non-numeric, zero or over-20000 fetch limit and blank start or end dates, and for an
 * occurred-dates change it saves the chosen index and runs updateDatePreferences again.
 * onPreferenceStartFragment opens nested screens as their own activities.
 */
package com.example.android.qLocator;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.hohomobiapp.android.qLocator.free.rel.R;

public class SettingsSearchCriteriaActivity extends SettingsActivity {

    private static final String TAG = SettingsSearchCriteriaActivity.class.getSimpleName();

    @Override
    protected void initLayout() {
        setContentView(R.layout.settings_search_criteria_activity);
        getFragmentManager().beginTransaction().replace(
                R.id.container, new SearchCriteriaPreferenceFragment()).commit();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {

        // Any key other than the location-selection screen opens the magnitude and depth activity,
        // so a new nested screen needs its own branch here.
        return pref.getKey().equals(getString(R.string.settings_preferenceScreen_location_selection_key)) ?
                launchActivity(SettingsLocationSelectionActivity.class) :
                launchActivity(SettingsMagDepthSearchCriteriaActivity.class);
    }

    public static class SearchCriteriaPreferenceFragment extends SettingsActivity.EarthquakePreferenceFragment {

        private static final String TAG = SearchCriteriaPreferenceFragment.class.getSimpleName();

        private EditTextPreference startDatePreference;
        private EditTextPreference endDatePreference;
        private SwitchPreference useStartDateOnlyPreference;

        @Override
        protected void initPreferences() {

            // Set the displayed PreferenceScreen to the searchCriteria preferenceScreen
            setPreferenceScreen((PreferenceScreen) findPreference(getString(R.string.settings_preferenceScreen_search_criteria_key)));

            useStartDateOnlyPreference = (SwitchPreference) findPreference(getString(R.string.settings_use_start_date_only_key));

            ListPreference occurredDatesPreference = (ListPreference) findPreference(getString(R.string.settings_occurred_dates_key));
            setupPreference(occurredDatesPreference);

            startDatePreference = (EditTextPreference) findPreference(getString(R.string.settings_start_date_key));
            setupPreference(startDatePreference);

            endDatePreference = (EditTextPreference) findPreference(getString(R.string.settings_end_date_key));
            setupPreference(endDatePreference);

            Preference magnitudesNDepthsScreen = findPreference(getString(R.string.settings_preferenceScreen_magnitudes_n_depths_key));
            magnitudesNDepthsScreen.setOnPreferenceClickListener(clickListener);

            Preference locationSelectionScreen = findPreference(getString(R.string.settings_preferenceScreen_location_selection_key));
            locationSelectionScreen.setOnPreferenceClickListener(clickListener);

            Preference fetchQuakesLimit = findPreference(getString(R.string.settings_fetch_quakes_limit_key));
            setupPreference(fetchQuakesLimit);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // Retrieve the user-selected occurred dates value and update dates preferences enabled states
            String selectedDate = prefs.getString(getString(R.string.settings_occurred_dates_key), "");
            int index = occurredDatesPreference.findIndexOfValue(selectedDate);
            updateDatePreferences(index, prefs);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            final String valueStr = value.toString();

            if (preference instanceof EditTextPreference
                    && preference.getKey().equals(getString(R.string.settings_fetch_quakes_limit_key))) {

                // The empty check and refuseNonNumber come before Integer.parseInt, which throws
                // on "" or on text. Returning false keeps the old value. Example: "25000" fails
                // the last test and is refused, while "500" goes on to the summary update.
                if (valueStr.equals("")) {
                    Toast.makeText(preference.getContext(),
                            getString(R.string.null_string_error_msg),
                            Toast.LENGTH_SHORT).show();
                    return false;
                } else if (refuseNonNumber(preference, valueStr, false)) {
                    return false;
                } else if (Integer.parseInt(valueStr) == 0) {
                    Toast.makeText(preference.getContext(),
                            getString(R.string.zero_fetch_quakes_limit_msg),
                            Toast.LENGTH_SHORT).show();
                    return false;

                } else if (Integer.parseInt(valueStr) > 20000) {
                    Toast.makeText(preference.getContext(),
                            getString(R.string.max_fetch_exceeded_msg, 20000),
                            Toast.LENGTH_SHORT).show();
                    return false;
                }

            } else if (preference instanceof ListPreference
                    && preference.getKey().equals(getString(R.string.settings_occurred_dates_key))) {

                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(valueStr);
                // The index is saved and the date states are updated inside the change callback,
                // before the new list value itself is saved.
                editor.putInt("key_occurred_dates_index", index).apply();
                updateDatePreferences(index, preference.getSharedPreferences());

            } else if (preference instanceof EditTextPreference) {

                // check that edit text views are not left blank
                if (preference.getKey().equals(getString(R.string.settings_start_date_key))
                        || preference.getKey().equals(getString(R.string.settings_end_date_key))) {

                    if (valueStr.equals("")) {
                        Toast.makeText(preference.getContext(),
                                getString(R.string.null_string_error_msg),
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }

            // Update the preference summary
            if (preference instanceof EditTextPreference || preference instanceof ListPreference) {
                preference.setSummary(valueStr);
            }

            return true;
        }

        /**
         * Updates the enabled states of the use-start-date-only switch and the start date
         * preference from the index of the user-selected occurred dates value.
         * <p/>
         * Indices 0 to 3 disable both. Index 4 enables both and prompts the user to tap on the
         * start date, or on the start and end dates when the use-start-date-only setting is off.
         */
        private void updateDatePreferences(int index, SharedPreferences prefs) {

            // Defaults to true, so until the switch has been saved, index 4 prompts for the start
            // date only.
            boolean useStartDate = prefs.getBoolean(getString(R.string.settings_use_start_date_only_key), true);

            switch (index) {

                case 0:
                case 1:
                case 2:
                case 3:

                    useStartDateOnlyPreference.setEnabled(false);
                    startDatePreference.setEnabled(false);
                    break;

                case 4:

                    useStartDateOnlyPreference.setEnabled(true);
                    startDatePreference.setEnabled(true);

                    if (!useStartDate) {
                        Toast.makeText(endDatePreference.getContext(),
                                getString(R.string.prompt_user_to_tap_on_specified_start_and_end_date),
                                Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(startDatePreference.getContext(),
                                getString(R.string.prompt_user_to_tap_on_specified_start_date),
                                Toast.LENGTH_LONG).show();

                    }

                    break;

                // An index of -1 from an unknown value, or an index above 4, leaves both
                // preferences unchanged.
                default:
                    break;
            }
        }
    }
}
