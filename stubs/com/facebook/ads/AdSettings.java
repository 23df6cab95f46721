// Stand-in for an ad network's SDK settings: the settings change nothing here; test mode is never on.
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    public enum TestAdType { VIDEO_HD_16_9_46S_APP_INSTALL }

    public static void setVideoAutoplay(boolean autoplay) {
    }

    public static void setVideoAutoplayOnMobile(boolean autoplay) {
    }

    public static boolean isTestMode(Context context) {
        return false;
    }

    public static void setTestAdType(TestAdType type) {
    }

    public static void addTestDevice(String deviceHash) {
    }
}
