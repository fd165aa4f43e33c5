package amazon

import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxRewardedAd

/**
 * The APS bid for a MAX rewarded ad (a 320x480 video slot), handed over as in AmazonBidder.
 */
class AmazonRewardedBidder private constructor() {

    fun getAmazonRewardedVideoBids(adObj: MaxRewardedAd) {
        AmazonBidder.requestBid(DTBAdSize.DTBVideo(320, 480, AmazonConfig.getInstance().rewardedSlotId), { response ->
            adObj.setLocalExtraParameter("amazon_ad_response", response)
            adObj.loadAd()
        }, { error ->
            adObj.setLocalExtraParameter("amazon_ad_error", error)
            adObj.loadAd()
        })
    }

    companion object {
        private val instance = AmazonRewardedBidder()

        @JvmStatic
        fun getInstance(): AmazonRewardedBidder = instance
    }
}
