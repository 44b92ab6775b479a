/*
 * Stand-in for SafeDK's logger, which the game's build supplies and no package registry serves.
 * It is left out of the packaged jar; here it only writes to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
