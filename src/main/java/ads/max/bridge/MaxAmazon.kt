package ads.max.bridge

import amazon.AmazonConfig

/**
 * Whether a MAX load of each format goes through an Amazon APS bid first (AmazonConfig).
 */
class MaxAmazon {
    val isBannerEligible: Boolean
        get() = AmazonConfig.getInstance().isAmazonBannerAdsEnabled

    val isInterstitialEligible: Boolean
        get() = AmazonConfig.getInstance().isAmazonInterstitialAdsEnabled

    @JvmName("interstitialEligible")
    fun isInterstitialEligible(): Boolean = isInterstitialEligible

    val isRewardedVideoEligible: Boolean
        get() = AmazonConfig.getInstance().isAmazonRVAdsEnabled
}
