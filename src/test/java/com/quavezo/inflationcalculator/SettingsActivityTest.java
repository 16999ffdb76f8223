package com.quavezo.inflationcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void switchingTheFetchOffIsKeptAndObeyedAndUpReturns() {
        // Each fetch is held here and never run, so the test can count them.
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, fetches.size());

        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.get().findViewById(R.id.settingsButton).performClick();
        Intent settingsIntent = shadowOf(main.get()).getNextStartedActivity();
        SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        assertEquals("true", settings.findPreference(SettingsActivity.PREFERENCE_FETCH_NOW_PLAYING)
                .getSummary().toString());
        assertNotEquals(0, settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The first row of the list is the tcm_fetch switch.
        settings.getListView().performItemClick(null, 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean(SettingsActivity.PREFERENCE_FETCH_NOW_PLAYING, true));

        // Robolectric does not carry out navigateUpTo, so Up is checked up to the intent it sends.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                NavUtils.getParentActivityIntent(settings).getComponent().getClassName());
        main.pause().resume();
        assertEquals(1, fetches.size());
    }
}
