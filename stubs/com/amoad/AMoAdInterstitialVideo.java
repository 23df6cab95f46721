// Stand-in for an ad network's interstitial video (ad networks are not rebuilt): a load succeeds
// at once, and with no slot id finds no ad; a shown video starts, completes and is dismissed.
// Callbacks come on the main thread, as the network's do.
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AMoAdInterstitialVideo {
    public interface Listener {
        void onLoad(AMoAdInterstitialVideo video, AdResult result);

        void onStart(AMoAdInterstitialVideo video);

        void onComplete(AMoAdInterstitialVideo video);

        void onFailed(AMoAdInterstitialVideo video);

        void onShown(AMoAdInterstitialVideo video);

        void onDismissed(AMoAdInterstitialVideo video);

        void onClick(AMoAdInterstitialVideo video);
    }

    private final String sid;
    private Listener listener;
    private boolean loaded;

    public AMoAdInterstitialVideo(Context context, String sid) {
        this.sid = sid;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        post(new Runnable() {
            public void run() {
                loaded = !TextUtils.isEmpty(sid);
                listener.onLoad(AMoAdInterstitialVideo.this, loaded ? AdResult.Success : AdResult.Empty);
            }
        });
    }

    public void show() {
        final boolean ready = loaded;
        loaded = false;
        post(new Runnable() {
            public void run() {
                if (!ready) {
                    listener.onFailed(AMoAdInterstitialVideo.this);
                    return;
                }
                listener.onShown(AMoAdInterstitialVideo.this);
                listener.onStart(AMoAdInterstitialVideo.this);
                listener.onComplete(AMoAdInterstitialVideo.this);
                listener.onDismissed(AMoAdInterstitialVideo.this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
