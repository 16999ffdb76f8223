package com.quavezo.inflationcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import tcm.TcmServer;

/**
 * Starts the app as its host does, with the TCM stand-in serving stubs/tcm/schedule.tsv on this
 * machine, and prints the main screen once the fetch has settled. Not in the default test run:
 * mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer server = TcmServer.start(Paths.get("stubs/tcm/schedule.tsv"),
                new URL(System.getProperty("tcm.nowPlayingUrl")).getPort());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        View results = main.findViewById(R.id.resultsView);
        for (int i = 0; i < 200 && results.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);

        System.out.println("Start year: " + ((NumberPicker) main.findViewById(R.id.startYearPicker)).getValue());
        System.out.println("End year:   " + ((NumberPicker) main.findViewById(R.id.endYearPicker)).getValue());
        System.out.println("Amount:     " + ((TextView) main.findViewById(R.id.amountField)).getText());
        System.out.println("Result:     " + ((TextView) main.findViewById(R.id.resultAmount)).getText());
        System.out.println("            " + ((TextView) main.findViewById(R.id.resultDescription)).getText());
        for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            System.out.println("Event: " + event.msg);
        }
    }
}
