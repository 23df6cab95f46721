// Stand-in for an ad network's SDK: the rewarded video's callbacks, server-side reward included.
package com.facebook.ads;

public interface S2SRewardedVideoAdListener {
    void onRewardedVideoCompleted();

    void onLoggingImpression(Ad ad);

    void onRewardedVideoClosed();

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onRewardServerSuccess();

    void onRewardServerFailed();
}
