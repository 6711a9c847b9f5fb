/*
 * Stand-in for the Crashlytics crash-report service, which can't be had here. It sends nothing:
 * a logged exception is written to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
