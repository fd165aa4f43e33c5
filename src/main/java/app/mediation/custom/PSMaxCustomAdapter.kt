package app.mediation.custom

import ad.util.Logger2
import android.app.Activity
import android.os.Bundle
import android.view.View
import app.admon2.AdmonSdk
import app.mediation.customadapter.CustomAdapterManager
import app.mediation.listener.BannerEventListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import listener.InterstitialListener
import listener.RewardedListener

/**
 * The custom network adapter MAX creates for the external flow (MAX reports its ads under the
 * network name "PSMaxCustomAdapter"). Each load or show request goes to the format's external
 * adapter with the custom network's placement id for the ad unit (the "ps placement id", whose
 * second "_" token is the floor CPM) and the MAX ad unit id; the external adapter's answers are
 * handed on to MAX's listener, its extras as a Bundle and its error codes as MaxAdapterError.
 */
class PSMaxCustomAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk), MaxAdViewAdapter, MaxInterstitialAdapter,
    MaxRewardedAdapter {

    /**
     * The networks are initialized by the external flow itself; this only reports whether it runs
     * for this user.
     */
    override fun initialize(
        parameters: MaxAdapterInitializationParameters,
        activity: Activity?,
        onCompletionListener: MaxAdapter.OnCompletionListener
    ) {
        val status = if (CustomAdapterManager.getInstance().isAnyExternalFlowLogicRunningForUser()) {
            MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS
        } else {
            MaxAdapter.InitializationStatus.DOES_NOT_APPLY
        }
        onCompletionListener.onCompletion(status, null)
    }

    override fun getSdkVersion(): String = ADAPTER_VERSION

    override fun getAdapterVersion(): String = ADAPTER_VERSION

    override fun onDestroy() {}

    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity?,
        listener: MaxAdViewAdapterListener
    ) {
        forward("loadAdViewAd", parameters, { ExternalBannerAdapter.getInstance() }, 204, listener::onAdViewAdLoadFailed) { placementId, adUnitId ->
            processMaxLoadRequest(MaxBannerEventListener(listener), placementId, adUnitId)
        }
    }

    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) {
        forward("loadInterstitialAd", parameters, { ExternalInterstitialAdapter.getInstance() }, 204, listener::onInterstitialAdLoadFailed) { placementId, adUnitId ->
            processLoadRequest(MaxInterstitialListener(listener), placementId, adUnitId)
        }
    }

    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener
    ) {
        forward("showInterstitialAd", parameters, { ExternalInterstitialAdapter.getInstance() }, -5602, listener::onInterstitialAdDisplayFailed) { placementId, adUnitId ->
            processDisplayRequest(MaxInterstitialListener(listener), placementId, adUnitId)
        }
    }

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) {
        forward("loadRewardedAd", parameters, { ExternalRewardedAdapter.getInstance() }, 204, listener::onRewardedAdLoadFailed) { placementId, adUnitId ->
            processLoadRequest(MaxRewardedListener(listener), placementId, adUnitId)
        }
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters,
        activity: Activity?,
        listener: MaxRewardedAdapterListener
    ) {
        forward("showRewardedAd", parameters, { ExternalRewardedAdapter.getInstance() }, -5602, listener::onRewardedAdDisplayFailed) { placementId, adUnitId ->
            processDisplayRequest(MaxRewardedListener(listener), placementId, adUnitId)
        }
    }

    /**
     * Hands MAX's request to the format's external adapter with the custom network's placement id
     * and the MAX ad unit id. Without the adapter (its flow does not run) MAX is answered [fail]
     * with [missingCode]; an error is logged under [method] and answered -5209.
     */
    private inline fun <T : Any> forward(
        method: String,
        parameters: MaxAdapterResponseParameters,
        adapter: () -> T?,
        missingCode: Int,
        fail: (MaxAdapterError) -> Unit,
        request: T.(placementId: String, adUnitId: String) -> Unit
    ) {
        try {
            val external = adapter()
            if (external == null) {
                fail(toMaxError(missingCode))
                return
            }
            external.request(parameters.thirdPartyAdPlacementId ?: "", parameters.adUnitId ?: "")
        } catch (e: Exception) {
            logError(method, e)
            fail(toMaxError(-5209))
        }
    }

    private class MaxBannerEventListener(private val listener: MaxAdViewAdapterListener) : BannerEventListener {
        override fun onAdViewAdLoaded(adView: Any, extraInfo: Map<String, String>?) {
            if (adView is View) {
                listener.onAdViewAdLoaded(adView, toBundle(extraInfo))
            } else {
                listener.onAdViewAdLoadFailed(toMaxError(-5603))
            }
        }

        override fun onAdViewAdLoadFailed(errorCode: Int) = listener.onAdViewAdLoadFailed(toMaxError(errorCode))

        override fun onAdViewAdDisplayed() = listener.onAdViewAdDisplayed()

        override fun onAdViewAdDisplayFailed(errorCode: Int) = listener.onAdViewAdDisplayFailed(toMaxError(errorCode))

        override fun onAdViewAdClicked() = listener.onAdViewAdClicked()
    }

    private class MaxInterstitialListener(private val listener: MaxInterstitialAdapterListener) : InterstitialListener {
        override fun onInterstitialAdLoaded(extraInfo: Map<String, String>?) =
            listener.onInterstitialAdLoaded(toBundle(extraInfo))

        override fun onInterstitialAdLoadFailed(errorCode: Int) =
            listener.onInterstitialAdLoadFailed(toMaxError(errorCode))

        override fun onInterstitialAdDisplayed(extraInfo: Map<String, String>?) =
            listener.onInterstitialAdDisplayed(toBundle(extraInfo))

        override fun onInterstitialAdDisplayFailed(errorCode: Int) =
            listener.onInterstitialAdDisplayFailed(toMaxError(errorCode))

        override fun onInterstitialAdClicked() = listener.onInterstitialAdClicked()

        override fun onInterstitialAdHidden() = listener.onInterstitialAdHidden()
    }

    private class MaxRewardedListener(private val listener: MaxRewardedAdapterListener) : RewardedListener {
        override fun onRewardedAdLoaded(extraInfo: Map<String, String>?) = listener.onRewardedAdLoaded(toBundle(extraInfo))

        override fun onRewardedAdLoadFailed(errorCode: Int) = listener.onRewardedAdLoadFailed(toMaxError(errorCode))

        override fun onRewardedAdDisplayed(extraInfo: Map<String, String>?) =
            listener.onRewardedAdDisplayed(toBundle(extraInfo))

        override fun onRewardedAdDisplayFailed(errorCode: Int) =
            listener.onRewardedAdDisplayFailed(toMaxError(errorCode))

        override fun onRewardedAdClicked() = listener.onRewardedAdClicked()

        override fun onRewardedAdHidden() = listener.onRewardedAdHidden()

        override fun onUserRewarded(amount: Int) {
            listener.onUserRewarded(object : MaxReward {
                override fun getLabel(): String = MaxReward.DEFAULT_LABEL

                override fun getAmount(): Int = amount
            })
        }
    }

    private fun logError(method: String, e: Exception) {
        Logger2.d("customAdapter: ", "mediation log: max: customAdapter: PSMaxCustomAdapter: $method: error: $e")
        AdmonSdk.getInstance().admonConfig.logException(
            Exception("mediation log: max: customAdapter: PSMaxCustomAdapter: $method: error: $e")
        )
    }

    companion object {
        const val ADAPTER_VERSION = "1.0.0"

        /** Extras (such as "creative_id") as MAX takes them; null when there are none. */
        private fun toBundle(extraInfo: Map<String, String>?): Bundle? {
            if (extraInfo.isNullOrEmpty()) return null
            val bundle = Bundle(extraInfo.size)
            extraInfo.forEach { (key, value) -> bundle.putString(key, value) }
            return bundle
        }

        /**
         * The external flow's codes: 204 no fill or below the floor, -5602 nothing to show, -5603
         * not ready, -5001 no activity, -5209 internal error; other codes are the network's own.
         */
        private fun toMaxError(errorCode: Int): MaxAdapterError {
            val message = when (errorCode) {
                204 -> "No fill"
                -5602 -> "No ad to show"
                -5603 -> "Ad not ready"
                -5001 -> "No activity"
                -5209 -> "Internal error"
                else -> "Network error"
            }
            return MaxAdapterError(errorCode, message)
        }
    }
}
