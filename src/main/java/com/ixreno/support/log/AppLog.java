/*
 * Thin wrappers over android.util.Log that put every message under one tag.
 */
package com.ixreno.support.log;

import android.util.Log;

public class AppLog {
    private static final String TAG = "ixreno";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
