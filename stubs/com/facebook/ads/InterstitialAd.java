// Stand-in for an ad network's interstitial: shown means displayed, impression, dismissed.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInAd {
    public InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    void onLoaded() {
        listener.onAdLoaded(this);
    }

    /**
     * Unlike the real SDK, dismissal follows display at once, with no user action.
     */
    void onShown() {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        listener.onInterstitialDismissed(this);
    }

    void onError(AdError error) {
        listener.onError(this, error);
    }
}
