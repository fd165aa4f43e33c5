package amazon

import ad.util.Logger2
import adunit.InterstitialAdUnit
import adunit.RewardedAdUnit
import android.content.Context
import app.admon2.ActivityHolder
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd

/**
 * Gets an APS bid before a MAX load: the APS answer (a bid or the error) is handed to the MAX ad
 * object as a local extra parameter and the MAX load follows either way, so an APS failure only
 * means MAX loads without the Amazon bid.
 */
object AmazonBidder {
    private const val TAG = "Mediation: Amazon:"
    private const val RESPONSE_KEY = "amazon_ad_response"
    private const val ERROR_KEY = "amazon_ad_error"

    fun initializeAmazon(appId: String) {
        val context: Context = ActivityHolder.instance.activity ?: run {
            Logger2.w(TAG, "AmazonBidder: no activity, APS not initialized")
            return
        }
        AdRegistration.getInstance(appId, context)
        Logger2.d(TAG, "AmazonBidder: APS initialized")
    }

    fun getAmazonBannerBids(adView: MaxAdView) {
        requestBid(DTBAdSize(320, 50, AmazonConfig.getInstance().bannerSlotId), { response ->
            adView.setLocalExtraParameter(RESPONSE_KEY, response)
            adView.loadAd()
        }, { error ->
            adView.setLocalExtraParameter(ERROR_KEY, error)
            adView.loadAd()
        })
    }

    fun getAmazonInterstitialBids(adObj: MaxInterstitialAd, adUnit: InterstitialAdUnit) {
        Logger2.d(TAG, "AmazonBidder: interstitial bid for ${adUnit.name}")
        requestBid(DTBAdSize.DTBInterstitialAdSize(AmazonConfig.getInstance().interstitialSlotId), { response ->
            adObj.setLocalExtraParameter(RESPONSE_KEY, response)
            adObj.loadAd()
        }, { error ->
            adObj.setLocalExtraParameter(ERROR_KEY, error)
            adObj.loadAd()
        })
    }

    fun getAmazonRewardedVideoBids(adObj: MaxRewardedAd, adUnit: RewardedAdUnit) {
        Logger2.d(TAG, "AmazonBidder: rewarded bid for ${adUnit.name}")
        AmazonRewardedBidder.getInstance().getAmazonRewardedVideoBids(adObj)
    }

    internal fun requestBid(size: DTBAdSize, onBid: (DTBAdResponse) -> Unit, onNoBid: (AdError) -> Unit) {
        val request = DTBAdRequest()
        request.setSizes(size)
        request.loadAd(object : DTBAdCallback {
            override fun onSuccess(response: DTBAdResponse) {
                Logger2.d(TAG, "AmazonBidder: bid received for slot ${size.slotUUID}")
                onBid(response)
            }

            override fun onFailure(error: AdError) {
                Logger2.d(TAG, "AmazonBidder: no bid for slot ${size.slotUUID}: ${error.message}")
                onNoBid(error)
            }
        })
    }
}
