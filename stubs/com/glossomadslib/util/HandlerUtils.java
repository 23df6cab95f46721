// Stand-in for an ad service's helper library (not served by any registry here): runs work on
// the UI thread, at once when already there.
package com.glossomadslib.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {
    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
