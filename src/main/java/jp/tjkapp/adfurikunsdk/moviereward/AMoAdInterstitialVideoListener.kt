/*
 * Forwards the AMoAd interstitial video SDK's callbacks to the given worker. A load result becomes
 * notifyLoadSuccess or notifyLoadFail, and playback events become start, finish, play-failure and
 * close notifications. The worker's isNotified flag is shared state. onStart and onComplete do
 * nothing once it is set, and onComplete sets it, so finish is reported at most once until the
 * flag is cleared again.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.amoad.AMoAdInterstitialVideo
import com.amoad.AdResult

internal class AMoAdInterstitialVideoListener(private val worker: AdnetworkWorker_6010) : AMoAdInterstitialVideo.Listener {

    override fun onLoad(amoadInterstitialVideo: AMoAdInterstitialVideo, result: AdResult) {

        LogUtil.debug("adfurikun", worker.logPrefix() + ": AMoAdInterstitialVideo.Listener().onLoad : " + result.name)
        when {
            result === AdResult.Success -> {
                worker.notifyLoadSuccess()
            }
            result === AdResult.Failure -> {
                worker.notifyLoadFail()
            }
            // An Empty result means no ad was delivered, and it is reported the same way as
            // Failure.
            result === AdResult.Empty -> {
                worker.notifyLoadFail()
            }
            else -> {

            }
        }
    }

    override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) {
        if (worker.isNotified) {
            return
        }
        LogUtil.detail("adfurikun", worker.logPrefix() + " AMoAdInterstitialVideo.Listener() onStart")
        worker.notifyStart()
        worker.sendStartTracking()
    }

    override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) {
        if (worker.isNotified) {
            return
        }
        LogUtil.detail("adfurikun", worker.logPrefix() + " AMoAdInterstitialVideo.Listener() onComplete")
        // Finish tracking goes out before notifyFinish. The flag is then raised so that a repeated
        // onComplete is ignored.
        worker.sendFinishTracking()
        worker.notifyFinish()
        worker.isNotified = true
    }

    override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
        LogUtil.detail("adfurikun", worker.logPrefix() + " AMoAdInterstitialVideo.Listener() onFailed")
        // Unlike onStart and onComplete, this ignores isNotified, and so does onDismissed; both
        // always end playback.
        worker.notifyPlayFail()
        worker.finishPlaying()
    }

    override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) {
        LogUtil.detail("adfurikun", worker.logPrefix() + " AMoAdInterstitialVideo.Listener() onShown")
    }

    override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
        LogUtil.detail("adfurikun", worker.logPrefix() + " AMoAdInterstitialVideo.Listener() onDismissed")
        worker.notifyClose()
        worker.finishPlaying()
    }

    override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) {
        LogUtil.detail("adfurikun", worker.logPrefix() + " AMoAdInterstitialVideo.Listener() onClick")
    }
}
