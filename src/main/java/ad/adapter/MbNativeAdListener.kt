/*
 * Handles the outcome of an MBridge bid native load. On success the first returned campaign is
 * wrapped in a CrackleNativeAd, with a media view chosen from the campaign's content. That ad is
 * cached in AdRegistry for the given format and placement. Then revenueCallback gets the price
 * divided by 1000, and the listener gets the price. A load error releases the bid handler and
 * reports an AdsError with code 0. Clicks go to the listener and logged impressions go to
 * impressionCallback.
 */
package ad.adapter

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class MbNativeAdListener(
    private val listener: CrackleAdViewAdListener,
    private val handler: MBBidNativeHandler,
    private val price: Double,
    private val context: Context,
    private val adSpec: MBridgeSsp,
    private val adUnit: AdFormat,
    private val cacheTimeout: Int,
    private val placementId: String,
    private val revenueCallback: (Double) -> Unit,
    private val impressionCallback: () -> Unit
) : NativeListener.NativeAdListener {

    override fun onAdLoadError(reason: String?) {
        handler.bidRelease()
        // A null reason becomes an empty message.
        listener.onAdFailedToLoad(AdsError(0, reason ?: ""))
    }

    override fun onAdLoaded(campaigns: MutableList<Campaign>?, adType: Int) {
        // A null or empty campaign list reports nothing to the listener, neither loaded nor
        // failed.
        if (!campaigns.isNullOrEmpty()) {
            // Only the first campaign is used; any others are ignored.
            val campaign = campaigns[0]
            val ad = CrackleAd(price, 0, 0)
            // A cacheTimeout of zero or below is cached as 55.
            AdRegistry.cacheAd(
                context.applicationContext,
                "5",
                adUnit,
                CrackleNativeAd(
                    campaign,
                    "5",
                    handler,
                    campaign.appName,
                    campaign.appDesc,
                    campaign.adCall,
                    campaign.rating,
                    null,
                    null,
                    Uri.parse(campaign.iconUrl),
                    campaign.iconDrawable,
                    Uri.parse(campaign.imageUrl),
                    campaign.bigDrawable,
                    // Media view: video player, remote image, bundled drawable, or none
                    if (campaign.videoLength != 0)
                        MBMediaView(context).apply { setNativeAd(campaign) }
                    else if(campaign.imageUrl.isNotEmpty())
                        ImageView(context).apply {
                            // The ImageView is handed to the ad at once while loadImage runs on
                            // the IO dispatcher in the process-wide lifecycle scope.
                            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                                loadImage(
                                    campaign.imageUrl,
                                    this@apply
                                )
                            }
                        }
                    else if(campaign.bigDrawable != null)
                        ImageView(context).apply {
                            setImageDrawable(campaign.bigDrawable)
                        }
                    else
                        null,
                    null,
                    campaign.videoLength != 0
                ),
                if (cacheTimeout <= 0) 55 else cacheTimeout,
                placementId,
                ad
            )
            // Revenue is reported at load time as price / 1000, so a price of 4.0 gives 0.004.
            revenueCallback.invoke(price / 1000)
            listener.onAdLoaded(price)
        }
    }

    override fun onAdClick(campaign: Campaign) {
        listener.onAdClicked()
    }

    /**
     * Frame loads are not used.
     */
    override fun onAdFramesLoaded(frames: MutableList<Frame>?) { }

    /**
     * Impressions go to impressionCallback, not to the listener.
     */
    override fun onLoggingImpression(adType: Int) {
        impressionCallback()
    }
}
