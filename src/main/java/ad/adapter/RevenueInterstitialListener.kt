/*
 * Handles load results for one bid interstitial; only the two resource-load callbacks act, and the
 * others are empty. Success registers the handler in AdRegistry under AdFormat.I, reports revenue
 * and then notifies the listener. Failure resets the AdStateHolder loading flag and reports an
 * AdsError with code 0.
 */
package ad.adapter

import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Caches the loaded interstitial handler and reports its price once the
 * resources have loaded; on failure the video cache is cleared.
 */
internal class RevenueInterstitialListener(
    private val price: Double,
    private val context: Context,
    private val adUnit: MBridgeSsp,
    private val handler: MBBidNewInterstitialHandler,
    private val timeout: Int,
    private val placementId: String,
    private val onRevenue: (revenue: Double) -> Unit,
    private val listener: CrackleAdListener
) : NewInterstitialListener {
    override fun onAdClicked(ids: MBridgeIds?) {
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {
    }

    override fun onAdShow(ids: MBridgeIds?) {
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
    }

    override fun onResourceLoadFail(ids: MBridgeIds?, errorMessage: String?) {
        // The loading flag is reset before the error reaches the listener.
        AdStateHolder.isLoading.set(false)
        handler.clearVideoCache()
        listener.onAdFailedToLoad(AdsError(0, errorMessage ?: ""))
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        val ad = CrackleAd(price, 0, 0)
        // A timeout of zero or less falls back to 230.
        AdRegistry.a(
            context.applicationContext,
            "5",
            AdFormat.I,
            handler,
            if (timeout > 0) timeout else 230,
            placementId,
            ad
        )
        // onRevenue gets the price divided by 1000, so a price of 2.5 reports 0.0025, while
        // onAdLoaded below still gets the undivided 2.5.
        onRevenue(price / 1000.0)
        listener.onAdLoaded(price)
    }

    override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
    }
}
