package ads.loader

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

class LoadAndReturnAdFunctionRef(private val receiver: CrackleAppOpenAd) : Function1<String, Unit> {
    /**
     * Exposes requestAd as a one-argument function value.
     */
    override fun invoke(adRequestId: String) = receiver.requestAd(adRequestId)
}
