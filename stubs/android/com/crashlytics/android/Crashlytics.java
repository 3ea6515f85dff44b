// A plain stand-in for the Crashlytics library (not the real one): only the member the app calls.
package com.crashlytics.android;

import android.util.Log;

/**
 * Accepts the key/value pairs the app attaches to crash reports and writes them to the log;
 * nothing is sent anywhere.
 */
public class Crashlytics {

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + " = " + value);
    }
}
