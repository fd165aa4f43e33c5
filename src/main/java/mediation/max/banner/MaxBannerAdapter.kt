package mediation.max.banner

import adapter.BannerAdapter
import adunit.AdUnit
import adunit.BannerAdUnit
import banner.BannerController
import ad.util.Utils as AdUtils
import ad.util.Logger2 as Logger
import ad.util.DeviceUtils as MemoryMonitor
import ads.max.bridge.AdInfo as MaxAdData
import ads.max.bridge.MaxController
import app.admon2.AdmonSdk as AdSdk
import app.health.MediationHealth

class MaxBannerAdapter(
    var maxController: MaxController,
    val bannerController: BannerController
) : BannerAdapter {

    var initialized = false

    var showRequested = false

    var trackNextShow = true

    var pendingPlacement: String = ""

    private fun createBannerAdUnit(bannerName: String, adUnitId: String?): BannerAdUnit? {
        Logger.d("Mediation: Max:", "MaxBanners: createBannerAdUnit: name - $bannerName adUnitId - $adUnitId")
        if (!AdUtils.isValidString(bannerName)) return null
        // Only the name "BANNER" is accepted, so updateAdUnit for any other placement name creates
        // and stores nothing.
        if (bannerName != "BANNER") return null
        if (!AdUtils.isValidString(adUnitId)) return null
        return BannerAdUnit(bannerName, 2, 2, adUnitId!!, "banner", 1)
    }

    private fun createBannerAdView(adUnit: BannerAdUnit?) {
        Logger.d("Mediation: Max:", "MaxBanners: createBannerAdView: adUnit - $adUnit")
        if (null == adUnit) return

        val inAppOverlay = maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled
        maxController.maxPlatform.bannerCreateAdView(adUnit, inAppOverlay)
    }

    private fun findBannerAdUnit(bannerName: String): BannerAdUnit? {
        return maxController.maxPlatform.getBannerAdUnitForName(bannerName)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, bannerName: String) {
        maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adUnitId, bannerName)
    }

    fun changePosition(placementName: String, move: Boolean) {
        Logger.d("Mediation: Max:", "MaxBanners: show: changePosition - $placementName")
        if (!initialized) return

        if (!AdUtils.isValidString(placementName)) {
            Logger.e("Mediation: Max:", "MaxBanners: placement name not valid for banner in show")
            return
        }

        val adUnit = findBannerAdUnit(placementName)
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in show")
            return
        }
        // The position change is handed to the platform first; the controller then adjusts using
        // the updated ad unit.
        maxController.maxPlatform.bannerChangePosition(adUnit, move)
        bannerController.handleBannerPositionOnChange(maxController.maxPlatform, adUnit)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId)
    }

    fun getNameToAdUnitMap(): HashMap<String, BannerAdUnit> {
        return maxController.maxPlatform.getBannerNameToAdUnitMap()
    }

    override fun hide(): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: hide")
        // Cleared before the initialized check so a hide cancels any pending show, and onAdLoaded
        // then stops auto refresh instead of showing.
        showRequested = false
        if (!initialized) return false
        val adUnit = findBannerAdUnit("BANNER")
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in hide")
            return false
        }
        val isSuccess = maxController.maxPlatform.bannerHide(adUnit)
        // Reset even when the platform hide fails, so the next successful show is tracked again.
        trackNextShow = true
        if (!isSuccess) return false

        //Hide the overlay for in app
        val inAppOverlay = maxController.maxFeatureControllerInstance.confirmedClick.isFeatureEnabled
        // The overlay is hidden only after the banner hide succeeded.
        if (inAppOverlay) {
            maxController.maxPlatform.bannerHideOverlay()
        }
        AdSdk.instance.mediation.trackAd("banner", "hidden", "", "", "", adUnit.adUnitId)
        return true
    }

    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxBanners: initialize")

        // Check if the first bannerAdUnit is already created via updateAdUnit
        var adUnit: BannerAdUnit? = findBannerAdUnit("BANNER")
        if (null == adUnit) {
            Logger.w("Mediation: Max:", "MaxBanners: adUnit not created till initialize")
            // No ad unit id is known here, so this may return null; initialize then returns before
            // setting initialized, and show, hide and changePosition keep returning early.
            adUnit = createBannerAdUnit("BANNER", null)
            if (null == adUnit) {
                Logger.w("Mediation: Max:", "MaxBanners: Could not initialize banners")
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        }

        createBannerAdView(adUnit)

        // Issue the banner load
        load("BANNER")

        // Track banner ad init
        val trackResult = "0@0@" + MemoryMonitor.availableMemory
        val trackInfo = adUnit.adUnitId + "@" + adUnit.name
        AdSdk.instance.mediation.trackAd("banner", "ad_unit_init", "1@1", "success", trackResult, trackInfo)
        // Track banner ad init complete
        AdSdk.instance.mediation.trackAd("banner", "ad_unit_init", "1@1", "completed", "", "")
        MediationHealth.checkInitialization("BANNER")
        // Set last, after the load above has been issued; load itself never checks this flag, so
        // the first request goes out before initialization is marked complete.
        initialized = true
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: isAvailable: placement - $placementName")
//      Get the ad unit and check its flag
        val adUnit = findBannerAdUnit(placementName)
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in show")
            return false
        }
        // Does not check initialized; it only reads the flag set by onAdLoaded and cleared by
        // onAdLoadFailed.
        return adUnit.loaded
    }

    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: load")
        // The placement name is used only in the log; this always loads the "BANNER" unit.
        val adUnit = findBannerAdUnit("BANNER")
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in load $placementName")
            return false
        }
        // A duplicate request is reported as accepted. The flag is cleared by onAdLoaded,
        // onAdLoadFailed, or below when the platform load fails.
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxBanners: Banner load already in progress")
            return true
        }
        Logger.d("Mediation: Max:", "MaxBanners: Calling to load banner")
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()

        updateNameToAdUnitMap(adUnit.name, adUnit)


        // If the banner price ceiling feature is on, set the cpm ceil
        val isDynamicBidsEnabled = maxController.maxFeatureControllerInstance.priceCeilingBanner.isFeatureEnabled
        if (isDynamicBidsEnabled) {
            val cpmCeil = maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
            val isSuccess = maxController.maxPlatform.bannerSetDynamicBids(adUnit, cpmCeil, null)
            if (isSuccess) {
                // The ceiling is stored only when the platform accepted it, so request tracking
                // reports the applied value; otherwise the previous cpmCeil remains.
                adUnit.cpmCeil = cpmCeil
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }

        // Pass the uid token to the networks
        AdSdk.instance.featureController.uidIntegration.setUidTokenToNetworks()

        // Issue the ad load
        val isLoadStatus = maxController.maxPlatform.bannerLoad(adUnit, maxController.maxAmazon.isBannerEligible)
        if (!isLoadStatus) {
            // No load callback follows, so clear the in-progress flag here
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            // Track the failure
            AdSdk.instance.mediation.trackAdWithAdUnit(adUnit,
                "request_fail", "", "", ""
            )
            return false
        }

        // Track the ad load request if tracking should fire
        val shouldTrackRequest = AdSdk.instance.featureController.bannerRequestTrackingFraction.shouldFireTracking()
        if (shouldTrackRequest) {
            val trackCpm = adUnit.cpmCeil + "@" + adUnit.cpmFloor + "@0@1"
            val trackInfo = adUnit.adUnitId + "@" + adUnit.name
            AdSdk.instance.mediation.trackAd("banner", "request", AdSdk.instance.applicationData.screen, adUnit.requestCount.toString(), trackCpm, trackInfo)
        }

        // Keep the banner hidden until a show is requested
        if (!showRequested) {
            maxController.maxPlatform.bannerHide(adUnit)
        }

        return true
    }

    override fun reload(placementName: String) {
    }

    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: show: placement - $placementName")
//      Record show request
        showRequested = true
        if (!initialized) return false

        if (!AdUtils.isValidString(placementName)) {
            Logger.e("Mediation: Max:", "MaxBanners: placement name not valid for banner in show")
            return false
        }

//      Get the ad unit and check its flag
        val adUnit = findBannerAdUnit(placementName)
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in show")
            return false
        }
        // Reports success while a load is pending; showRequested is already true, so onAdLoaded
        // will call show once the ad arrives.
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxBanners: Banner load already in progress")
            return true
        }
        if (!adUnit.loaded) {
            // Always loads the "BANNER" unit, whatever placement name was passed.
            return load("BANNER")
        }

        // Track current ad unit
        if (trackNextShow) AdSdk.instance.mediation.trackAd("banner", "show", "", "", "", adUnit.adUnitId)

        // Show the ad unit
        val isShowStatus = maxController.maxPlatform.bannerShow(adUnit)
        // Cleared even when the platform show fails; further shows are not tracked until a hide
        // resets it.
        trackNextShow = false
        if (!isShowStatus) {
            return false
        }
        adUnit.incViewCount()
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Show the confirmed click overlay only when it is active for the loaded network and ad unit
        val inAppOverlay = maxController.maxFeatureControllerInstance.confirmedClick
        // The overlay is hidden explicitly otherwise, so one shown for a previous ad does not stay
        // over a network where it is not active.
        if (inAppOverlay.isFeatureEnabled && inAppOverlay.isBannerOverlayActive(adUnit.loadedNetwork, adUnit.adUnitId)) {
            maxController.maxPlatform.bannerShowOverlay()
        } else {
            maxController.maxPlatform.bannerHideOverlay()
        }

        return true
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Only the first id is used; an empty list yields "", which fails the validity check
        // below.
        val adUnitId = if (adUnitIds.isNotEmpty()) adUnitIds[0] else ""
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger.d("Mediation: Max:", "MaxBanners: updateAdUnit $adUnitId")
        if (!AdUtils.isValidString(placementName) || !AdUtils.isValidString(adUnitId)) {
            Logger.e("Mediation: Max:", "MaxBanners: parameter name not valid for banner in updateAdUnit")
            return
        }
        val adUnit = createBannerAdUnit(placementName, adUnitId)
        if (null == adUnit) {
            Logger.w("Mediation: Max:", "MaxBanners: Banner could not assign ad unit Id")
            return
        }

        // Store the ad unit to the name to ad unit map
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Store the ad unit id to name map
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: BannerAdUnit) {
        maxController.maxPlatform.updateBannerNameToAdUnitMap(name, adUnit)
    }

    // MAX INTEGRATION

    fun onAdLoaded(ad: MaxAdData) {
        // Revenue times 1000 is logged as cpm, e.g. 0.0025 becomes 2.5.
        Logger.d("Mediation: Max:", "MaxBanners: Banner loaded - " + ad.placement + " - cpm - " + ad.revenue * 1000.0)

        // Get the max ad unit from the max id
        val maxAdUnitId = ad.adUnitId

        // Get the ad unit from the unit id for banner
        val adUnit = getAdUnitForAdUnitId(maxAdUnitId) as BannerAdUnit?
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdLoaded")
            return
        }

        // Print the banner loaded for automation logging
        if (AdSdk.instance.isAutomationRunning) {
            Logger.d("Mediation: Max:", "MaxBanners: Banner loaded - " + adUnit.adUnitId + " - cpm - " + adUnit.cpm)
        }

        // Track the banner ad loaded info
        val trackResult = AdSdk.instance.applicationData.screen + "@1@1"
        // Read before setLoadTimeStamp below, so adTimeSinceLoad here is measured from the
        // previous load, not this one.
        val trackTiming = adUnit.adTimeSinceRequest.toString() + "@" + adUnit.adTimeSinceLoad + "@" + adUnit.requestCount
        // Six decimals, e.g. a cpm of 2.5 is sent as "2.500000".
        val trackCpm = ad.networkName + "@" + AdUtils.formatStringDouble(ad.revenue * 1000.0, "%.6f")
        val trackInfo = adUnit.adUnitId + "@" + adUnit.name
        AdSdk.instance.mediation.trackAd("banner", "load", trackResult, trackTiming, trackCpm, trackInfo)
        // Track banner view
        val trackViewResult = AdSdk.instance.applicationData.screen + "@0@" + adUnit.requestCount
        val trackViewTiming = adUnit.adTimeSinceLoad.toString() + "@" + adUnit.adTimeSinceView + "@" + adUnit.viewCount
        AdSdk.instance.mediation.trackAd("banner", "view", trackViewResult, trackViewTiming, ad.networkName, trackInfo)


        // Mark the ad unit progress, load
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.setLoadTimeStamp()
        adUnit.setRevenue(ad.revenue)
        adUnit.loadedNetwork = ad.networkName
        adUnit.setNetworkPlacement(ad.networkPlacement)
        // A missing creative id is stored as "".
        adUnit.creativeId = if (ad.adReviewCreativeId != null) ad.adReviewCreativeId!! else ""
        adUnit.setLastLoadedAdHeight(ad.adHeight)
        adUnit.setLastLoadedAdWidth(ad.adWidth)

        // Store ad unit to name to ad unit map
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Update the banner position for the loaded ad
        bannerController.handleBannerPositionOnAdLoad(maxController.maxPlatform, adUnit, ad)

        // Issue the show if requested
        if (showRequested) {
            // Runs after loaded is set to true, so show passes its loaded check and does not issue
            // another load.
            show("BANNER")
        } else {
            // If hidden stop the auto refresh
            maxController.maxPlatform.bannerStopAutoRefresh(adUnit)
        }

        // Update decision maker
        AdSdk.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("BANNER")
    }

    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner load failed")

        // Get the ad unit from the unit id for banner
        val adUnit = getAdUnitForAdUnitId(adUnitId) as BannerAdUnit?
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdLoadFailed")
            return
        }

        // Mark the ad unit progress, load
        adUnit.loadInProgress = false
        adUnit.loaded = false
        // A failed load clears the revenue kept from the previous ad.
        adUnit.setRevenue(0.0)

        // Store ad unit to name to ad unit map
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun onAdDisplayFailed(ad: MaxAdData, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner view failed")
        // Update decision maker
        AdSdk.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("BANNER", error)
    }

    fun onAdClicked(ad: MaxAdData) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner clicked")
        AdSdk.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("BANNER")
    }

    fun onAdExpanded(ad: MaxAdData) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner expanded")

        // Update decision maker
        AdSdk.instance.mediation.singleMediationDecisionMaker!!.onAdExpanded("BANNER")
    }

    fun onAdCollapsed(ad: MaxAdData) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner collapsed")

        // Update decision maker
        AdSdk.instance.mediation.singleMediationDecisionMaker!!.onAdCollapsed("BANNER")
    }

    fun onAdRevenuePaid(ad: MaxAdData) {
        // Get the max ad unit from the max id
        val maxAdUnitId = ad.adUnitId

        // Get the ad unit from the unit id for banner
        val adUnit = getAdUnitForAdUnitId(maxAdUnitId) as BannerAdUnit?
        if (null == adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdRevenuePaid")
            return
        }

        // Get the shown cpm ceil
        val shownCpmCeil = maxController.maxFeatureControllerInstance.priceCeilingBanner.cpmCeilToSet
        // Takes the ceiling configured now, which can differ from adUnit.cpmCeil if the platform
        // rejected it in load or the setting changed since.
        adUnit.cpmCeilPostImpression = shownCpmCeil
    }
}
