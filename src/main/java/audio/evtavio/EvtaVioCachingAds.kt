/*
 * Bridges one audio ad platform into the mediation layer, as a process-wide singleton. Outbound,
 * it initializes the platform, asks the loader to load or show an ad unit, and forwards pause,
 * resume and force-close. Inbound, the platform's callbacks arrive by ad unit name, are resolved
 * to an AdUnit2 through the decision maker, and are reported to it and to tracking. Most outbound
 * calls do nothing until onSdkInitialized has set sdkInitialized. The adPlaying flag is set when
 * an ad starts, cleared when it ends, and blocks a second show.
 */
package audio.evtavio

import app.admon2.AdmonSdk as MediationSdk
import app.admon2.EvtaVioOdeeoApi
import app.admon2.PlatformProvider
import loader.AudioAdLoader
import adunit.AdUnit2
import ad.util.AppKeyProvider
import ad.util.Logger2

object EvtaVioCachingAds {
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
    var audioAdLoader = AudioAdLoader(this)

    fun forceCloseAd() {
        if (!sdkInitialized) return
        audioPlatform.evtaVioCachingForceCloseAd()
    }

    /**
     * Checks run in this order: null, then initialization, then ad type. Only a unit whose
     * mediationAdType is 8 reaches the loader; any other type gives false.
     */
    fun getIsAdAvailable(adUnit: AdUnit2?): Boolean {
        if (adUnit == null) {
            Logger2.d("Audio: Caching", "EvtaVioAds: getIsAdAvailable: adUnit is null")
            return false
        }
        if (!sdkInitialized) return false
        if (adUnit.mediationAdType != 8) return false
        return audioAdLoader.getIsAdAvailable(adUnit)
    }

    fun getIsAdPlaying(): Boolean {
        return adPlaying
    }

    fun getIsSdkInitialized(): Boolean {
        return sdkInitialized
    }

    fun grantConsent() {
        consentGiven = true
    }

    /**
     * A true result only means the platform was asked to start. Because sdkInitialized is set
     * later by the callback, a second call made before that callback passes the guard again.
     */
    fun initialize(): Boolean {
        Logger2.d("Audio: Caching", " EvtaVioAds: initialize")
        if (sdkInitialized) {
            Logger2.d("Audio: Caching", " EvtaVioAds: initialize: already initialized returning")
            return false
        }
        val appKey = AppKeyProvider.evtaVioApiKey()
        Logger2.d("Audio: Caching", "EvtaVioAds: initialize: appKey = $appKey")
        // An empty key stops here and the platform is never called.
        if (appKey.isEmpty()) {
            Logger2.d("Audio: Caching", " EvtaVioAds: initialize: appKey is empty")
            return false
        }
        audioPlatform.evtaVioCachingInitialize(appKey, consentGiven)
        return true
    }

    /**
     * Every callback below looks the unit up by name and returns silently if the name is unknown.
     * The `!!` throws if the decision maker is null.
     */
    fun onAdClicked(adUnitName: String) {
        Logger2.d("Audio: Caching", "EvtaVioAds: onAdClicked: adUnitName = $adUnitName")
        val sdk = MediationSdk.getInstance()
        val adUnit = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        sdk.mediation.decisionMaker!!.onAdClicked(adUnit.getMediationSource(), adUnit.getName())
    }

    fun onAdClosed(adUnitName: String) {
        // The flag and audio controller are reset before the name lookup, so they still reset when
        // the name is unknown; hidden and tracking reports need a match.
        adPlaying = false
        val sdk = MediationSdk.getInstance()
        sdk.audioMediation.audioController.setPlacementNamePlaying("")
        sdk.audioMediation.audioController.afterAudioAdClose()
        val adUnit = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        sdk.mediation.decisionMaker!!.onAdHidden(adUnit.getMediationSource(), adUnit.getName())
        sdk.featureController.unifiedTracking.requestTracking(adUnit, "ad_closed")
        sdk.featureController.soundTracking.sendTracking("audio", "end")
    }

    fun onAdLoadFail(adUnitName: String) {
        val sdk = MediationSdk.getInstance()
        val adUnit = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        sdk.mediation.decisionMaker!!.onAdLoadFailed(
            adUnit.getMediationSource(),
            adUnit.getName(),
            "request_failed"
        )
        sdk.featureController.unifiedTracking.requestTracking(adUnit, "load_failed")
    }

    /**
     * Non-positive prices become 0.0; a positive one is divided by 1000 as a Float before
     * widening, e.g. 1.5 gives 0.0015.
     */
    fun onAdLoaded(adUnitName: String, price: Float) {
        val sdk = MediationSdk.getInstance()
        val adUnit = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        var priceInUsd = 0.0
        if (price > 0.0) {
            priceInUsd = (price / 1000).toDouble()
        }
        // The network label is set before onAdLoaded is reported.
        adUnit.setLoadedNetwork("evtavio")
        sdk.mediation.decisionMaker!!.onAdLoaded(adUnit.getMediationSource(), adUnit.getName(), priceInUsd)
    }

    fun onAdPaused(adUnitName: String, pauseReason: String) {
        Logger2.d("Audio: Caching", "EvtaVioAds: onAdPaused: adUnitName = $adUnitName")
        val sdk = MediationSdk.getInstance()
        val adUnit: AdUnit2 = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        sdk.featureController.unifiedTracking.pauseTracking(adUnit, pauseReason)
    }

    /**
     * Unlike close and stop, this sets the playing placement to "skipped" rather than "" and sends
     * no tracking.
     */
    fun onAdPlaybackSkipped(adUnitName: String) {
        Logger2.d("Audio: Caching", "EvtaVioAds: onAdPlaybackSkipped: adUnitName = $adUnitName")
        adPlaying = false
        val sdk = MediationSdk.getInstance()
        sdk.audioMediation.audioController.setPlacementNamePlaying("skipped")
        sdk.audioMediation.audioController.afterAudioAdClose()
        val adUnit = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        sdk.mediation.decisionMaker!!.onAdHidden(adUnit.getMediationSource(), adUnit.getName())
    }

    fun onAdPlaybackStopped(adUnitName: String) {
        Logger2.d("Audio: Caching", "EvtaVioAds: onAdPlaybackStopped: adUnitName = $adUnitName")
        adPlaying = false
        val sdk = MediationSdk.getInstance()
        sdk.audioMediation.audioController.setPlacementNamePlaying("")
        sdk.audioMediation.audioController.afterAudioAdClose()
        val adUnit: AdUnit2 = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        sdk.mediation.decisionMaker!!.onAdHidden(adUnit.getMediationSource(), adUnit.getName())
    }

    /**
     * The converted price is passed both as a number and as its string, e.g. value 2.0 gives 0.002
     * and "0.002".
     */
    fun onAdRevenuePaid(adUnitName: String, value: Float) {
        Logger2.d("Audio: Caching", "EvtaVioAds: onAdRevenuePaid: adUnitName = $adUnitName")
        var price = 0.0
        if (value > 0.0) {
            price = (value / 1000).toDouble()
        }
        val sdk = MediationSdk.getInstance()
        val adUnit: AdUnit2 = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        sdk.mediation.decisionMaker!!.onRevenuePaid(
            adUnit.getMediationSource(), adUnit.getName(),
            price, true, price.toString(), "", "",
            "evtavio"
        )
    }

    /**
     * The playing state and the audio controller are updated before the lookup, so an unknown name
     * still marks an ad as playing.
     */
    fun onAdStarted(adUnitName: String, price: Float) {
        adPlaying = true
        val sdk = MediationSdk.getInstance()
        sdk.audioMediation.audioController.setPlacementNamePlaying("evtavio")
        sdk.audioMediation.audioController.afterAudioAdView()
        val adUnit = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        var priceInUsd = 0.0
        if (price > 0.0) {
            priceInUsd = (price / 1000).toDouble()
        }
        sdk.mediation.decisionMaker!!.onAdDisplayed(adUnit.getMediationSource(), adUnit.getName(), priceInUsd)
        sdk.featureController.unifiedTracking.toasterTracking(adUnit, uiVariant.toString())
        sdk.featureController.soundTracking.sendTracking("audio", "start")
    }

    /**
     * Reports the platform's reason unchanged. adPlaying is left as it is.
     */
    fun onAdViewFailed(adUnitName: String, reason: String) {
        val sdk = MediationSdk.getInstance()
        val adUnit = sdk.mediation.decisionMaker!!.getAdUnitForAdUnitName(adUnitName) ?: return
        sdk.mediation.decisionMaker!!.onAdDisplayFailed(adUnit.getMediationSource(), adUnit.getName(), reason)
        sdk.featureController.unifiedTracking.requestTracking(adUnit, "view_failed")
    }

    /**
     * onPause and onResume forward to the platform only after initialization.
     */
    fun onPause() {
        if (!sdkInitialized) return
        audioPlatform.evtaVioCachingPauseAd()
    }

    fun onResume() {
        if (!sdkInitialized) return
        audioPlatform.evtaVioCachingResumeAd()
    }

    /**
     * Stores whatever status arrives, including false, and notifies the decision maker with 7 in
     * either case.
     */
    fun onSdkInitialized(isInitialized: Boolean) {
        Logger2.d("Audio: Caching", "EvtaVioAds: initialize: sdk is initialized status = $isInitialized")
        this.sdkInitialized = isInitialized
        MediationSdk.getInstance().mediation.decisionMaker!!.onMediationSdkInitialized(7)
    }

    /**
     * Uses the same null, initialization and ad-type guards as getIsAdAvailable, then asks the
     * loader for a skippable ad.
     */
    fun requestAdUnit(adUnit: AdUnit2?): Boolean {
        if (adUnit == null) {
            Logger2.d("Audio: Caching", "EvtaVioAds: requestAdUnit: adUnit is null")
            return false
        }
        Logger2.d("Audio: Caching", " EvtaVioAds: requestAdUnit: adUnitName = " + adUnit.getName())
        if (!sdkInitialized) return false
        if (adUnit.mediationAdType != 8) return false
        return audioAdLoader.loadSkippableAd(adUnit)
    }

    fun revokeConsent() {
        consentGiven = false
    }

    fun showAnyAdUnitAvailable(adUnit: AdUnit2?): Boolean {
        if (adUnit == null) {
            Logger2.d("Audio: Caching", "EvtaVioAds: showAnyAdUnitAvailable: adUnit is null")
            return false
        }
        if (!sdkInitialized) return false
        // Refuses while another ad is playing, checked before the ad type, so the platform never
        // gets overlapping shows from here.
        if (adPlaying) {
            Logger2.d("Audio: Caching", "EvtaVioAds: showAnyAdUnitAvailable: ad already playing, skipping show request")
            return false
        }
        if (adUnit.mediationAdType != 8) return false
        return audioAdLoader.showAd(adUnit, uiVariant)
    }

    /**
     * Only stores the value. Nothing is shown or tracked until the next showAnyAdUnitAvailable or
     * onAdStarted.
     */
    fun updateUiVariant(uiVariant: Int) {
        this.uiVariant = uiVariant
    }
}
