/*
 * Wraps a MaxController as an interstitial ad adapter that serves two placements, INTERSTITIAL and
 * RV_BACKFILL, and keeps each placement's ad unit in the platform's name and id maps. The
 * configuration side calls updateAdUnit to register units, then initialize creates ad objects and
 * starts loads. Loads go to the platform, which reports back through onAdLoaded and
 * onAdLoadFailed. Each show event comes in two callbacks: the Logic one notifies the mediation
 * decision maker, and the Properties one updates the unit. After any change to a unit, the unit is
 * written back with updateNameToAdUnitMap, so later lookups by name or by id see the new state.
 */
package mediation.max.interstitial3

import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.DeviceUtils as IdentityClient
import ad.util.Logger2
import ads.max.bridge.MaxAd2
import ads.max.bridge.MaxController
import app.admon2.AdmonSdk
import app.health.MediationHealth
import adapter.BannerAdapter
import adunit.AdUnit2
import adunit.InterstitialAdUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * Only two fields are held here, initialized and placementPlaying. All per-unit state lives in
 * maxController.maxPlatform and is read and written through the map helpers below.
 */
class MaxInterstitialAdapter(private var maxController: MaxController) : BannerAdapter {

    /**
     * Whenever the reducedRewardedVideo feature is enabled, initialize, isAvailable and show all
     * skip RV_BACKFILL.
     */
    private var placementNames: List<String> = listOf("INTERSTITIAL", "RV_BACKFILL")
    /**
     * This is set only at the end of initialize. Until then isAvailable and show return false.
     */
    private var initialized = false
    /**
     * Set just before a show, and cleared by the hidden and display-failed Properties callbacks.
     */
    private var placementPlaying = false

    private fun createAdObject(adUnit: InterstitialAdUnit?) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: createInterstitialAdObj: adUnit - $adUnit")
        if (adUnit == null) return
        maxController.maxPlatform.interstitialCreateAdObj(adUnit)
    }

    /**
     * Maps the placement name to its fixed values: INTERSTITIAL gives game placement 1 with
     * network placement "interstitial", and RV_BACKFILL gives 3 with "w2e". For example,
     * ("RV_BACKFILL", "abc") builds InterstitialAdUnit("RV_BACKFILL", 1, 3, "abc", "w2e", 1). Any
     * other name, or an id that fails isValidString, returns null.
     */
    private fun createAdUnit(placementName: String, adUnitId: String?): InterstitialAdUnit? {
        Logger2.d("Mediation: Max:", "MaxInterstitials: createInterstitialAdUnit: name - $placementName adUnitId - $adUnitId")
        if (!AdUtils.isValidString(placementName) || (placementName != "INTERSTITIAL" && placementName != "RV_BACKFILL")) return null
        val gamePlacement = if (placementName == "INTERSTITIAL") 1 else 3
        val networkPlacement = if (placementName == "INTERSTITIAL") "interstitial" else "w2e"
        if (!AdUtils.isValidString(adUnitId)) return null
        // The non-null assertion relies on the isValidString check on the line above.
        return InterstitialAdUnit(placementName, 1, gamePlacement, adUnitId!!, networkPlacement, 1)
    }

    private fun logRetryError(exception: Exception) {
        Logger2.e("Mediation: Max:", "Could not schedule retrying load", exception)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        maxController.maxPlatform.updateInterstitialAdUnitIdToNameMap(adUnitId, name)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit2? {
        return maxController.maxPlatform.getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    fun getAdUnitForName(name: String): InterstitialAdUnit? {
        return maxController.maxPlatform.getInterstitialAdUnitForName(name)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.maxPlatform.getInterstitialNameForAdUnitId(adUnitId)
    }

    fun getNameToAdUnitMap(): HashMap<String, InterstitialAdUnit> {
        return maxController.maxPlatform.getInterstitialNameToAdUnitMap()
    }

    override fun hide(): Boolean {
        // This adapter never hides anything; it always reports false.
        return false
    }

    override fun initialize() {
        // Reports the integration state to MediationHealth before the enabled check, so a disabled
        // configuration is still recorded.
        MediationHealth.checkIntegration("INTERSTITIAL", AdmonSdk.getInstance().admonConfig.mediationInterstitialEnabled())
        if (!AdmonSdk.getInstance().admonConfig.mediationInterstitialEnabled()) return

        Logger2.d("Mediation: Max:", "MaxInterstitials: initialize")

        placementNames.forEach { placementName ->
            if (AdmonSdk.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled() && placementName == "RV_BACKFILL")
                return@forEach

            // Units are normally registered earlier by updateAdUnit. This fallback only creates
            // one when that call never happened.
            var adUnit = getAdUnitForName(placementName)
            if (adUnit == null) {
                Logger2.w("Mediation: Max:", "MaxInterstitials: adUnit not created till initialize")
                adUnit = createAdUnit(placementName, null)
                if (adUnit == null) {
                    Logger2.w("Mediation: Max:", "MaxInterstitial: Interstitial initialization skipped $placementName")
                    AdmonSdk.getInstance().mediation.trackAd("interstitial", "interstitial_init", "", "fail", "", "")
                    // Only this placement is skipped; the other one is still set up.
                    return@forEach
                }
                // Registers the unit in both maps. The load callbacks look units up by adUnitId,
                // and everything else looks them up by name.
                adUnit.name.let { updateNameToAdUnitMap(it, adUnit) }
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            // The platform ad object is created before load, and load then starts a request for
            // this placement.
            createAdObject(adUnit)
            load(placementName)
        }
        // The success event and the initialized flag are recorded after the loop, whether or not
        // some placements were skipped.
        AdmonSdk.getInstance().mediation.trackAd("interstitial", "interstitial_init", "", "success", "", "")
        MediationHealth.checkInitialization("INTERSTITIAL")
        initialized = true
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxInterstitials: isAvailable: placement - $placementName")
        if (!initialized) return false

        if (AdmonSdk.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled() && placementName == "RV_BACKFILL")
            return false

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in isAvailable")
            return false
        }
        // Both this adapter's loaded flag and the platform's readiness check must agree before the
        // ad counts as available.
        return adUnit.loaded && maxController.maxPlatform.interstitialIsReady(adUnit)
    }

    fun isPlacementPlaying(): Boolean {
        return placementPlaying
    }

    override fun load(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxInterstitials: load: placement - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in load $placementName")
            return false
        }
        // Repeated calls while a request is pending, or while an ad is already loaded, return true
        // without sending a new request.
        if (adUnit.loadInProgress) {
            Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial load already in progress")
            return true
        }
        if (adUnit.loaded) {
            Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial loaded already")
            return true
        }
        Logger2.d("Mediation: Max:", "MaxInterstitials: Calling to load interstitial")
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        // The in-progress state is written back before the platform call, so a callback that fires
        // during interstitialLoad sees the pending request.
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Sets the UID token on the networks before each request.
        AdmonSdk.getInstance().featureController.uidIntegration.setUidTokenToNetworks()
        val loadStarted = maxController.maxPlatform.interstitialLoad(adUnit, maxController.maxAmazon.isInterstitialEligible())
        if (loadStarted) {
            val priceInfo = adUnit.retryCount
                .let { (if (it > 1) "retry" else "fresh") } + "@" + adUnit.cpmCeil + "@" + adUnit.cpmFloor
            // Request key, for example "abc@@@3" for adUnitId "abc" on its third request.
            val requestKey = adUnit.adUnitId + "@@@" + adUnit.requestCount
            AdmonSdk.getInstance().mediation.trackAdWithAdUnit(adUnit, "request", adUnit.adTimeSinceView.toString(), priceInfo, requestKey)
        } else {
            // No load callback follows a refused load, so the flag is cleared here.
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
        return loadStarted
    }

    fun onAdClickedLogic(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial clicked ${ad.placement}")
        // The decision maker is asserted non-null, so a click before it exists throws.
        AdmonSdk.getInstance().mediation.singleMediationDecisionMaker!!.onAdClicked("INTERSTITIAL")
    }

    fun onAdClickedProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial clicked property ${ad.placement}")
    }

    fun onAdDisplayFailedLogic(ad: MaxAd2, error: String) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial view failed ${ad.placement}")
        AdmonSdk.getInstance().mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("INTERSTITIAL", error)
    }

    fun onAdDisplayFailedProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial view failed property ${ad.placement}")
        // Clears the playing flag before the unit lookup, so it is reset even when the unit is
        // missing.
        placementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit? ?: run {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdDisplayedFailed")
            return
        }
        // Dropping revenue and the loaded flag keeps isAvailable false until a new load succeeds.
        adUnit.revenue = 0.0
        adUnit.loaded = false
        var placementName = ad.placement
        // Falls back to the unit's own name when the ad carries no valid placement. The same name
        // is later passed to load, which returns false if no unit is registered under it.
        if (!AdUtils.isValidString(placementName)) placementName = adUnit.name
        if (placementName == "INTERSTITIAL") adUnit.gamePlacement = 1
        else if (placementName == "RV_BACKFILL") adUnit.gamePlacement = 3
        adUnit.name.let { updateNameToAdUnitMap(it, adUnit) }

        // resetInterpretedAdType restores the defaults for every known placement, so any override
        // from setInterpretedAdType ends with this ad.
        resetInterpretedAdType()
        load(placementName!!)
    }

    fun onAdDisplayedLogic(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial view ${ad.placement}")
        // Records the view and the show time in the application data, and tags the screen after an
        // app pause as "IT".
        AdmonSdk.getInstance().applicationData.setInterstitialView(true)
        AdmonSdk.getInstance().applicationData.setLastInterstitialShowTime()
        AdmonSdk.getInstance().mediation.singleMediationDecisionMaker!!.onAdDisplayed("INTERSTITIAL")
        AdmonSdk.getInstance().mediation.mediationData.screenAfterAppPause = "IT"
    }

    fun onAdDisplayedProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial view property ${ad.placement}")
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit? ?: run {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdDisplayed")
            return
        }
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        // The shown ad cannot be shown again. No reload starts here; the hidden or display-failed
        // callback starts it.
        adUnit.loaded = false
        adUnit.setViewTimeStamp()
        adUnit.name.let { updateNameToAdUnitMap(it, adUnit) }
    }

    fun onAdHiddenLogic(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial hidden ${ad.placement}")
        // Stores the close time before the decision maker is told the ad was hidden.
        AdmonSdk.getInstance().applicationData.setLastInterstitialCloseTime()
        AdmonSdk.getInstance().mediation.singleMediationDecisionMaker!!.onAdHidden("INTERSTITIAL")
    }

    fun onAdHiddenProperties(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial hidden property ${ad.placement}")
        // Ends the playing state, restores the game placements, then loads the next ad under the
        // same placement name.
        placementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit? ?: run {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdHiddenProperties ${ad.placement}")
            return
        }
        var placementName = ad.placement
        if (!AdUtils.isValidString(placementName)) placementName = adUnit.name
        if (placementName == "INTERSTITIAL") adUnit.gamePlacement = 1
        else if (placementName == "RV_BACKFILL") adUnit.gamePlacement = 3
        resetInterpretedAdType()
        load(placementName!!)
    }

    fun onAdLoadFailed(adUnitId: String, error: String, errorCode: String?) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial load failed $adUnitId")
        val adUnit = getAdUnitForAdUnitId(adUnitId) as InterstitialAdUnit? ?: run {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed")
            return
        }
        Logger2.d("Mediation: Max:", "MaxInterstitials: load fail placement name ${adUnit.name}")
        // The retry count is raised before the delay is computed, so the first failure waits 2^1 =
        // 2 s and the third waits 8 s. From the sixth failure on, the wait stays at 64 s.
        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.name.let { updateNameToAdUnitMap(it, adUnit) }

        // Exponential back-off: 2^retryCount seconds, capped at 64 seconds
        val retryDelay = 2.0.pow(min(6, adUnit.retryCount)).let { (it * 1000).toLong() }
        // The retry is tracked with the current retry count and "adUnitId@errorCode", then reloads
        // by the unit's name. If scheduling throws, logRetryError only logs it.
        CoroutineLauncher.scheduleTask({
            AdmonSdk.getInstance().mediation.trackAdWithAdUnit(adUnit, "retry", adUnit.retryCount.toString(), "", adUnit.adUnitId + "@" + (errorCode ?: ""))
            load(adUnit.name)
        }, retryDelay,
            ::logRetryError)
    }

    fun onAdLoaded(ad: MaxAd2) {
        Logger2.d("Mediation: Max:", "MaxInterstitials: Interstitial loaded ${ad.adUnitId}")
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as InterstitialAdUnit? ?: run {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in onAdLoaded")
            return
        }
        Logger2.d("Mediation: Max:", "MaxInterstitials: loaded placement name ${adUnit.name}")
        adUnit.loadInProgress = false
        // Any success resets the back-off, so the next failure again waits 2 s.
        adUnit.resetRetryCount()
        // The unit is marked loaded, and gets its revenue, network, placement and creative id,
        // only if the platform also reports it ready. Otherwise only the in-progress flag is
        // cleared.
        if (maxController.maxPlatform.interstitialIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.setLoadedNetwork(ad.networkName)
            adUnit.networkPlacement = ad.networkPlacement
            adUnit.creativeId = ad.adReviewCreativeId ?: ""
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }
        adUnit.name.let { updateNameToAdUnitMap(it, adUnit) }
        // The decision maker is notified in both branches, whether or not the unit was marked
        // loaded.
        AdmonSdk.getInstance().mediation.singleMediationDecisionMaker!!.onAdLoaded("INTERSTITIAL")
    }

    /**
     * Reload does nothing for this adapter; reloading happens inside the hidden and display-failed
     * callbacks.
     */
    override fun reload(placementName: String) {
    }

    fun resetInterpretedAdType() {
        // Restore the default game placement of each known placement
        placementNames.forEach { placementName ->
            val adUnit = getAdUnitForName(placementName) ?: return
            if (placementName == "INTERSTITIAL") adUnit.gamePlacement = 1
            else if (placementName == "RV_BACKFILL") adUnit.gamePlacement = 3
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Overrides the game placement that a unit reports until the next resetInterpretedAdType,
     * which runs after the ad is hidden or fails to display.
     */
    fun setInterpretedAdType(placementName: String, adType: Int) {
        val adUnit = getAdUnitForName(placementName) ?: return
        adUnit.gamePlacement = adType
        updateNameToAdUnitMap(adUnit.name, adUnit)

    }

    override fun show(placementName: String): Boolean {
        Logger2.d("Mediation: Max:", "MaxInterstitials: show: placement - $placementName")
        if (!initialized) return false

        if (AdmonSdk.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled() && placementName == "RV_BACKFILL")
            return false

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger2.e("Mediation: Max:", "MaxInterstitial: adUnit not present for interstitial in show")
            return false
        }
        // isAvailable repeats the initialized and feature checks, then requires a loaded and ready
        // unit.
        return if (isAvailable(placementName)) {
            // Cleared again in the hidden and display-failed callbacks, or below when the show fails.
            placementPlaying = true
            val shown = maxController.maxPlatform.interstitialShow(adUnit)
            if (shown) {
                // View key, for example "abc@@@3@2" for request 3 and game view request 2.
                val viewKey = adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount
                AdmonSdk.getInstance().mediation.trackAdWithAdUnit(adUnit, "view_request", "", "", viewKey)
            } else {
                placementPlaying = false
                AdmonSdk.getInstance().mediation.trackAdWithAdUnit(adUnit, "request_fail", "", "", "")
            }
            shown
        } else {
            Logger2.e("Mediation: Max:", "MaxInterstitial: ad is not ready to show $placementName")
            // The online state is sent as the text "true" or "false".
            AdmonSdk.getInstance().mediation.trackAdWithAdUnit(adUnit, "view_error", "", "" + IdentityClient.isOnline(), adUnit.adUnitId)
            false
        }
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Nothing is registered while interstitial mediation is disabled, so a later initialize
        // sees no unit.
        val integrated = AdmonSdk.getInstance().admonConfig.mediationInterstitialEnabled()
        if (!integrated) return

        var adUnitId = ""
        // Only the first id is used. An empty list passes an empty id to the health check and to
        // createAdUnit.
        if (adUnitIds.isNotEmpty()) adUnitId = adUnitIds[0]
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)

        Logger2.d("Mediation: Max:", "MaxInterstitials: updateAdUnit $adUnitId")
        val adUnit = createAdUnit(placementName, adUnitId)
        if (adUnit == null) {
            Logger2.w("Mediation: Max:", "MaxInterstitial: Interstitial could not assign ad unit Id")
            return
        }
        // Replaces whatever unit was stored under this name, along with its counts and loaded
        // state, and maps the new id back to the name.
        adUnit.name.let { updateNameToAdUnitMap(it, adUnit) }
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    /**
     * Passing null is allowed by the signature. The platform map owns all unit state, so every
     * change to a unit must be written back through here.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit?) {
        maxController.maxPlatform.updateInterstitialNameToAdUnitMap(name, adUnit)
    }
}
