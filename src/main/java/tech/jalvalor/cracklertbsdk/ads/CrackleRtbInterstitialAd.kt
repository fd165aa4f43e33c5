/*
 * An interstitial ad for one ad unit: load fetches an RTB bid, and show opens ShowInterstitial
 * with the ad's VAST data. InterstitialLoadCallback and InterstitialShowCallback receive this
 * object and report through its listener. ready and loadedTimestamp mark a loaded ad; this class
 * only reads or clears them. load and show both treat an ad as fresh while ready is set and its
 * age in seconds is below bidResponse.expiryTime, or below 10800 when there is no response.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.safedk.android.utils.Logger
import ff.InterstitialLoadCallback
import ff.InterstitialShowCallback
import gf.BidLoader
import hf.InterstitialParams
import java.lang.ref.WeakReference
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.InterstitialImpression
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial
import tech.jalvalor.cracklertbsdk.vast.VastData

class CrackleRtbInterstitialAd @Keep constructor(@JvmField val adUnitId: String) {
    @JvmField
    var bidResponse: BidResponse? = null
    @JvmField
    var listener: CrackleRtbInterstitialAdListener? = null
    @JvmField
    var vastData: VastData? = null
    @JvmField
    var ready = false
    @JvmField
    var loadedTimestamp: Long = 0L
    @JvmField
    var activityRef: WeakReference<Activity>? = null
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @Keep
    fun isReady(): Boolean {
        return ready
    }

    @Keep
    fun load(floorPrice: Double) {
        try {
            // The age is counted in epoch seconds. Example: loaded at 1000, now 4000, no
            // bidResponse gives 3000 < 10800, so the cached ad is reported again with price 0.0
            // and currency "USD", and no request is made.
            if (ready && ((System.currentTimeMillis() / 1000) - loadedTimestamp) < (bidResponse?.expiryTime
                    ?: 10800)
            ) {
                listener?.onAdLoadSucceeded(
                    AdDataInterstitial(
                        bidResponse?.price ?: 0.0,
                        bidResponse?.cur ?: "USD"
                    )
                )
                return
            }
            if (!CrackleRtbSdk.isInitialized()) {
                listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
                return
            }

            val params = InterstitialParams(adUnitId, floorPrice)
            // Each impression takes a new id from the shared BidLoader.nextId counter; the
            // post-increment means the value before the increment is used. The currency is fixed
            // to "USD".
            val impression = InterstitialImpression(
                (BidLoader.nextId++).toString(),
                params.adUnitId,
                params.floorPrice,
                "USD",
                1,
                0,
                0,
                1
            )

            BidLoader(impression).apply {
                this.listener = InterstitialLoadCallback(this@CrackleRtbInterstitialAd)
            }.start()
        } catch (_: Throwable) {
            // Any exception during load is reported as AdError 900.
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    @Keep
    fun setListener(listener: CrackleRtbInterstitialAdListener) {
        try {
            this.listener = listener
        } catch (_: Throwable) {

        }
    }

    @Keep
    fun show(activity: Activity) {
        try {
            if (ready && ((System.currentTimeMillis() / 1000) - loadedTimestamp) < (bidResponse?.expiryTime
                    ?: 10800)
            ) {
                activityRef = WeakReference(activity)
                // Posting makes the activity start run on the main thread, whatever thread calls
                // show.
                mainHandler.post {
                    startInterstitialActivity(activity, this)
                }
            } else {
                // A stale or unloaded ad is cleared, so a later load sends a new request instead
                // of reusing it.
                ready = false
                loadedTimestamp = 0L
                listener?.onAdFailedToDisplay()
            }
        } catch (_: Throwable) {
            listener?.onAdFailedToDisplay()
        }
    }

    private fun startInterstitialActivity(activity: Activity, ad: CrackleRtbInterstitialAd) {
        val intent = Intent(activity, ShowInterstitial::class.java)
        intent.putExtra("vast_data", ad.vastData)
        // The current configuration's orientation is passed to the screen as an extra.
        intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
        // The callback is a static slot on ShowInterstitial, so it is set before the activity
        // starts, and each show replaces any earlier callback.
        ShowInterstitial.callback = InterstitialShowCallback(ad)
        safedkStartActivity(activity, intent)
    }

    companion object {
        // Starts the activity through the SafeDK logging hook.
        @JvmStatic
        fun safedkStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent returns after logging, so no activity starts.
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
