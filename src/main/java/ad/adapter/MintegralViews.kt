package ad.adapter

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Fetches the image at url (called on the IO dispatcher) and sets it on the view on the main
 * thread; an empty url or a failed fetch leaves the view as it is.
 */
suspend fun loadImage(url: String, imageView: ImageView) {
    if (url.isEmpty()) return
    val bitmap = try {
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (_: Throwable) {
        null
    } ?: return
    withContext(Dispatchers.Main) { imageView.setImageBitmap(bitmap) }
}

/**
 * Releases a Mintegral banner: ad is the cached banner's view (the wrapper holding the
 * MBBannerView, or the banner itself), which also leaves its parent.
 */
internal class DestroyBannerTask(private val ad: Any) {
    fun destroy() {
        try {
            val banners = when (ad) {
                is MBBannerView -> listOf(ad)
                is ViewGroup -> (0 until ad.childCount).map { ad.getChildAt(it) }.filterIsInstance<MBBannerView>()
                else -> emptyList()
            }
            banners.forEach { it.release() }
            (ad as? android.view.View)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        } catch (_: Throwable) {
        }
    }
}

/**
 * The show events of a Mintegral interstitial: the show is the impression, and the interstitial
 * format is free again once the ad closed or failed to show.
 */
internal class InterstitialShowListener(
    private val handler: MBBidNewInterstitialHandler,
    private val onImpression: () -> Unit,
    private val listener: CrackleAdListener,
) : NewInterstitialListener {
    override fun onAdShow(ids: MBridgeIds?) {
        onImpression()
        listener.onAdDisplayed()
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        AdStateHolder.interstitialBusy.set(false)
        listener.onAdDismissed()
    }

    override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {
        AdStateHolder.interstitialBusy.set(false)
        handler.clearVideoCache()
        listener.onAdFailedToShow(AdsError(0, errorMessage ?: ""))
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}
    override fun onResourceLoadSuccess(ids: MBridgeIds?) {}
    override fun onResourceLoadFail(ids: MBridgeIds?, errorMessage: String?) {}
    override fun onVideoComplete(ids: MBridgeIds?) {}
    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {}
    override fun onEndcardShow(ids: MBridgeIds?) {}
}

/**
 * The show events of a Mintegral splash: the show is the impression; the container the splash was
 * drawn in leaves the screen when it ends or fails, and the app-open format is free again.
 */
internal class MintegralSplashShowListener(
    private val container: ViewGroup,
    private val listener: CrackleAdListener,
    private val onImpression: () -> Unit,
) : MBSplashShowListener {
    override fun onShowSuccessed(ids: MBridgeIds?) {
        onImpression()
        listener.onAdDisplayed()
    }

    override fun onShowFailed(ids: MBridgeIds?, message: String?) {
        removeContainer()
        listener.onAdFailedToShow(AdsError(0, message ?: ""))
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onDismiss(ids: MBridgeIds?, type: Int) {
        removeContainer()
        listener.onAdDismissed()
    }

    private fun removeContainer() {
        AdStateHolder.appOpenBusy.set(false)
        (container.parent as? ViewGroup)?.removeView(container)
    }
}
