package ads.loader

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

/**
 * Behaves exactly like CacheAdFunctionRef: fresh request id, isBid false, retry count 0.
 */
class CacheAdFunctionRefCopy(private val receiver: CrackleAppOpenAd) : Function0<Unit> {
    override fun invoke() = AppOpenAdLoader.Companion.loadAppOpenAd(receiver.context, receiver.adUnit, System.currentTimeMillis().toString(), receiver.listener, receiver.bidPrice, false, {}, 0)
}
