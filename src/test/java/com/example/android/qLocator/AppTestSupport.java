package com.example.android.qLocator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.qLocator.stubs.StubServices;
import com.hohomobiapp.android.qLocator.free.rel.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part in tests and in the start: the stand-in services, the device's network, and
 * waiting for the list screen's background load.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in services and gives the device the given active network, or none. */
    static void startServicesWithNetwork(Integer networkType) {
        StubServices.start();
        StubServices.failUsgsWith(0);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(networkType == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the list screen's spinner is gone (the load has ended). */
    static void waitForLoad(Activity activity) throws InterruptedException {
        View spinner = activity.findViewById(R.id.loading_spinner);
        for (int i = 0; i < 1000; i++) {
            idle();
            if (spinner.getVisibility() == View.GONE) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the list did not load");
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row of the list at this position, as the adapter binds it. */
    static View row(Activity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The user enters or picks a value in a preference's dialog: the change listener decides, and
     * an accepted value is stored, as the framework does on the dialog's OK.
     */
    static boolean choose(Preference preference, String value) {
        if (!preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            return false;
        }
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        } else {
            ((EditTextPreference) preference).setText(value);
        }
        return true;
    }
}
