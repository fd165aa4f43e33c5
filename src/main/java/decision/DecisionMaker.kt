package decision

import adunit.AdUnit
import app.admon2.AdmonSdk
import belvavo.BannerAdModel
import belvavo.BelvaVoBannerController
import belvavo.BelvaVoInterstitialController
import belvavo.BelvaVoRewardedController
import audiocaching.AudioCachingController
import audiomodel.AudioAdRewardedModel
import audiomodel.AudioAdSkippableModel

/**
 * The decision maker behind AdmonMediation: it finds ad units by name or id, starts, requests and
 * shows the sources it drives, and receives their callbacks keyed by mediation source number
 * (1 MAX, 2 Odeeo, 3 post-bid, 5 AdMob, 6 audio caching, 7 Evtavio) and ad unit name. The single-mediation decision
 * maker implements it; the ad managers, adapters and audio sources talk to it through this type.
 */
interface DecisionMaker {

    val audioAdRewardedModel: AudioAdRewardedModel

    val audioAdSkippableModel: AudioAdSkippableModel

    val audioCachingController: AudioCachingController?

    fun getAdUnitForAdUnitName(name: String): AdUnit?

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit?

    fun getInitStatusOfSource(mediationSource: Int): Boolean

    /** Starts a source; true when it accepted the start. */
    fun initMediation(mediationSource: Int): Boolean

    fun initAudioCachingController()

    /** Requests an ad for the unit; true when the source accepted the request. */
    suspend fun sendRequestForAdUnit(adUnitName: String, reason: String): Boolean

    /** Shows the unit's ad for the given game placement; true when it was shown. */
    fun checkAndShowAd(adUnitName: String, gamePlacement: Int): Boolean

    fun showAnyAdAvailable(mediationSource: Int): Boolean

    fun onMediationSdkInitialized(mediationSource: Int)

    fun onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double)

    fun onAdLoadFailed(mediationSource: Int, adUnitName: String, error: String)

    fun onAdDisplayed(mediationSource: Int, adUnitName: String, revenue: Double)

    fun onAdDisplayFailed(mediationSource: Int, adUnitName: String, reason: String)

    fun onAdClicked(mediationSource: Int, adUnitName: String)

    fun onAdHidden(mediationSource: Int, adUnitName: String)

    fun onRevenuePaid(
        mediationSource: Int,
        adUnitName: String,
        revenue: Double,
        notifyListeners: Boolean,
        revenueData: String,
        customAdapterNetwork: String,
        adLabel: String,
        networkName: String
    )

    fun onAppPause()

    fun onAppResume()

    // Multi mediation (BelvaVo: the AdMob and MAX mediators, source 5 and 1) and post-bid
    // (DalvaVel, source 3) report through the members below as well. Only the multi-mediation
    // decision maker has them; the defaults stand for a decision maker without them.

    /** The consent the mediators start with: the game's setting until consent is granted or revoked. */
    val consentStatus: Boolean
        get() = AdmonSdk.getInstance().admonConfig.hasConsent()

    /** The user id the mediators identify the user by ("" for none). */
    val userId: String
        get() = ""

    /** The network, network placement and creative ids a mediator reports for the unit's ad. */
    fun updateAdInfo(
        adUnitName: String,
        networkName: String?,
        networkPlacement: String?,
        creativeId: String?,
        adReviewCreativeId: String?,
        extraInfo: Any?
    ) {
    }

    /** The user earned the reward of the unit's ad (told before the ad is hidden). */
    fun onUserRewarded(adUnitName: String) {
    }

    /** Post-bid has started: its interstitial and rewarded units take part from now on. */
    fun dalvaVelInitComplete() {
    }

    fun getInterstitialController(): BelvaVoInterstitialController =
        throw UnsupportedOperationException("only multi mediation has an interstitial controller")

    fun getRewardedController(): BelvaVoRewardedController =
        throw UnsupportedOperationException("only multi mediation has a rewarded controller")

    val bannerAdModel: BannerAdModel
        get() = throw UnsupportedOperationException("only multi mediation has a banner ad model")

    val bannerController: BelvaVoBannerController
        get() = throw UnsupportedOperationException("only multi mediation has a banner controller")

    companion object {
        /** The decision maker the SDK's mediation works with (multi or single mediation). */
        @JvmStatic
        fun getInstance(): DecisionMaker =
            AdmonSdk.getInstance().mediation.getDecisionMaker()
                ?: throw IllegalStateException("mediation has no decision maker")
    }
}
