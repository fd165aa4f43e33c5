/*
 * A banner view that starts one RTB bid request for its ad unit on each load call. Callers set a
 * listener and sizes, then call load with a floor price. load checks SDK state and sizes, then
 * starts a BidLoader whose BannerLoadCallback reports back through this view. A BidManager built
 * at construction gets bid and error callbacks bound to the view, and destroy tears it down on the
 * main thread. The fields are public JVM fields, so the callback classes that receive this view
 * can reach them.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.annotation.Keep
import ff.BannerBidCallback
import ff.BannerErrorCallback
import ff.BannerLoadCallback
import gf.BidLoader
import hf.BidParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rf.BidManager
import rf.destroyBidManager
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.format.AdSize
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import wf.ViewTracker

class CrackleRtbBannerView @Keep constructor(@JvmField val adUnitId: String, context: Context) :
    FrameLayout(context) {
    @JvmField
    var bidResponse: BidResponse? = null
    @JvmField
    var listener: CrackleRtbBannerViewListener? = null
    @JvmField
    var loading = false
    @JvmField
    val adSizes: ArrayList<AdSize> = ArrayList()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val viewTracker = ViewTracker(context)
    @JvmField
    var bidManager: BidManager? = null

    init {
        try {
            // If BidManager construction throws, the error is dropped and bidManager stays null,
            // and destroy then does nothing.
            bidManager = BidManager(
                context,
                BannerBidCallback(this),
                BannerErrorCallback(this),
                listOf("")
            )
        } catch (_: Throwable) {
        }
    }

    @Keep
    fun destroy() {
        try {
            // Teardown runs in a new main-thread coroutine, so destroy returns before it finishes,
            // and bidManager still holds its reference afterward.
            bidManager?.let {
                CoroutineScope(
                    Dispatchers.Main
                ).launch {
                    destroyBidManager(it)
                }
            }
        } catch (_: Throwable) {
        }
    }

    @Keep
    fun load(floorPrice: Double) {
        // An exception thrown anywhere in load is swallowed without calling the listener.
        try {
            // Both checks report AdError code -1 and return before any request is made; if no
            // listener is set, the failure goes unreported.
            if (!CrackleRtbSdk.isInitialized()) {
                listener?.onAdLoadFailed(AdError(-1, "SDK is not initialized"))
                return
            }
            if (adSizes.isEmpty()) {
                listener?.onAdLoadFailed(AdError(-1, "AdSizes have not been provided"))
                return
            }

            BidLoader(
                BidParams(
                    adUnitId,
                    floorPrice,
                    adSizes
                )
            ).apply {
                this.listener = BannerLoadCallback(this@CrackleRtbBannerView)
            }.start()
        } catch (_: Throwable) {
        }
    }

    @Keep
    fun setListener(listener: CrackleRtbBannerViewListener) {
        try {
            this.listener = listener
        } catch (_: Throwable) {
        }
    }

    @Keep
    fun setSize(sizes: List<AdSize>) {
        try {
            // Sizes are appended, not replaced: setSize([a]) followed by setSize([a, b]) leaves
            // three entries, a, a, b.
            adSizes.addAll(sizes)
        } catch (_: Throwable) {
        }
    }
}
