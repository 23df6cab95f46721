/*
 * Sits between one AdnetworkWorker and the ad's listeners. Load success becomes an
 * AdfurikunMovieNativeAdInfo, a load failure becomes a NO_AD error, and play errors become
 * PLAY_FAILED, all tagged with the ad id. A callback that arrives with no listener set is dropped,
 * and a close is only logged.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Joins one ad-network worker to a native ad: its load notifications go to the load listener,
 * its play notifications to the video listener handed on by {@link #setVideoListener}.
 */
class NativeAdWorker implements AdnetworkWorker.Listener {
    final String adId;
    final AdnetworkWorker worker;
    AdfurikunNativeAdLoadListener loadListener;
    private AdfurikunNativeAdVideoListener videoListener;

    NativeAdWorker(String adId, AdnetworkWorker worker) {
        this.adId = adId;
        this.worker = worker;
        // Replaces whatever listener the worker had, so it reports only to the newest
        // NativeAdWorker built around it.
        worker.setListener(this);
    }

    void setVideoListener(AdfurikunNativeAdVideoListener listener) {
        videoListener = listener;
    }

    @Override
    public void onLoadSuccess(AdnetworkWorker worker) {
        if (loadListener != null) {
            // Each success makes a new info that points back at this object, so the player view
            // can reach the worker through it.
            loadListener.onNativeAdLoadFinish(new AdfurikunMovieNativeAdInfo(this), adId);
        }
    }

    @Override
    public void onLoadFail(AdnetworkWorker worker) {
        if (loadListener != null) {
            loadListener.onNativeAdLoadError(new AdfurikunMovieError(AdfurikunMovieError.ErrorType.NO_AD, worker.logPrefix()), adId);
        }
    }

    @Override
    public void onStart(AdnetworkWorker worker) {
        if (videoListener != null) {
            videoListener.onNativeAdViewPlayStart(adId);
        }
    }

    @Override
    public void onFinish(AdnetworkWorker worker) {
        if (videoListener != null) {
            videoListener.onNativeAdViewPlayFinish(adId);
        }
    }

    @Override
    public void onClose(AdnetworkWorker worker) {
        LogUtil.detail("adfurikun", worker.logPrefix() + " : closed");
    }

    @Override
    public void onPlayError(AdnetworkWorker worker, int code, String message) {
        if (videoListener != null) {
            // Code and message are joined by a space, e.g. code 0 and message failed give the text
            // 0 failed.
            videoListener.onNativeAdViewPlayFail(adId, new AdfurikunMovieError(AdfurikunMovieError.ErrorType.PLAY_FAILED, code + " " + message));
        }
    }
}
