/*
 * Wraps Facebook Audience Network as adnetwork 6016 and serves either a rewarded video or an
 * interstitial, chosen by isRewardType(). initWorker must run first, because it sets mActivity and
 * placementId; without a non-empty placement_id, preload does nothing. Each preload creates a
 * fresh ad, and on load its listener destroys and replaces the stored ad; isPrepared and play only
 * look at that stored ad. The listeners turn SDK events into tracking and notify calls, and
 * isNotified, reset by play(), keeps start and finish reporting to one per play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.S2SRewardedVideoAdListener

internal open class AdnetworkWorker_6016: AdnetworkWorker() {
    /**
     * Written only by the load listeners, so it stays null until a load succeeds; only the field
     * matching isRewardType() is read.
     */
    private var mRewardAd: RewardedVideoAd? = null
    private var mInterAd: InterstitialAd? = null
    private var placementId: String? = null
    /**
     * Accessing this before initWorker assigns it throws, so setupAdSettings and both create
     * functions depend on initWorker having run.
     */
    private lateinit var mActivity: Activity

    override val adnetworkKey: String
        get() = "6016"

    override val adnetworkName: String
        get() = "Facebook Audience Networks"

    override val isProvideTestMode: Boolean
        get() = true

    override fun initWorker() {
        mActivity = AdfurikunSdk.getInstance().currentActivity
        val strId = options.getString("placement_id")
        if (strId != null && strId.isNotEmpty()) {
            placementId = strId
            setupAdSettings()
        } else {
            LogUtil.debug_e("adfurikun", logPrefix() + "initWorker - placement_id is null or empty. can not init.")
        }
    }

    private fun setupAdSettings() {
        AdSettings.setVideoAutoplay(true)
        AdSettings.setVideoAutoplayOnMobile(true)

        // Test ad type and test device are registered only when the SDK reports test mode for this
        // app context.
        if (AdSettings.isTestMode(mActivity.applicationContext)) {
            AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_46S_APP_INSTALL)
            AdSettings.addTestDevice(TestModeInfo.getFanHash())
        }
    }

    override fun isEnable(): Boolean {
        return checkEnable("6016", "com.facebook.ads.AdSettings")
    }

    /**
     * Each call builds a new ad object with its own listener. The isLoading guard keeps a second
     * load from starting while one is pending. The stored ad is replaced, and destroyed, only in
     * onAdLoaded.
     */
    override fun preload() {
        // placementId stays null when initWorker found no id, making this a no-op.
        placementId?.let {pid ->
            if (isRewardType()) {
                val ad = createRewardAd(pid)
                ad?.let {
                    // isLoading is cleared again by the listener's onAdLoaded or onError,
                    // whichever fires.
                    if (!it.isAdLoaded && !isLoading) {
                        isLoading = true
                        it.loadAd()
                    }
                }
            } else {
                val ad = createInterstitialAd(pid)
                ad?.let {
                    if (!it.isAdLoaded && !isLoading) {
                        isLoading = true
                        it.loadAd()
                    }
                }
            }
        }
    }

    override fun isPrepared(): Boolean {
        var isPrepared = false
        if (isRewardType()) {
            mRewardAd?.let {
                // True only for a loaded, non-invalidated ad while nothing is playing; it stays
                // false before the first successful load.
                isPrepared = it.isAdLoaded && !it.isAdInvalidated && !isPlaying()
            }
        } else {
            mInterAd?.let {
                isPrepared = it.isAdLoaded && !it.isAdInvalidated && !isPlaying()
            }
        }
        LogUtil.debug("adfurikun", logPrefix() + ": try isPrepared: " + isPrepared)

        return isPrepared
    }

    override fun play() {
        LogUtil.debug("adfurikun", logPrefix() + " : play")
        // Clears the flag so this play's impression and completion callbacks are reported.
        isNotified = false

        if (isRewardType()) {
            mRewardAd?.show()
        } else {
            mInterAd?.show()
        }
        // onError uses the playing state to decide whether an error is a playback error.
        setPlaying(true)
    }

    override fun destroy() {
        mRewardAd?.let {
            it.destroy()
            mRewardAd = null
        }

        mInterAd?.let {
            it.destroy()
            mInterAd = null
        }
    }

    private fun createRewardAd(placementId: String) : RewardedVideoAd {
        val ad = RewardedVideoAd(mActivity.applicationContext, placementId)

        ad.setAdListener(object: S2SRewardedVideoAdListener{
            override fun onRewardedVideoCompleted() {
                // The flag is raised after finishing, so a second completion callback is ignored.
                if (!isNotified) {
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onRewardedVideoCompleted")

                    setPlaying(false)
                    sendFinishTracking()
                    notifyFinish()

                    isNotified = true
                }
            }

            override fun onLoggingImpression(ad: Ad?) {
                if (!isNotified) {
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onLoggingImpression")

                    sendStartTracking()
                    notifyStart()
                }
            }

            // Close is not guarded by isNotified and always ends playback.
            override fun onRewardedVideoClosed() {
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onRewardedVideoClosed")
                notifyClose()
                finishPlaying()
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                // Clearing isLoading on any error lets the next preload start. Errors arriving
                // while nothing is playing produce no notification.
                isLoading = false

                if (isPlaying()) {
                    // When adError is null, the code falls back to 0 and the message to an empty
                    // string.
                    val code = adError?.errorCode ?: 0
                    val message = adError?.errorMessage ?: ""

                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onError $code $message")
                    notifyPlayError(code, message)
                    finishPlaying()
                }
            }

            override fun onAdLoaded(ad: Ad?) {
                isLoading = false
                ad?.also {
                    // Here placementId is the function parameter, so the loaded ad's id is checked
                    // against the id it was created with.
                    if (it.placementId == placementId) {
                        // The previously stored ad is destroyed before being replaced, so only one
                        // loaded rewarded ad is kept.
                        mRewardAd?.destroy()
                        mRewardAd = it as RewardedVideoAd
                        notifyLoadSuccess()
                    } else {
                        LogUtil.debug_e("adfurikun", logPrefix() + " : Listener.onAdLoaded placementId unmatched")
                        notifyLoadFail()
                    }
                }

                // This logs even when ad is null, in which case nothing is stored or notified.
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onAdLoaded placementId=" + placementId)
            }

            override fun onAdClicked(ad: Ad?) {
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onAdClicked placementId=" + placementId)
            }

            override fun onRewardServerSuccess() {
                LogUtil.debug("adfurikun", logPrefix() + " : [Server to Server] Listener.onRewardServerSuccess placementId=" + placementId)
            }

            override fun onRewardServerFailed() {
                LogUtil.debug("adfurikun", logPrefix() + " : [Server to Server] Listener.onRewardServerFailed placementId=" + placementId)
            }

        })
        return ad
    }

    private fun createInterstitialAd(placementId: String) : InterstitialAd {
        val ad = InterstitialAd(mActivity.applicationContext, placementId)
        ad.setAdListener(object: InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad?) {
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onInterstitialDisplayed")
            }

            override fun onAdClicked(ad: Ad?) {
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onAdClicked placementId=" + placementId)
            }

            // For interstitials, dismissal reports finish and close together, without an
            // isNotified check.
            override fun onInterstitialDismissed(ad: Ad?) {
                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onInterstitialDismissed")

                sendFinishTracking()
                notifyFinish()
                notifyClose()
                finishPlaying()
            }

            // Handled the same way as the rewarded listener's onError: load errors only reset
            // isLoading.
            override fun onError(ad: Ad?, err: AdError?) {
                isLoading = false

                if (isPlaying()) {
                    val code = err?.errorCode ?: 0
                    val message = err?.errorMessage ?: ""

                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onError $code $message")
                    notifyPlayError(code, message)
                    finishPlaying()
                }
            }

            override fun onAdLoaded(ad: Ad?) {
                isLoading = false
                ad?.also {
                    // The loaded ad's id is compared with the parameter the ad was created with; a
                    // mismatch is reported as a load failure.
                    if (it.placementId == placementId) {
                        mInterAd?.destroy()
                        mInterAd = it as InterstitialAd
                        notifyLoadSuccess()
                    } else {
                        LogUtil.debug_e("adfurikun", logPrefix() + " : Listener.onAdLoaded placementId unmatched")
                        notifyLoadFail()
                    }
                }

                LogUtil.debug("adfurikun", logPrefix() + " : Listener.onAdLoaded placementId=" + placementId)
            }

            // Unlike the rewarded listener, this raises isNotified, so start is reported at most
            // once per play.
            override fun onLoggingImpression(ad: Ad?) {
                if (!isNotified) {
                    LogUtil.debug("adfurikun", logPrefix() + " : Listener.onLoggingImpression")

                    sendStartTracking()
                    notifyStart()
                    isNotified = true
                }
            }
        })
        return ad
    }
}
