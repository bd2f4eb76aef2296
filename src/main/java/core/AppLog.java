package core;

import android.util.Log;

/**
 * The SDK's log switch and its plain log calls. The loggers copy enabled when their class loads.
 */
public class AppLog {

    public static boolean enabled = true;

    private static final String TAG = "W18SDK";

    public static void log(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    /** Writes a line that is kept in release logs too. */
    public static void write(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }
}
