/*
 * Writes debug and error messages to the Android log, all under the tag "sigmob" so they can be
 * filtered together.
 */
package com.sigmob.logger;

import android.util.Log;

/**
 * The library's logger on android.util.Log. A null message is logged as "null" instead of throwing.
 */
public class SigmobLog {
    private static final String TAG = "sigmob";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
