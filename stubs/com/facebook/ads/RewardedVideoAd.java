// Stand-in for an ad network's rewarded video: shown means impression, completion, close.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends StandInAd {
    public S2SRewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void setAdListener(S2SRewardedVideoAdListener listener) {
        this.listener = listener;
    }

    void onLoaded() {
        listener.onAdLoaded(this);
    }

    /**
     * Unlike the real SDK, no video plays, and the server reward always succeeds.
     */
    void onShown() {
        listener.onLoggingImpression(this);
        listener.onRewardedVideoCompleted();
        listener.onRewardServerSuccess();
        listener.onRewardedVideoClosed();
    }

    void onError(AdError error) {
        listener.onError(this, error);
    }
}
