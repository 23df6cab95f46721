// Stand-in for an ad service's helper library: the size in pixels of the Activity's top view,
// or of the display while that view is not laid out yet.
package com.glossomadslib.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;

public class GlossomAdsUtils {
    public static int[] getTopParentViewSize(Activity activity) {
        View top = activity.getWindow().getDecorView();
        if (top.getWidth() > 0 && top.getHeight() > 0) {
            return new int[] { top.getWidth(), top.getHeight() };
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }
}
