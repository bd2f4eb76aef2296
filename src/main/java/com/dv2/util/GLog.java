/*
 * Thin wrappers over Log.d; the one-argument form logs under the fixed tag dv2.
 */
package com.dv2.util;

import android.util.Log;

/**
 * The app's debug log.
 */
public class GLog {

    private static final String TAG = "dv2";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
