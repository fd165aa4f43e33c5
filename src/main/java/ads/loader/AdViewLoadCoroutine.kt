/*
 * Finishes a load on an ad view. The cached ad is bound to the view and drawn, the matching
 * per-unit request counter in the shared config is raised, and the ad listener may then be told
 * that the ad loaded.
 */
package ads.loader

import ads.fullscreen.CachedAd
import ads.fullscreen.AdConfig
import ads.fullscreen.ErrorLogger as ExceptionReporter
import ads.fullscreen.BidPriceCalculator
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.core.UserAdUnitData
import util.StackTraceHelper
import kotlinx.coroutines.CoroutineScope

class AdViewLoadCoroutine(
    val scope: CoroutineScope,
    val adView: CrackleAdView,
    val viewData: CachedAd,
    val adUnit: AdUnitInfo
) {
    fun load() {
        adView.setAd(viewData)
        adView.refreshView()
        // Count the load for this ad unit
        if (!adView.statsDisabled.get()) {
            try {
                // Entries are matched by ad unit id. A unit seen for the first time gets a new
                // entry that starts at one request.
                val data = AdConfig.firebaseConfigData.userAdUnits.firstOrNull { it.adUnitId == adUnit.adUnitId }
                if (data != null) {
                    data.adRequests++
                } else {
                    AdConfig.firebaseConfigData.userAdUnits.add(UserAdUnitData(adUnit.adUnitId, adRequests = 1L))
                }
            } catch (th: Throwable) {
                // Any failure while counting is reported with the first ten stack lines and does
                // not stop the rest of the load.
                ExceptionReporter.report(StackTraceHelper.stackTraceLines(th, 10).joinToString("\n"), "AD_RET_BAN_MEDIATION_EXCEPTION")
            }
        }
        if (adView.notifyLoad.get() || AdRegistry.sdkKey.isEmpty()) {
            adView.adListener?.onAdLoaded(BidPriceCalculator.buildLoadedAd(viewData, adView.viewConfig))
        }
        // The flag is cleared after every load, so a later load notifies only if the flag is set
        // again or the SDK key is empty.
        adView.notifyLoad.set(false)
    }
}
