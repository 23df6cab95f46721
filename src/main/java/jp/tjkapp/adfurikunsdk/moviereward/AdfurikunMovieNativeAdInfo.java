package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * A loaded native ad: the worker that holds it, ready to be handed to the player view.
 */
public class AdfurikunMovieNativeAdInfo {
    /**
     * This is package-private, so apps pass the info on to prepare() but cannot reach the worker.
     */
    final NativeAdWorker worker;

    AdfurikunMovieNativeAdInfo(NativeAdWorker worker) {
        this.worker = worker;
    }

    public String getAdnetworkKey() {
        return worker.worker.getAdnetworkKey();
    }
}
