/*
 * Told whether a native ad loaded; callers in this package pass its ad id as tag.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunNativeAdLoadListener {
    void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo info, String tag);

    void onNativeAdLoadError(AdfurikunMovieError error, String tag);
}
