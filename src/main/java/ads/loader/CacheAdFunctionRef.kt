/*
 * Wraps a CrackleAppOpenAd as a no-argument function that starts a fresh app-open load from its
 * stored fields.
 */
package ads.loader

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

class CacheAdFunctionRef(private val receiver: CrackleAppOpenAd) : Function0<Unit> {
    override fun invoke() = AppOpenAdLoader.Companion.loadAppOpenAd(receiver.context, receiver.adUnit, System.currentTimeMillis().toString(), receiver.listener, receiver.bidPrice, false, {}, 0)
}
