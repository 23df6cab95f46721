// Stand-in for an ad network's SDK settings: kept in memory; test mode is never on.
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdSettings {
    public enum TestAdType { VIDEO_HD_16_9_46S_APP_INSTALL }

    static boolean videoAutoplay;
    static boolean videoAutoplayOnMobile;
    static TestAdType testAdType;
    static final List<String> testDevices = new ArrayList<String>();

    public static void setVideoAutoplay(boolean autoplay) {
        videoAutoplay = autoplay;
    }

    public static void setVideoAutoplayOnMobile(boolean autoplay) {
        videoAutoplayOnMobile = autoplay;
    }

    public static boolean isTestMode(Context context) {
        return false;
    }

    public static void setTestAdType(TestAdType type) {
        testAdType = type;
    }

    public static void addTestDevice(String deviceHash) {
        testDevices.add(deviceHash);
    }
}
