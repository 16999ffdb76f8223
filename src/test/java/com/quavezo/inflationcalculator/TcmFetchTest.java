package com.quavezo.inflationcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tcm.TcmServer;

/** The now-playing fetch on resume, against the TCM stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class TcmFetchTest {
    private static final String SILVER_LEDGER =
            "00:00\t7\tThe Silver Ledger\t1934\tIn 1930 a clerk finds $1,500.00 in a drawer.";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final List<Runnable> mHeldTasks = new ArrayList<>();
    private Path mSchedule;
    private HttpServer mServer;

    @Before
    public void setUp() throws IOException {
        // Each fetch waits here until the test runs it, so the test can act between two fetches.
        ShadowPausedAsyncTask.overrideExecutor(mHeldTasks::add);
        mSchedule = mFolder.newFile().toPath();
        mServer = TcmServer.start(mSchedule,
                new URL(System.getProperty("tcm.nowPlayingUrl")).getPort());
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void detailsGiveTheStartYearAndTheAmountOfAnUntouchedField() throws IOException {
        MainActivity activity = resumeWith(SILVER_LEDGER);
        runHeldTasks();

        assertEquals(1930, startYear(activity));
        assertEquals("1500.0", text(activity, R.id.amountField));
        assertTrue(text(activity, R.id.resultDescription).startsWith("… and $1500.00 in "));
    }

    @Test
    public void withoutDetailsTheReleaseYearIsCalculatedAtOnce() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsActivity.PREFERENCE_PARSE_DETAILS, false).commit();
        MainActivity activity = resumeWith(SILVER_LEDGER);
        runHeldTasks();

        assertEquals(1934, startYear(activity));
        assertEquals("1.00", text(activity, R.id.amountField));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resultsView).getVisibility());
    }

    @Test
    public void aStartYearThePersonPickedStays() throws IOException {
        MainActivity activity = resumeWith(SILVER_LEDGER);
        NumberPicker startPicker = activity.findViewById(R.id.startYearPicker);
        startPicker.setValue(1950);
        activity.onValueChange(startPicker, 1932, 1950);
        runHeldTasks();

        assertEquals(1950, startYear(activity));
        assertTrue(text(activity, R.id.resultDescription).endsWith(" in 1950"));
    }

    @Test
    public void aFilmWithNoDetailPageStillEndsInAResult() throws IOException {
        MainActivity activity = resumeWith(SILVER_LEDGER);
        runNextTask();
        // The film leaves the schedule before its detail page is asked for: 404.
        Files.writeString(mSchedule, "00:00\t8\tHarbor Lights\t1941\tA ferry crosses in 1938.");
        runHeldTasks();

        assertEquals(1934, startYear(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resultsView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    private MainActivity resumeWith(String schedule) throws IOException {
        Files.writeString(mSchedule, schedule);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void runNextTask() {
        mHeldTasks.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runHeldTasks() {
        while (!mHeldTasks.isEmpty()) {
            runNextTask();
        }
    }

    private static int startYear(MainActivity activity) {
        return ((NumberPicker) activity.findViewById(R.id.startYearPicker)).getValue();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
