/*
 * Handles Mintegral banner callbacks. On success it wraps the banner in a centered FrameLayout
 * sized from dp to pixels, caches that wrapper in AdRegistry under key "5" and reports the load.
 * Failures release the banner, and clicks and impressions are forwarded.
 */
package ad.adapter

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import ad.adapter.MBridgeSsp as MintegralAdapter

internal class MintegralBannerListener(
    private val banner: MBBannerView,
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val price: Double,
    private val size: BannerSize,
    private val errorFactory: MintegralAdapter,
    private val adUnit: AdFormat,
    private val timeout: Int,
    private val placement: String,
    private val onRevenue: (Double) -> Unit,
    private val onImpression: () -> Unit,
) : BannerAdListener {
    override fun onLoadSuccessed(ids: MBridgeIds?) {
        // Wrap the banner in a centered container sized in pixels
        val wrapper = FrameLayout(context)
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels with rounding: a width of 320 at density 2.75 gives 880 + 0.5,
        // which truncates to 880.
        val width = (size.width * density + 0.5f).toInt()
        val height = (size.height * density + 0.5f).toInt()
        wrapper.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
        wrapper.removeAllViews()
        // The banner gets the same pixel size as the wrapper, so it fills the wrapper exactly.
        banner.layoutParams = ViewGroup.LayoutParams(
            (size.width * density + 0.5f).toInt(),
            (size.height * density + 0.5f).toInt()
        )
        wrapper.addView(banner)
        val crackleAd = CrackleAd(
            cpm = price,
            width = size.width,
            height = size.height,
        )
        // The wrapper is cached instead of the bare banner. Timeouts of zero or below become 55
        // seconds.
        AdRegistry.cacheAd(
            context = context.applicationContext,
            key = "5",
            adUnit = adUnit,
            data = listOf(wrapper),
            timeOutSeconds = timeout.takeIf { it > 0 } ?: 55,
            placementName = placement,
            crackleAd = crackleAd,
        )
        // Revenue is estimated at load time as one impression at the price taken as CPM, so a
        // price of 2.0 reports 0.002.
        onRevenue(price / 1000.0)
        listener.onAdLoaded(price)
    }

    override fun showFullScreen(ids: MBridgeIds?) {
    }

    override fun closeFullScreen(ids: MBridgeIds?) {
    }

    override fun onLogImpression(ids: MBridgeIds?) {
        onImpression()
    }

    override fun onLoadFailed(id: MBridgeIds?, msg: String?) {
        // The banner is released before the failure is reported. The error code is always 0, and a
        // null message becomes "".
        banner.release()
        listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
    }

    override fun onClick(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onLeaveApp(ids: MBridgeIds?) {
    }

    override fun onCloseBanner(ids: MBridgeIds?) {
    }
}
