package adunit

/**
 * A MAX interstitial unit (also the rewarded-video backfill "RV_BACKFILL"). Besides the common
 * state it keeps the dynamic-bid bucket of its last request and the retry counter used once the
 * bucket's reload cap is passed.
 */
class InterstitialAdUnit(
    name: String,
    mediationAdType: Int,
    gamePlacement: Int,
    adUnitId: String,
    networkPlacement: String,
    mediationSource: Int,
) : AdUnit(name, mediationAdType, gamePlacement, adUnitId, networkPlacement, mediationSource) {

    /** The bucket whose ceiling and floor were applied to the last request (-1: none). */
    var requestBucket: Int = -1
    var dynamicBidTrackingData: String = ""

    var reloadBucketRetryCount: Int = 0
        private set

    fun incReloadBucketRetryCount() {
        reloadBucketRetryCount++
    }

    fun resetReloadBucketRetryCount() {
        reloadBucketRetryCount = 0
    }
}
