/*
 * A no-argument function that reloads the rewarded ad with its own context, unit, listeners and
 * bid price, keyed by the current millisecond time.
 */
package ads.loader

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class LoadAndCacheFunction(private val  ad: CrackleRewardedAd) :  () -> Unit {

    override operator fun invoke() {
        CrackleRewardedAd.rewardedLoader.loadRewardedAd(
            ad.context,
            ad.adUnit,
            System.currentTimeMillis().toString(),
            ad.adListener,
            ad.rewardListener,
            ad.bidPrice
        )
    }
}
