package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * The view a native ad plays in. The ad network shows the video itself; this view holds the
 * ad's place and size, and starts the prepared ad. A play asked for while paused waits for
 * resume; after a pause by the user's operation only a new play starts it.
 */
public class AdfurikunNativeAdMoviePlayerView extends FrameLayout {
    /** Whether the view is centred in its parent, or kept at its top left, when its size changes. */
    public boolean isAutoCenterAlign = true;

    private AdfurikunMovieNativeAdInfo info;
    private AdfurikunNativeAdVideoListener videoListener;
    private boolean paused = false;
    private boolean pausedByOperation = false;
    private boolean playPending = false;

    public AdfurikunNativeAdMoviePlayerView(Activity activity, String adId, AdfurikunViewHolder viewHolder) {
        super(activity);
        setBackgroundColor(Color.BLACK);
        // The holder's size is read only here; after this, changeAdSize sets it.
        setLayoutParams(new FrameLayout.LayoutParams(viewHolder.getWidth(), viewHolder.getHeight(), Gravity.CENTER));
    }

    public void prepare(AdfurikunMovieNativeAdInfo info) {
        this.info = info;
        // The listener is wired whichever of prepare and setAdfurikunNativeAdVideoListener comes
        // first.
        if (videoListener != null) {
            info.worker.setVideoListener(videoListener);
        }
    }

    public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
        videoListener = listener;
        if (info != null) {
            info.worker.setVideoListener(listener);
        }
    }

    public void play(Map<String, String> options) {
        // A new play clears a user's pause, so a play left pending can start on resume.
        pausedByOperation = false;
        if (paused) {
            // Only one play is kept; repeated plays while paused collapse into it.
            playPending = true;
            return;
        }
        start();
    }

    public void pause() {
        paused = true;
    }

    public void pauseByOperation() {
        pausedByOperation = true;
        pause();
    }

    public void resume() {
        paused = false;
        // After pauseByOperation, a pending play stays pending. The next play() clears the flag
        // and starts it.
        if (playPending && !pausedByOperation) {
            playPending = false;
            start();
        }
    }

    public void changeAdSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = isAutoCenterAlign ? Gravity.CENTER : Gravity.NO_GRAVITY;
        }
        setLayoutParams(params);
    }

    public void destroy() {
        if (info != null) {
            info.worker.worker.destroy();
            info = null;
        }
        videoListener = null;
        removeAllViews();
    }

    private void start() {
        // When nothing is prepared, start does nothing and no fail callback is sent.
        if (info != null && info.worker.worker.isPrepared()) {
            info.worker.worker.play();
        }
    }
}
