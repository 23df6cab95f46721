package jp.tjkapp.adfurikunsdk.moviereward;

import android.util.Log;

/**
 * Log output of the ad package: debug and error lines, and detail lines at verbose level.
 */
final class LogUtil {
    private LogUtil() {}

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void detail(String tag, String message) {
        // Log.v lines appear only when the tag's log level allows verbose.
        Log.v(tag, message);
    }

    static void debug_e(String tag, String message) {
        Log.e(tag, message);
    }
}
