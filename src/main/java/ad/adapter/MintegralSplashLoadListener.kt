/*
 * Receives Mintegral splash load results. On success it caches the splash handler and the extra
 * object together as a two-element list under format AO. It then reports revenue of price over
 * 1000 and forwards the load at the constructor price. On failure it resets the splash loading
 * flag and forwards the error.
 */
package ad.adapter

import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import ad.adapter.MBridgeSsp as Env

class MintegralSplashLoadListener(
    private val price: Double,
    private val context: Context,
    private val adapter: Env,
    private val splashHandler: MBSplashHandler,
    private val extra: Any?,
    private val timeoutMs: Int,
    private val unitId: String,
    private val onRevenue: (Double) -> Unit,
    private val listener: CrackleAdListener,
) : MBSplashLoadListener {
    /**
     * Zoom-out support notifications are ignored.
     */
    override fun isSupportZoomOut(mBridgeIds: MBridgeIds, support: Boolean) {}

    override fun onLoadSuccessed(mBridgeIds: MBridgeIds, requestType: Int) {
        AdRegistry.cacheAd(
            context.applicationContext,
            "5",
            AdFormat.AO,
            listOf(splashHandler, extra),
            if (timeoutMs <= 0) 230 else timeoutMs,
            unitId,
            CrackleAd(price, 0, 0)
        )
        onRevenue(this.price / 1000)
        listener.onAdLoaded(price)
    }

    override fun onLoadFailed(mBridgeIds: MBridgeIds, message: String?, requestType: Int) {
        AdStateHolder.splashLoading.set(false)
        // requestType doubles as the error code, and a null message becomes an empty string.
        listener.onAdFailedToLoad(AdsError(requestType, message ?: ""))
    }
}
