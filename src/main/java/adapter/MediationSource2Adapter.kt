package adapter

import ad.util.AppKeyProvider
import ad.util.Logger2
import adunit.AdUnit2
import app.admon2.AdmonSdk
import app.admon2.EvtaVioOdeeoApi
import app.admon2.PlatformProvider
import app.rewarded.RewardedAdController

/**
 * Mediation source 2: Odeeo rewarded audio-icon ads, the Odeeo twin of EvtaVioCachingAds. The
 * SDK is started through the audio platform; the ad units (mediation ad type 7) are loaded and
 * shown by a RewardedAdController, whose callbacks are reported here to the decision maker.
 */
object MediationSource2Adapter {
    private const val TAG = "Audio: Caching"
    private const val MEDIATION_SOURCE = 2

    @JvmField
    var sdkInitialized = false
    @JvmField
    var uiVariant = 0
    @JvmField
    var adPlaying = false
    @JvmField
    var consentGiven = false
    @JvmField
    var audioPlatform: EvtaVioOdeeoApi = PlatformProvider.getAudioPlatform()
    @JvmField
    val rewardedAdController = RewardedAdController(this)

    /**
     * The unit whose show was last handed to the SDK, until it closes or fails to show.
     */
    private var playingAdUnit: AdUnit2? = null

    private fun decisionMaker() = AdmonSdk.instance.mediation.getDecisionMaker()

    fun getIsSdkInitialized(): Boolean = sdkInitialized

    fun getIsAdPlaying(): Boolean = adPlaying

    /**
     * Returns false once the SDK has reported it started, or without an app key. Consent is
     * handed to the SDK before it starts.
     */
    fun initialize(): Boolean {
        Logger2.d(TAG, "MediationSource2Adapter: initialize")
        if (sdkInitialized) return false
        val appKey = AppKeyProvider.odeeoAppKey()
        if (appKey.isEmpty()) {
            Logger2.d(TAG, "MediationSource2Adapter: initialize: appKey is empty")
            return false
        }
        if (consentGiven) audioPlatform.odeeoCachingGrantConsent() else audioPlatform.odeeoCachingRevokeConsent()
        audioPlatform.odeeoCachingInitialize(appKey, AdmonSdk.instance.admonConfig.gameId())
        return true
    }

    /**
     * The decision maker is told in both cases, as for Evtavio.
     */
    fun onSdkInitialized(isInitialized: Boolean) {
        Logger2.d(TAG, "MediationSource2Adapter: sdk initialized = $isInitialized")
        sdkInitialized = isInitialized
        decisionMaker()?.onMediationSdkInitialized(MEDIATION_SOURCE)
    }

    fun getIsAdAvailable(adUnit: AdUnit2?): Boolean {
        if (adUnit == null || !sdkInitialized || adUnit.mediationAdType != 7) return false
        return rewardedAdController.getIsAdAvailable(adUnit)
    }

    fun requestAdUnit(adUnit: AdUnit2?): Boolean {
        if (adUnit == null) {
            Logger2.d(TAG, "MediationSource2Adapter: requestAdUnit: adUnit is null")
            return false
        }
        if (!sdkInitialized || adUnit.mediationAdType != 7) return false
        return rewardedAdController.loadRewardedAd(adUnit)
    }

    /**
     * One ad at a time: refused while an ad plays.
     */
    fun showAnyAdUnitAvailable(adUnit: AdUnit2?): Boolean {
        if (adUnit == null) {
            Logger2.d(TAG, "MediationSource2Adapter: showAnyAdUnitAvailable: adUnit is null")
            return false
        }
        if (!sdkInitialized || adPlaying || adUnit.mediationAdType != 7) return false
        val shown = rewardedAdController.showAd(adUnit, uiVariant)
        if (shown) playingAdUnit = adUnit
        return shown
    }

    fun updateUiVariant(uiVariant: Int) {
        this.uiVariant = uiVariant
    }

    fun grantConsent() {
        consentGiven = true
        if (sdkInitialized) audioPlatform.odeeoCachingGrantConsent()
    }

    fun revokeConsent() {
        consentGiven = false
        if (sdkInitialized) audioPlatform.odeeoCachingRevokeConsent()
    }

    fun onPause() {
        if (!sdkInitialized) return
        audioPlatform.odeeoCachingPauseAd()
    }

    fun onResume() {
        if (!sdkInitialized) return
        audioPlatform.odeeoCachingResumeAd()
    }

    fun forceCloseAd() {
        if (!sdkInitialized) return
        audioPlatform.odeeoCachingForceCloseAd()
    }

    /**
     * Removes the ad that is playing; its close arrives through onAdClosed.
     */
    fun forceClosePlayingAd() {
        val adUnit = playingAdUnit ?: return
        rewardedAdController.forceCloseAd(adUnit)
    }

    private fun toUsd(cpm: Double): Double = if (cpm > 0.0) cpm / 1000 else 0.0

    fun onAdClicked(adUnitName: String) {
        val dm = decisionMaker() ?: return
        val adUnit = dm.getAdUnitForAdUnitName(adUnitName) ?: return
        dm.onAdClicked(adUnit.mediationSource, adUnit.name)
    }

    fun onAdClosed(adUnitName: String) {
        adPlaying = false
        playingAdUnit = null
        val sdk = AdmonSdk.instance
        sdk.audioMediation.audioController.setPlacementNamePlaying("")
        sdk.audioMediation.audioController.afterAudioAdClose()
        val dm = decisionMaker() ?: return
        val adUnit = dm.getAdUnitForAdUnitName(adUnitName) ?: return
        dm.onAdHidden(adUnit.mediationSource, adUnit.name)
        sdk.featureController.unifiedTracking.requestTracking(adUnit, "ad_closed")
        sdk.featureController.soundTracking.sendTracking("audio", "end")
    }

    fun onAdLoadFailed(adUnitName: String) {
        val dm = decisionMaker() ?: return
        val adUnit = dm.getAdUnitForAdUnitName(adUnitName) ?: return
        dm.onAdLoadFailed(adUnit.mediationSource, adUnit.name, "request_failed")
        AdmonSdk.instance.featureController.unifiedTracking.requestTracking(adUnit, "load_failed")
    }

    /**
     * The eCPM is per thousand impressions; the decision maker gets the price of one, in USD.
     */
    fun onAdLoaded(adUnitName: String, cpm: Double) {
        val dm = decisionMaker() ?: return
        val adUnit = dm.getAdUnitForAdUnitName(adUnitName) ?: return
        adUnit.loadedNetwork = "odeeo"
        dm.onAdLoaded(adUnit.mediationSource, adUnit.name, toUsd(cpm))
    }

    fun onAdPaused(adUnitName: String, pauseReason: String) {
        val dm = decisionMaker() ?: return
        val adUnit = dm.getAdUnitForAdUnitName(adUnitName) ?: return
        AdmonSdk.instance.featureController.unifiedTracking.pauseTracking(adUnit, pauseReason)
    }

    fun onAdRevenuePaid(adUnitName: String, cpm: Double) {
        val price = toUsd(cpm)
        val dm = decisionMaker() ?: return
        val adUnit = dm.getAdUnitForAdUnitName(adUnitName) ?: return
        dm.onRevenuePaid(adUnit.mediationSource, adUnit.name, price, true, price.toString(), "", "", "odeeo")
    }

    fun onAdStarted(adUnitName: String) {
        adPlaying = true
        val sdk = AdmonSdk.instance
        sdk.audioMediation.audioController.setPlacementNamePlaying("odeeo")
        sdk.audioMediation.audioController.afterAudioAdView()
        val dm = decisionMaker() ?: return
        val adUnit = dm.getAdUnitForAdUnitName(adUnitName) ?: return
        dm.onAdDisplayed(adUnit.mediationSource, adUnit.name, toUsd(rewardedAdController.getExpectedCPM(adUnit)))
        sdk.featureController.unifiedTracking.toasterTracking(adUnit, uiVariant.toString())
        sdk.featureController.soundTracking.sendTracking("audio", "start")
    }

    fun onAdViewFailed(adUnitName: String) {
        adPlaying = false
        playingAdUnit = null
        val dm = decisionMaker() ?: return
        val adUnit = dm.getAdUnitForAdUnitName(adUnitName) ?: return
        dm.onAdDisplayFailed(adUnit.mediationSource, adUnit.name, "view_failed")
        AdmonSdk.instance.featureController.unifiedTracking.requestTracking(adUnit, "view_failed")
    }
}
