/*
 * Exercises two AdnetworkWorker subclasses directly by giving them options, preloading and
 * playing, and records each Listener callback as a word in one list. The shared helper configures
 * a worker in a fixed order, options, reward flag, listener, init and then preload, and runs the
 * main looper so load results arrive. One test feeds raw events to AMoAdInterstitialVideoListener
 * by hand to check which of them become callbacks and how often.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.amoad.AMoAdInterstitialVideo;
import com.amoad.AdResult;
import com.facebook.ads.RewardedVideoAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    /**
     * Filled by recorder; each test gets a fresh list with its own instance.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Maps every worker callback to a fixed word; play errors carry their numeric code so a test
     * can match it.
     */
    private final AdnetworkWorker.Listener recorder = new AdnetworkWorker.Listener() {
        public void onLoadSuccess(AdnetworkWorker worker) { heard.add("loaded"); }
        public void onLoadFail(AdnetworkWorker worker) { heard.add("load failed"); }
        public void onStart(AdnetworkWorker worker) { heard.add("start"); }
        public void onFinish(AdnetworkWorker worker) { heard.add("finish"); }
        public void onClose(AdnetworkWorker worker) { heard.add("close"); }
        public void onPlayError(AdnetworkWorker worker, int code, String message) { heard.add("error " + code); }
    };

    @Before
    public void setUp() {
        // Initialises the SDK with a fully set-up Activity before each test, ahead of any worker
        // being built.
        AdfurikunSdk.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * The options hold a single key/value pair, so a test passes either the one option a network
     * reads or an unrelated key to see it stay unloaded. isEnable() is asserted after initWorker()
     * and before preload(), so a worker that cannot run fails here rather than later.
     */
    private <T extends AdnetworkWorker> T loaded(T worker, boolean reward, String key, String value) {
        Bundle options = new Bundle();
        options.putString(key, value);
        worker.setOptions(options);
        worker.setReward(reward);
        worker.setListener(recorder);
        worker.initWorker();
        assertTrue(worker.isEnable());
        worker.preload();
        idle();
        return worker;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void network6016PlaysRewardAndInterstitialAds() {
        // The same flow runs for a reward and a non-reward worker; the log is cleared on each pass
        // so both expect the same four callbacks.
        for (boolean reward : new boolean[] {true, false}) {
            heard.clear();
            AdnetworkWorker worker = loaded(new AdnetworkWorker_6016(), reward, "placement_id", "p");
            assertTrue(worker.isPrepared());
            worker.play();
            // isPrepared() turns false as soon as play() returns, before the looper runs any
            // playback callback.
            assertFalse(worker.isPrepared());
            idle();
            assertEquals(List.of("loaded", "start", "finish", "close"), heard);
            assertFalse(worker.isPlaying());
        }
    }

    @Test
    public void network6016WithoutAPlacementLoadsNothing() {
        // With only an unrelated option, preload neither loads nor reports a failure, so the log
        // stays empty.
        AdnetworkWorker worker = loaded(new AdnetworkWorker_6016(), true, "other", "p");
        assertFalse(worker.isPrepared());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void network6016ReportsAnErrorWhilePlayingAndStopsPlaying() throws Exception {
        AdnetworkWorker worker = loaded(new AdnetworkWorker_6016(), true, "placement_id", "p");
        // Reaches the private RewardedVideoAd by reflection and destroys it, so the following
        // play() fails inside that ad object.
        Field ad = AdnetworkWorker_6016.class.getDeclaredField("mRewardAd");
        ad.setAccessible(true);
        ((RewardedVideoAd) ad.get(worker)).destroy();
        worker.play();
        // play() sets playing at once; the error arrives only when the looper runs, and playing is
        // cleared after it.
        assertTrue(worker.isPlaying());
        idle();
        // The failure is logged as a play error with code 2001, with no start, finish or close.
        assertEquals(List.of("loaded", "error 2001"), heard);
        assertFalse(worker.isPlaying());
    }

    @Test
    public void network6010LoadsAndPlaysThroughItsListener() {
        // Preloaded as a non-reward worker with the "sid" option.
        AdnetworkWorker_6010 worker = loaded(new AdnetworkWorker_6010(), false, "sid", "s");
        assertTrue(worker.isPrepared());
        worker.play();
        idle();
        assertEquals(List.of("loaded", "start", "finish", "close"), heard);
        assertFalse(worker.isPlaying());
    }

    @Test
    public void network6010ReportsFailedAndEmptyLoadsStartAndCompleteOnceAndFailedPlays() {
        // The worker gets only a listener, with no options or init, because events are fed
        // straight to the listener object below.
        AdnetworkWorker_6010 worker = new AdnetworkWorker_6010();
        worker.setListener(recorder);
        AMoAdInterstitialVideo video = new AMoAdInterstitialVideo(null, "s");
        AMoAdInterstitialVideoListener listener = new AMoAdInterstitialVideoListener(worker);
        // Both a Failure and an Empty result are each logged as one load failure.
        listener.onLoad(video, AdResult.Failure);
        listener.onLoad(video, AdResult.Empty);
        listener.onStart(video);
        // The second onComplete() and the onStart() after it add nothing: the expected log holds
        // start and finish once each.
        listener.onComplete(video);
        listener.onComplete(video);
        listener.onStart(video);
        // Playing is set before onFailed(), which is expected to log "error 0" and leave the
        // worker not playing.
        worker.setPlaying(true);
        listener.onFailed(video);
        assertEquals(List.of("load failed", "load failed", "start", "finish", "error 0"), heard);
        assertFalse(worker.isPlaying());
    }
}
