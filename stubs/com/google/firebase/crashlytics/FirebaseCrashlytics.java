/*
 * Stand-in for Firebase Crashlytics, which no package registry here serves: only the members the
 * app calls. Each exception is written to the Android log instead of being sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String LOG_TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics ourInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return ourInstance;
    }

    public void recordException(Throwable throwable) {
        Log.w(LOG_TAG, "Recorded exception", throwable);
    }
}
