/*
 * Told when a native ad's video starts, finishes or fails, each time with its ad id.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunNativeAdVideoListener {
    void onNativeAdViewPlayStart(String adId);

    void onNativeAdViewPlayFinish(String adId);

    void onNativeAdViewPlayFail(String adId, AdfurikunMovieError error);
}
