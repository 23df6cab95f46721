/*
 * Turns an ad id into a loading ad-network worker. load reads this id's entry from the settings
 * resource and builds the worker named by its adnetworkKey. It copies the entry's options and
 * reward flag onto the worker, then wraps it in a NativeAdWorker that forwards load results to the
 * load listener. Failures before preload reach the listener as errors tagged with the ad id, and
 * pause and resume gate load.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Loads the ad of one ad id. Which network serves the id, with its options, comes from
 * adnetwork_settings.json beside this class. A load asked for while paused waits for resume.
 */
class AdfurikunMovieNativeAdBase {
    private static final String SETTINGS = "adnetwork_settings.json";

    private final String adId;
    private AdfurikunNativeAdLoadListener loadListener;
    private NativeAdWorker nativeAdWorker;
    private boolean paused = false;
    private boolean loadPending = false;

    AdfurikunMovieNativeAdBase(String adId, AdfurikunViewHolder viewHolder) {
        this.adId = adId;
    }

    void setLoadListener(AdfurikunNativeAdLoadListener listener) {
        loadListener = listener;
        // Also hands the listener to a worker already made, so a listener set after load still
        // hears that load's result.
        if (nativeAdWorker != null) {
            nativeAdWorker.loadListener = listener;
        }
    }

    void load() {
        if (paused) {
            // Only one deferred load is kept, however many calls arrive while paused.
            loadPending = true;
            return;
        }
        JSONObject setting = loadSetting();
        // A missing entry and an unknown network key both end as INVALID_AD_ID.
        AdnetworkWorker worker = setting == null ? null : createWorker(setting.optString("adnetworkKey"));
        if (worker == null) {
            loadError(AdfurikunMovieError.ErrorType.INVALID_AD_ID, "no ad network for " + adId);
            return;
        }
        Bundle options = new Bundle();
        JSONObject jOptions = setting.optJSONObject("options");
        if (jOptions != null) {
            for (Iterator<String> keys = jOptions.keys(); keys.hasNext();) {
                String key = keys.next();
                // Every option is stored as a string; optString turns numbers and booleans into
                // their text.
                options.putString(key, jOptions.optString(key));
            }
        }
        worker.setOptions(options);
        // reward defaults to true when the entry lacks it.
        worker.setReward(setting.optBoolean("reward", true));
        // A reload destroys the previous worker first, so one id holds at most one worker.
        if (nativeAdWorker != null) {
            nativeAdWorker.worker.destroy();
        }
        nativeAdWorker = new NativeAdWorker(adId, worker);
        nativeAdWorker.loadListener = loadListener;
        worker.initWorker();
        if (!worker.isEnable()) {
            loadError(AdfurikunMovieError.ErrorType.ADNETWORK_DISABLED, worker.logPrefix());
            return;
        }
        worker.preload();
    }

    void resume() {
        paused = false;
        if (loadPending) {
            loadPending = false;
            // The deferred load runs once, with the settings as they are now.
            load();
        }
    }

    void pause() {
        paused = true;
    }

    void destroy() {
        if (nativeAdWorker != null) {
            nativeAdWorker.worker.destroy();
            nativeAdWorker = null;
        }
        loadListener = null;
    }

    private void loadError(AdfurikunMovieError.ErrorType type, String message) {
        if (loadListener != null) {
            loadListener.onNativeAdLoadError(new AdfurikunMovieError(type, message), adId);
        }
    }

    private JSONObject loadSetting() {
        try (InputStream in = AdfurikunMovieNativeAdBase.class.getResourceAsStream(SETTINGS);
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next()).optJSONObject(adId);
        } catch (Exception e) {
            LogUtil.debug_e("adfurikun", "can not read " + SETTINGS + ": " + e);
            return null;
        }
    }

    private static AdnetworkWorker createWorker(String adnetworkKey) {
        switch (adnetworkKey) {
            case "6016":
                return new AdnetworkWorker_6016();
            case "6010":
                return new AdnetworkWorker_6010();
            default:
                return null;
        }
    }
}
