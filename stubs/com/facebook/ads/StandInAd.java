// Stand-in for an ad network's SDK: the shared part of its ads. An ad loads and plays at once;
// its callbacks come on the main thread, as the network's do. A destroyed ad reports an error.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

abstract class StandInAd implements Ad {
    private final String placementId;
    private boolean loaded;
    private boolean destroyed;

    StandInAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void loadAd() {
        post(new Runnable() {
            public void run() {
                if (destroyed) {
                    onError(new AdError(1001, "ad destroyed"));
                    return;
                }
                loaded = true;
                onLoaded();
            }
        });
    }

    public boolean show() {
        if (!loaded || destroyed) {
            post(new Runnable() {
                public void run() {
                    onError(new AdError(2001, "ad not ready"));
                }
            });
            return false;
        }
        loaded = false;
        post(new Runnable() {
            public void run() {
                onShown();
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }

    abstract void onLoaded();

    abstract void onShown();

    abstract void onError(AdError error);

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
