/*
 * Drives AdfurikunMovieNativeAd inside a Robolectric Activity and checks, through the order of
 * callbacks recorded in one list, how it loads, plays, is laid out on the Activity's window and is
 * removed. Each test builds an ad whose listeners append a short word to the shared list, calls
 * the ad, then runs the main looper so posted callbacks fire before asserting. A paused Activity,
 * or a paused ad, holds load and play back until resume, and an ad id no network serves ends in a
 * load error.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Callback log shared by both listeners; JUnit creates a new test instance for each test
     * method, so entries never carry over between tests.
     */
    private final List<String> heard = new ArrayList<String>();
    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so each ad starts with a
        // resumed host, which the pause test needs in order to pause it.
        controller = Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Builds a 320-by-180 ad for the given id and hooks both listeners to the log; load results
     * are logged with the info's network key, so a load of "ad_6016_reward" is expected as "loaded
     * 6016".
     */
    private AdfurikunMovieNativeAd ad(String adId) {
        AdfurikunMovieNativeAd ad = new AdfurikunMovieNativeAd(controller.get(), adId, 320, 180, "tag");
        ad.setAdfurikunNativeAdLoadListener(new AdfurikunNativeAdLoadListener() {
            public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo info, String tag) {
                heard.add("loaded " + info.getAdnetworkKey());
            }
            public void onNativeAdLoadError(AdfurikunMovieError error, String tag) {
                heard.add("error " + error.getErrorType());
            }
        });
        ad.setAdfurikunNativeAdVideoListener(new AdfurikunNativeAdVideoListener() {
            public void onNativeAdViewPlayStart(String adId) { heard.add("start"); }
            public void onNativeAdViewPlayFinish(String adId) { heard.add("finish"); }
            public void onNativeAdViewPlayFail(String adId, AdfurikunMovieError error) { heard.add("fail"); }
        });
        return ad;
    }

    /**
     * Runs every task queued on the main looper, so callbacks the SDK posts there have fired
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the decor view for the tag built from the fixed prefix, exactly as spelt, plus the
     * ad id; it returns null once the view is gone, which the removal check relies on.
     */
    private View overlay(String adId) {
        return controller.get().getWindow().getDecorView().findViewWithTag("AdfurikunMoiveNativeView_" + adId);
    }

    /**
     * The cast throws if the overlay is missing or its parent uses another kind of layout params.
     */
    private RelativeLayout.LayoutParams placed(String adId) {
        return (RelativeLayout.LayoutParams) overlay(adId).getLayoutParams();
    }

    @Test
    public void anAdLoadsPlaysIsPlacedOnTheActivityAndRemoved() {
        AdfurikunMovieNativeAd ad = ad("ad_6016_reward");
        ad.load();
        idle();
        assertEquals(List.of("loaded 6016"), heard);
        assertTrue(ad.isPrepared());

        // The second argument is expected as the top margin, while the width stays at the 320 the
        // ad was built with.
        ad.overlayOnActivity(10, 20);
        idle();
        assertEquals(320, placed("ad_6016_reward").width);
        assertEquals(20, placed("ad_6016_reward").topMargin);

        ad.play();
        idle();
        assertEquals(List.of("loaded 6016", "start", "finish"), heard);
        // Playing consumes the loaded ad, so isPrepared() is false afterwards.
        assertFalse(ad.isPrepared());

        // The expected margins are the given size less the 320-by-180 view: (1080 − 320) / 2 = 380
        // and 1920 − 180 = 1740.
        ad.setGravity(1, 2, 1080f, 1920f);
        idle();
        assertEquals(380, placed("ad_6016_reward").leftMargin);
        assertEquals(1740, placed("ad_6016_reward").topMargin);

        // The full width comes from the SDK's own measure of the top parent view, so the assertion
        // follows whatever window size Robolectric provides.
        int screenWidth = com.glossomadslib.util.GlossomAdsUtils.getTopParentViewSize(controller.get())[0];
        ad.fitWidth(0, 1000f);
        idle();
        assertEquals(screenWidth, placed("ad_6016_reward").width);
        // The height keeps the built ratio, 180 / 320 = 0.5625, truncated by the int cast.
        assertEquals((int) (screenWidth * 0.5625), placed("ad_6016_reward").height);
        assertEquals(0, placed("ad_6016_reward").leftMargin);

        ad.remove();
        idle();
        assertNull(overlay("ad_6016_reward"));
        assertNull(ad.getNativeAdView());
    }

    @Test
    public void whileTheActivityIsPausedLoadAndPlayWaitForItsResume() {
        AdfurikunMovieNativeAd ad = ad("ad_6010");
        // Pausing the Activity before load() holds the load back: nothing is logged until resume.
        controller.pause();
        ad.load();
        idle();
        assertTrue(heard.isEmpty());
        controller.resume();
        idle();
        assertEquals(List.of("loaded 6010"), heard);

        // ad.pause() on its own, with the Activity still resumed, also holds play() back until
        // ad.resume().
        ad.pause();
        ad.play();
        idle();
        assertEquals(1, heard.size());
        ad.resume();
        idle();
        assertEquals(List.of("loaded 6010", "start", "finish"), heard);
    }

    @Test
    public void anAdIdNoNetworkServesIsALoadError() {
        ad("unknown").load();
        idle();
        assertEquals(List.of("error INVALID_AD_ID"), heard);
    }
}
