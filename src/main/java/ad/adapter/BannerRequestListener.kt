package ad.adapter

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The answer to a DT Exchange banner request: on success the banner goes into a container of the
 * format's size, which is cached (for 55 s unless timeout says otherwise) at the step price; on
 * failure the spot is destroyed and the SDK's error reported.
 */
internal class BannerRequestListener(
    private val context: Context,
    private val controller: InneractiveAdViewUnitController,
    private val price: Double,
    private val adapter: FyberSspAdapter,
    private val size: AdFormat,
    private val spot: InneractiveAdSpot,
    private val timeout: Int,
    private val placementId: String,
    private val listener: CrackleAdViewAdListener,
) : InneractiveAdSpot.RequestListener {

    override fun onInneractiveSuccessfulAdRequest(inneractiveAdSpot: InneractiveAdSpot) {
        val (width, height) = when (size) {
            is AdFormat.LB, is AdFormat.LU -> 320 to 100
            AdFormat.RB, AdFormat.RU -> 300 to 250
            AdFormat.LeB, AdFormat.LeU -> 728 to 90
            else -> 320 to 50
        }
        val density = context.resources.displayMetrics.density
        val container = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                (width * density + 0.5f).toInt(), (height * density + 0.5f).toInt(), Gravity.CENTER
            )
        }
        controller.bindView(container)
        AdRegistry.cacheAd(
            context.applicationContext,
            "6",
            size,
            listOf(container),
            if (timeout > 0) timeout else 55,
            placementId,
            CrackleAd(price, width, height)
        )
        listener.onAdLoaded(price)
    }

    override fun onInneractiveFailedAdRequest(inneractiveAdSpot: InneractiveAdSpot, errorCode: InneractiveErrorCode) {
        spot.destroy()
        listener.onAdFailedToLoad(AdsError(errorCode.ordinal, errorCode.name))
    }
}
