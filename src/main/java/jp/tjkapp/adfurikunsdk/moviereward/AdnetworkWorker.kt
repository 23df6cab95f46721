package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

/**
 * Base of the ad-network workers. A worker loads and plays one network's ad and reports each
 * step to the listener set by whoever created it.
 */
internal abstract class AdnetworkWorker {

    interface Listener {
        fun onLoadSuccess(worker: AdnetworkWorker)
        fun onLoadFail(worker: AdnetworkWorker)
        fun onStart(worker: AdnetworkWorker)
        fun onFinish(worker: AdnetworkWorker)
        fun onClose(worker: AdnetworkWorker)
        /**
         * The code and message reach the app's error as "code message".
         */
        fun onPlayError(worker: AdnetworkWorker, code: Int, message: String)
    }

    var options: Bundle = Bundle()
    var listener: Listener? = null
    var isReward = true
    var isLoading = false
    // Set once a playback has reported its finish, so that late callbacks are dropped.
    var isNotified = false
    private var mIsPlaying = false

    abstract val adnetworkKey: String
    abstract val adnetworkName: String
    open val isProvideTestMode: Boolean
        get() = false

    abstract fun initWorker()
    abstract fun isEnable(): Boolean
    abstract fun preload()
    abstract fun isPrepared(): Boolean
    abstract fun play()
    abstract fun destroy()

    fun isRewardType(): Boolean = isReward

    /**
     * For example, "6010(AMoAd)".
     */
    fun logPrefix(): String = "$adnetworkKey($adnetworkName)"

    /**
     * A network is enabled when its SDK class is present in the app.
     */
    fun checkEnable(key: String, className: String): Boolean {
        // Class.forName also initialises the class. Only ClassNotFoundException is caught, so
        // other linkage errors propagate.
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            LogUtil.debug_e("adfurikun", "$key: $className not found")
            false
        }
    }

    fun isPlaying(): Boolean = mIsPlaying

    fun setPlaying(playing: Boolean) {
        mIsPlaying = playing
    }

    fun finishPlaying() {
        // This clears the same flag as setPlaying(false).
        mIsPlaying = false
    }

    fun notifyLoadSuccess() {
        // Every notify call does nothing when no listener is set.
        listener?.onLoadSuccess(this)
    }

    fun notifyLoadFail() {
        listener?.onLoadFail(this)
    }

    fun notifyStart() {
        listener?.onStart(this)
    }

    fun notifyFinish() {
        listener?.onFinish(this)
    }

    fun notifyClose() {
        listener?.onClose(this)
    }

    fun notifyPlayError(code: Int, message: String) {
        listener?.onPlayError(this, code, message)
    }

    fun sendStartTracking() {
        LogUtil.detail("adfurikun", logPrefix() + " : start tracking")
    }

    fun sendFinishTracking() {
        LogUtil.detail("adfurikun", logPrefix() + " : finish tracking")
    }
}
