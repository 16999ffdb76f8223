/*
 * Stand-in for Firebase Analytics, which no package registry here serves: only the members the
 * app calls. Each event is written to the Android log instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String LOG_TAG = "FirebaseAnalytics";

    private static final FirebaseAnalytics ourInstance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return ourInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(LOG_TAG, name + " " + params);
    }
}
