/*
 * Wraps a video native ad for an Activity. The constructor registers this object for lifecycle
 * callbacks. load() asks the base object to fetch an ad, the internal load listener stores the
 * result in adInfo, and play() hands that result to the player view. Optionally the player view is
 * wrapped in a FrameLayout and placed in a shared RelativeLayout root laid over the Activity
 * content; move, setGravity and fitWidth find it there by tag and resize and reposition it. Most
 * work is posted to the UI thread, and remove() tears everything down and unregisters the
 * observer.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.glossomadslib.util.GlossomAdsUtils;
import com.glossomadslib.util.HandlerUtils;

import java.util.Map;

public class AdfurikunMovieNativeAd extends AdfurikunLifeCycleObserver {

    private static String LOG_TAG = "AdfurikunMovieNativeAd";
    /**
     * Holds the last successfully loaded ad. It is set only by the internal load listener and
     * cleared by prepareAd, so isPrepared() is true only between a successful load and the next
     * play.
     */
    private AdfurikunMovieNativeAdInfo adInfo;
    private AdfurikunNativeAdLoadListener loadListener;
    private AdfurikunNativeAdVideoListener videoListener;
    private AdfurikunViewHolder viewHolder;
    private AdfurikunMovieNativeAdBase nativeAdBase;
    /**
     * Created lazily and reused. It is the only path in this class that sets adInfo, and it
     * forwards results to loadListener.
     */
    private AdfurikunNativeAdLoadListener internalLoadListener;
    private AdfurikunNativeAdMoviePlayerView playerView;
    private String tag = "0";
    private String adId;
    /**
     * Stays null until overlayOnActivity wraps the player view. remove() nulls it again once it is
     * detached.
     */
    private FrameLayout overlayLayout = null;

    public AdfurikunMovieNativeAd(Activity activity, String adId) {
        // Defaults to a 320x180 ad and, through the next constructor, the tag "0".
        this(activity, adId, 320, 180);
    }

    public AdfurikunMovieNativeAd(Activity activity, String adId, int width, int height) {
        this(activity, adId, width, height, "0");
    }

    public AdfurikunMovieNativeAd(Activity activity, String adId, int width, int height, String tag) {
        // On a null activity every field except tag stays null and no observer is registered.
        if (activity == null) {
            Log.e(LOG_TAG, "activity is null can not init!");
            return;
        }

        // Must run before AdfurikunSdk.getInstance() is used below to register the observer.
        AdfurikunSdk.init(activity);

        // ネイティブ広告クラスにタグを登録
        this.tag = tag;

        this.adId = adId;

        name = "AdfurikunMovieNativeAd";
        this.activity = activity;
        // The same view holder is passed to both the base and the player view. changeAdSize later
        // updates its width and height in place.
        this.viewHolder = Util.createViewHolder(activity, width, height);
        this.nativeAdBase = new AdfurikunMovieNativeAdBase(adId, this.viewHolder);
        this.playerView = new AdfurikunNativeAdMoviePlayerView(activity, this.adId, this.viewHolder);

        // ライフサイクル通知
        AdfurikunSdk.getInstance().addObserver(this);
    }

    public String getTag () {
        return tag;
    }

    public void setIsAutoCenterAlign(boolean autoCenterAlign) {
        if (playerView != null) {
            playerView.isAutoCenterAlign = autoCenterAlign;
        }
    }

    /**
     * このメソッドはライフサイクルフックです。
     * アプリのOnResume
     */
    @Override
    public void onResume() {

        // Both objects are resumed on the UI thread, and each is null-checked because remove() may
        // already have cleared them.
        HandlerUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                if(nativeAdBase != null){
                    nativeAdBase.resume();
                }
                if(hasPlayerView()) {
                    playerView.resume();
                }
            }
        });
    }

    /**
     * このメソッドはライフサイクルフックです。
     * アプリのOnPause
     */
    @Override
    public void onPause() {

        HandlerUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                if(nativeAdBase != null){
                    nativeAdBase.pause();
                }

                if(hasPlayerView()) {
                    playerView.pause();
                }
            }
        });
    }

    /**
     * このメソッドはライフサイクルフックです。
     * アプリのOnStart
     */
    @Override
    public void onStart() {
    }

    /**
     * このメソッドはライフサイクルフックです。
     * アプリのOnStop
     */
    @Override
    public void onStop() {
    }

    /**
     * このメソッドはライフサイクルフックです。
     * アプリのOnDestroy
     */
    @Override
    public void onDestroy() {
    }

    /**
     * Only starts the fetch. The ad reaches adInfo only if setAdfurikunNativeAdLoadListener was
     * called first, because that is where the internal listener is attached to nativeAdBase.
     */
    public synchronized void load() {
        HandlerUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                if(nativeAdBase != null) {
                    nativeAdBase.load();
                }
            }
        });
    }

    public synchronized boolean isPrepared() {
        return adInfo != null;
    }

    public synchronized void play() {
        play(null);
    }

    /**
     * Options may be null. prepareAd runs first so the player gets the freshly loaded ad and the
     * video listener before playing.
     */
    public synchronized void play(final Map<String, String> options) {
        HandlerUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                if(hasPlayerView()) {
                    prepareAd();
                    playerView.play(options);
                }
            }
        });
    }

    /**
     * Unlike play and pause, this calls the player directly on the caller's thread.
     */
    public synchronized void pauseByOperation() {
        if(hasPlayerView()) {
            playerView.pauseByOperation();
        }
    }

    /**
     * The cast at the overlay step holds because overlayOnActivity always gives the overlay
     * RelativeLayout params.
     */
    public synchronized void changeAdSize(final int width, final int height) {
        HandlerUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                if(viewHolder != null) {
                    viewHolder.setWidth(width);
                    viewHolder.setHeight(height);
                }
                if(overlayLayout != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();
                    layoutParams.width = width;
                    layoutParams.height = height;
                    overlayLayout.setLayoutParams(layoutParams);
                }
                if(hasPlayerView()) {
                    playerView.changeAdSize(width, height);
                }
            }
        });
    }

    public synchronized void pause() {
        onPause();
    }

    public synchronized void resume() {
        onResume();
    }

    /**
     * Teardown order: destroy the player, detach the overlay from its parent, destroy the base,
     * unregister the observer, then drop listeners and state. Afterwards play, load and the
     * lifecycle hooks do nothing because their null checks fail.
     */
    public synchronized void remove() {
        HandlerUtils.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                if(hasPlayerView()) {
                    playerView.destroy();
                    playerView = null;
                }

                if(overlayLayout != null) {
                    if(overlayLayout.getParent() != null) {
                        ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
                        // The field is cleared only when the overlay had a parent. An overlay that
                        // was never attached keeps its reference.
                        overlayLayout = null;
                    }
                }

                if(nativeAdBase != null) {
                    nativeAdBase.destroy();
                }
                AdfurikunSdk.getInstance().removeObserver(AdfurikunMovieNativeAd.this);

                loadListener = null;
                internalLoadListener = null;
                videoListener = null;
                adInfo = null;
                viewHolder = null;
                nativeAdBase = null;
            }
        });
    }

    public synchronized View getNativeAdView() {
        return playerView;
    }

    /**
     * Destroys the player but keeps the reference, so hasPlayerView() stays true and later calls
     * still reach the destroyed view.
     */
    public synchronized void releaseNativeAdView () {
        if(hasPlayerView()) {
            playerView.destroy();
        }
    }

    /**
     * Replacing the listener keeps the same internal listener instance, which then forwards to the
     * new one.
     */
    public void setAdfurikunNativeAdLoadListener(AdfurikunNativeAdLoadListener listener) {
        loadListener = listener;
        if (nativeAdBase != null) {
            nativeAdBase.setLoadListener(getInternalLoadListener());
        }
    }

    private AdfurikunNativeAdLoadListener getInternalLoadListener() {
        if (internalLoadListener == null) {
            internalLoadListener = new AdfurikunNativeAdLoadListener() {
                @Override
                public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo info, String tag) {
                    // A null info is only logged: adInfo is unchanged and the app's listener gets
                    // neither a finish nor an error callback.
                    if (info != null) {
                        adInfo = info;
                        if (loadListener != null) {
                            loadListener.onNativeAdLoadFinish(info, tag);
                        }
                    } else {
                        Log.d("adfurikun", "onNativeAdLoadFinish adInfo is null");
                    }
                }

                @Override
                public void onNativeAdLoadError(AdfurikunMovieError adError, String tag) {
                    if (loadListener != null) {
                        loadListener.onNativeAdLoadError(adError, tag);
                    }
                }
            };
        }
        return internalLoadListener;
    }

    public void setAdfurikunNativeAdVideoListener(AdfurikunNativeAdVideoListener listener) {
        videoListener = listener;
    }

    /**
     * adInfo is consumed even when it was null. A second play() without a new load therefore plays
     * without calling prepare again.
     */
    private void prepareAd() {
        if (adInfo != null) {
            playerView.prepare(adInfo);
            if(videoListener != null) {
                playerView.setAdfurikunNativeAdVideoListener(videoListener);
            }
        }
        adInfo = null;
    }

    private boolean hasPlayerView() {
        return playerView != null;
    }

    /**
     * Does nothing unless both a video listener and a worker are present.
     */
    protected void attachVideoListener(NativeAdWorker aw) {
        if (videoListener != null) {
            if (aw != null) {
                aw.setVideoListener(videoListener);
            }
        }
    }

    /**
     * Static and synchronized so that every instance for the same window finds or creates the
     * single root tagged view. addContentView lays it over the Activity's existing content,
     * matching the parent's size.
     */
    private static synchronized RelativeLayout getOrCreateRootLayout(Activity activity) {
        Window window = activity.getWindow();
        View v = window.getDecorView();
        RelativeLayout rootLayout = (RelativeLayout) v.findViewWithTag("AdfurikunMoiveNativeViewRoot");
        if (rootLayout == null) {
            FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootLayout = new RelativeLayout(activity);
            rootLayout.setTag("AdfurikunMoiveNativeViewRoot");
            activity.addContentView(rootLayout, rootLayoutParams);
        }
        return rootLayout;
    }

    public synchronized void overlayOnActivity() {
        overlayOnActivity(0, 0);
    }

    /**
     * Width and height are read from the view holder on the caller's thread, before the UI
     * runnable runs.
     */
    public synchronized void overlayOnActivity(int offsetX, int offsetY) {

        if (activity == null || viewHolder == null) {
            return;
        }

        // 指定したオフセットにレイアウトを固定します
        final int leftMargin = offsetX;
        final int topMargin = offsetY;
        final int width = viewHolder.getWidth();
        final int height = viewHolder.getHeight();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View adView = getNativeAdView();
                if (adView == null) {
                    return;
                }
                // Activityに追加済みでない場合は、オーバーレイ用のViewGroupを生成する。
                if (overlayLayout == null) {
                    overlayLayout = new FrameLayout(activity);
                    overlayLayout.addView(adView);
                    overlayLayout.setTag(getViewTag());
                }
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = leftMargin;
                lp.topMargin = topMargin;
                lp.width = width;
                lp.height = height;
                overlayLayout.setLayoutParams(lp);

                RelativeLayout rootLayout = getOrCreateRootLayout(activity);
                // The tag is built from adId, so if a view with the same adId tag is already in
                // the root, this overlay is not added again.
                View view = rootLayout.findViewWithTag(getViewTag());
                if (view == null) {
                    rootLayout.addView(overlayLayout);
                }
            }
        });
    }

    /**
     * Looks the overlay up by tag in the root rather than using the field, so nothing moves unless
     * the overlay is attached there.
     */
    public synchronized void move(final int offsetX, final int offsetY) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout rootLayout = getOrCreateRootLayout(activity);
                FrameLayout overlayLayout = rootLayout.findViewWithTag(getViewTag());
                if (overlayLayout != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();
                    lp.leftMargin = offsetX;
                    lp.topMargin = offsetY;
                    overlayLayout.setLayoutParams(lp);
                }
            }
        });
    }

    public synchronized void setGravity(final int alignX, final int alignY) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen size is the top parent view size returned by GlossomAdsUtils, read on
                // the UI thread here.
                Point sp = getScreenSize(activity);
                setGravity(alignX, alignY, sp.x, sp.y);
            }
        });
    }

    public synchronized void setGravity(final int alignX, final int alignY, final float activityWidth, final float activityHeight) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout rootLayout = getOrCreateRootLayout(activity);
                FrameLayout overlayLayout = rootLayout.findViewWithTag(getViewTag());
                if (overlayLayout != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();

                    // Dividing and then multiplying by activityWidth returns lp.width, up to
                    // rounding, so the size stays as it is. For example, lp.width 320 on a width
                    // of 1080 stays 320, and center alignment gives offsetX (1080-320)/2 = 380.
                    double widthPer = (double) lp.width / activityWidth;
                    double heightPer = (double) lp.height / activityHeight;
                    int activityScaledWidth = (int) (activityWidth * widthPer);
                    int activityScaledHeight = (int) (activityHeight * heightPer);

                    int offsetX = (int) (calculateAlignOffset(alignX, activityWidth, activityScaledWidth));
                    int offsetY = (int) (calculateAlignOffset(alignY, activityHeight, activityScaledHeight));

                    // Both calls post further UI runnables, so the size and position apply after
                    // this runnable finishes.
                    changeAdSize(activityScaledWidth, activityScaledHeight);
                    move(offsetX, offsetY);
                }
            }
        });
    }

    public synchronized void fitWidth(int alignY) {
        if (activity == null) {
            return;
        }
        // Unlike setGravity, the screen size is read here on the caller's thread.
        Point sp = getScreenSize(activity);
        fitWidth(alignY, sp.y);
    }

    public synchronized void fitWidth(final int alignY, final float activityHeight) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout rootLayout = getOrCreateRootLayout(activity);
                FrameLayout overlayLayout = rootLayout.findViewWithTag(getViewTag());
                if (overlayLayout != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlayLayout.getLayoutParams();
                    // Keeps the current aspect ratio while stretching to screen width. Example:
                    // 320x180 on a width of 1080 gives ratio 0.5625 and newHeight 607; with align
                    // 2 and height 1920, offsetY is 1920-607 = 1313.
                    double heightPer = (double) lp.height / lp.width;

                    Point screenSize = getScreenSize(activity);
                    int newHeight = (int) (screenSize.x * heightPer);
                    int offsetY = (int) (calculateAlignOffset(alignY, activityHeight, newHeight));
                    changeAdSize(screenSize.x, newHeight);
                    move(0, offsetY);
                }
            }
        });
    }

    private Point getScreenSize(Activity activity) {
        int[] sizes = GlossomAdsUtils.getTopParentViewSize(activity);
        // Index 0 is taken as the width and index 1 as the height.
        return new Point(sizes[0], sizes[1]);
    }

    private String getViewTag() {
        // One tag per adId, shared by the overlay wrapper and every lookup in the root layout.
        return "AdfurikunMoiveNativeView_" + adId;
    }

    // align: 0 = start, 1 = center, 2 = end
    private float calculateAlignOffset(int align, float p1, float p2) {
        float offset = 0;
        // Any align value other than 1 or 2 leaves the offset at 0, the same as start. A negative
        // result is possible when the view is larger than the space, for example center with 300
        // and 400 gives -50.
        switch (align) {
            case 0:
                break;
            case 1:
                offset = (p1 - p2) / 2;
                break;
            case 2:
                offset = (p1 - p2);
                break;
        }
        return offset;
    }
}
