/*
 * Keeps a single video object, which exists only after initWorker found a non-empty sid. Without
 * it, preload and play do nothing on the video and isPrepared returns false. The listener attached
 * to the video reports back through this worker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.amoad.AMoAdInterstitialVideo

/**
 * Worker for network key 6010 (AMoAd interstitial video). The video is made in initWorker from
 * the "sid" option and reports through AMoAdInterstitialVideoListener.
 */
internal open class AdnetworkWorker_6010 : AdnetworkWorker() {
    private var mVideo: AMoAdInterstitialVideo? = null

    override val adnetworkKey: String
        get() = "6010"

    override val adnetworkName: String
        get() = "AMoAd"

    override fun initWorker() {
        val sid = options.getString("sid")
        if (sid != null && sid.isNotEmpty()) {
            val video = AMoAdInterstitialVideo(AdfurikunSdk.getInstance().currentActivity.applicationContext, sid)
            video.setListener(AMoAdInterstitialVideoListener(this))
            mVideo = video
        } else {
            LogUtil.debug_e("adfurikun", logPrefix() + "initWorker - sid is null or empty. can not init.")
        }
    }

    override fun isEnable(): Boolean {
        // Enabled only when the network's video class can be loaded by name.
        return checkEnable(adnetworkKey, "com.amoad.AMoAdInterstitialVideo")
    }

    override fun preload() {
        mVideo?.let {
            if (!it.isLoaded) {
                it.load()
            }
        }
    }

    override fun isPrepared(): Boolean {
        // Ready only when the video has loaded and no play is running; a null video gives false.
        return mVideo?.isLoaded == true && !isPlaying()
    }

    override fun play() {
        // Cleared so that the callbacks of the new playback are reported again.
        isNotified = false
        mVideo?.show()
        setPlaying(true)
    }

    override fun destroy() {
        // Only drops the reference, so a later preload or play does nothing until initWorker runs
        // again.
        mVideo = null
    }

    fun notifyPlayFail() {
        notifyPlayError(0, "AMoAd play failed")
    }
}
