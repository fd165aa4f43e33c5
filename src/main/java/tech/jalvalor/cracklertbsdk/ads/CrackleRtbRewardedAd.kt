package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import ff.RewardedLoadCallback
import ff.RewardedShowCallback
import gf.BidLoader
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.InterstitialImpression
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial
import tech.jalvalor.cracklertbsdk.vast.VastData

/**
 * A rewarded RTB ad: like CrackleRtbInterstitialAd, a bid for a rewarded full-screen impression,
 * its VAST played by ShowInterstitial; the reward comes once the video has played to its end.
 */
class CrackleRtbRewardedAd @Keep constructor(@JvmField val adUnitId: String) {
    @JvmField
    var bidResponse: BidResponse? = null
    internal var adListener: CrackleRtbRewardedAdListener? = null
    @JvmField
    var vastData: VastData? = null
    @JvmField
    var ready = false
    @JvmField
    var loadedTimestamp: Long = 0L
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @Keep
    fun isReady(): Boolean = ready && fresh()

    private fun fresh(): Boolean =
        (System.currentTimeMillis() / 1000) - loadedTimestamp < (bidResponse?.expiryTime ?: 10800)

    @Keep
    fun load(floorPrice: Double) {
        try {
            if (ready && fresh()) {
                adListener?.onAdLoadSucceeded(AdDataRewarded(bidResponse?.price ?: 0.0, bidResponse?.cur ?: "USD"))
                return
            }
            if (!CrackleRtbSdk.isInitialized()) {
                adListener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
                return
            }
            val impression = InterstitialImpression((BidLoader.nextId++).toString(), adUnitId, floorPrice, "USD", 1, 1, 0, 1)
            BidLoader(impression).apply { this.listener = RewardedLoadCallback(this@CrackleRtbRewardedAd) }.start()
        } catch (_: Throwable) {
            adListener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    @Keep
    fun setListener(listener: CrackleRtbRewardedAdListener) {
        this.adListener = listener
    }

    @Keep
    fun show(activity: Activity) {
        try {
            if (isReady()) {
                mainHandler.post {
                    val intent = Intent(activity, ShowInterstitial::class.java)
                    intent.putExtra("vast_data", vastData)
                    ShowInterstitial.callback = RewardedShowCallback(this)
                    CrackleRtbInterstitialAd.safedkStartActivity(activity, intent)
                }
            } else {
                ready = false
                loadedTimestamp = 0L
                adListener?.onAdFailedToDisplay()
            }
        } catch (_: Throwable) {
            adListener?.onAdFailedToDisplay()
        }
    }
}
