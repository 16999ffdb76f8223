/*
 * Shows a single-pane preference screen loaded from the general preferences resource with two
 * boolean preferences, whose keys MainActivity reads to decide whether to fetch the current movie
 * and whether to parse its details. Both preferences share one static listener that updates the
 * summary and logs each change as an analytics event. Binding runs that listener once at setup
 * with the stored value. The Up button returns to the parent activity in the same task.
 */
package com.quavezo.inflationcalculator;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsActivity extends PreferenceActivity {
    /**
     * findPreference locates these preferences in the loaded resource by these keys.
     */
    public static final String PREFERENCE_FETCH_NOW_PLAYING = "tcm_fetch";
    public static final String PREFERENCE_PARSE_DETAILS = "tcm_parse";

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setupActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.logEvent("SettingsOpened", null);
    }

    private void setupActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The preference screen is built after onCreate has set up the action bar.
        super.onPostCreate(savedInstanceState);

        setupSimplePreferencesScreen();
    }

    @Override
    public boolean onIsMultiPane() {
        return false;
    }

    private void setupSimplePreferencesScreen() {
        addPreferencesFromResource(R.xml.pref_general);

        bindPreferenceSummaryToValue(findPreference(PREFERENCE_FETCH_NOW_PLAYING));
        bindPreferenceSummaryToValue(findPreference(PREFERENCE_PARSE_DETAILS));
    }

    /**
     * Shared by both preferences; returning true lets every change be saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // Values that are not list entries, such as the booleans here, become the summary
                // only when none is set, so a summary from the resource or from the first bind is
                // kept through later changes.
                if (preference.getSummary() == null) {
                    preference.setSummary(stringValue);
                }
            }

            Bundle params = new Bundle();
            params.putString(preference.getKey(), stringValue);

            FirebaseAnalytics.getInstance(preference.getContext())
                    .logEvent("SettingsChanged", params);

            return true;
        }
    };

    private static void bindPreferenceSummaryToValue(Preference preference) {

        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Calls the listener directly with the stored boolean, defaulting to false, so the summary
        // is set before any change. This also logs a SettingsChanged event for each preference
        // every time the screen is built.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), false));
    }
}
