/*
 * Serves banner ads from several ad network adapters to a max-driven external flow, through one
 * shared instance built from the manager's external-flow config. loadAdForPlacement picks an
 * adapter by network name, starts its load and stores the (placement, adapter) pair in the
 * inherited loaded-request list. processMaxLoadRequest takes the pair returned by getBestRequest,
 * checks its cpm against the floor for the ps placement id, and hands its banner view to the
 * caller's listener. That listener then receives the display and click callbacks, and each one is
 * also tracked. Only one request is kept as shown: the previous one is destroyed when a new banner
 * is handed over.
 */
package app.mediation.custom

import adapter.bidmachine.AdNetworkAdapter
import adapter.bidmachine.BidMachineAdapter
import adapter.bidmachine.ChartboostBannerAdapter
import adapter.bidmachine.ExternalFlowManager
import adapter.bidmachine.FyberAdapter
import adapter.bidmachine.GamBannerAdapter
import adapter.bidmachine.InMobiBannerAdapter
import adapter.bidmachine.IronSourceAdapter
import adapter.bidmachine.UnityAdsAdapter
import adapter.bidmachine.VerveAdapter
import adapter.bidmachine.VungleBannerAdapter
import app.admon2.AdmonSdk
import app.mediation.customadapter.CustomAdapterManager
import app.mediation.listener.BannerEventListener
import mediation.max.AdapterConfig
import app.mediation.model.PlacementInfo
import ad.util.Utils as AdUtils
import ad.util.DeviceUtils
import ad.util.Logger2

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class ExternalBannerAdapter private constructor(config: AdapterConfig) : AdapterBase(2) {

    /**
     * Set when processMaxLoadRequest hands over a banner, cleared after a display failure, and
     * used by the display and click callbacks below.
     */
    private var eventListener: BannerEventListener? = null

    init {
        // Applied once at construction; getInstance reuses an existing instance without reapplying
        // a newer config.
        currentWFConfig = config.bannerConfig
    }

    companion object Holder {
        /**
         * Volatile makes a newly assigned instance visible to other threads reading this field.
         */
        @Volatile
        private var instance: ExternalBannerAdapter? = null

        /**
         * Returns null whenever the manager's config is null, even if an instance already exists.
         * The first call with a non-null config creates the instance, and later calls return that
         * same one. Any exception is logged and turns into null.
         */
        fun getInstance(): ExternalBannerAdapter? {
            return try {
                val config = CustomAdapterManager.getInstance().customAdapterExternalFlowWCConfig
                if (config != null) {
                    if (instance == null) {
                        instance =
                            ExternalBannerAdapter(config)
                    }
                } else {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: Get Instance called on null"
                    )
                    // This returns from getInstance itself, skipping the instance expression
                    // below.
                    return null
                }
                instance
            } catch (e: Exception) {
                AdmonSdk.getInstance().admonConfig.logException(
                    Exception(
                        "mediation log: max: customAdapter: external: banner: getInstance: error: $e"
                    )
                )
                null
            }
        }
    }

    fun setEventListener(eventListener: BannerEventListener?) {
        this.eventListener = eventListener
    }

    /**
     * Returns false when either half of the pair is null or when any step throws. Otherwise it
     * destroys the banner, removes the pair from the loaded, available, tracked and acknowledged
     * collections, and returns true. Memory is read only when a flush event is sent; if memBefore
     * is 512000 and memAfter is 530000, the event carries "512000@530000".
     */
    override fun destroyRequest(
        requestInfo: Pair<PlacementInfo?, AdNetworkAdapter?>,
        sendFlushEvent: Boolean,
        destroyReason: String
    ): Boolean {
        try {
            if (requestInfo.first == null || requestInfo.second == null) return false
            Logger2.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: banner: Destroying request: " + requestInfo.first!!.placementId
            )
            // Available memory before and after destroying, reported with the flush event
            val memBefore =
                if (sendFlushEvent) DeviceUtils.getAvailableMemory() else -1L
            // The banner is destroyed before the list removals. If destroyBanner throws, the pair
            // stays in every collection and false is returned.
            requestInfo.second!!.destroyBanner()
            getLoadedRequests().remove(requestInfo)
            getAvailableRequests().remove(requestInfo)
            removeRequest(requestInfo)
            adUnitsLoadAcknowledged.remove(requestInfo)
            if (sendFlushEvent) {
                val memAfter =
                    DeviceUtils.getAvailableMemory()
                CustomAdapterManager.getInstance().sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    getAdFormat(),
                    "ad_flushed",
                    requestInfo.first!!.networkName,
                    requestInfo.first!!.cpm.toString(),
                    "$memBefore@$memAfter",
                    destroyReason
                )
            }
            return true
        } catch (e: Exception) {
            Logger2.d(
                "customAdapter: ",
                "mediation log: max: customAdapter: external: Exception while destroying request: " + e.message
            )
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: destroyRequest: error: $e"
                )
            )
        }
        return false
    }

    /**
     * The network name is matched exactly and case-sensitively, so "InMobi" falls through to the
     * default branch, which only logs. Each branch builds a new adapter with the current
     * currentWFRid and keeps it only if loadAdViewAd returns true. Load outcomes are reported
     * separately through onAdViewAdLoaded and onAdViewAdLoadFailed.
     */
    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        try {
            var adNetworkAdapter: AdNetworkAdapter? = null
            when (placementInfo.networkName) {
                "inmobi" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to inmobi"
                    )
                    val inMobiStickyBannerAdapter =
                        InMobiBannerAdapter(
                            currentWFRid
                        )
                    // If loadAdViewAd returns false, the new adapter is dropped and nothing is
                    // recorded for this placement. The same rule holds in every branch below.
                    if (inMobiStickyBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        inMobiStickyBannerAdapter
                }

                "ironsource" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to IronSource"
                    )
                    val ironSourceStickyBannerAdapter =
                        IronSourceAdapter(
                            currentWFRid
                        )
                    if (ironSourceStickyBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        ironSourceStickyBannerAdapter
                }

                "vungle" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to vungle"
                    )
                    val vungleBannerAdapter =
                        VungleBannerAdapter(
                            currentWFRid
                        )
                    if (vungleBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        vungleBannerAdapter
                }

                "gam" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to GAM"
                    )
                    val gamBannerAdapter =
                        GamBannerAdapter(currentWFRid)
                    if (gamBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        gamBannerAdapter
                }

                "fyber" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Fyber"
                    )
                    val fyberBannerAdapter =
                        FyberAdapter(currentWFRid)
                    if (fyberBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        fyberBannerAdapter
                }

                "unity" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to unity"
                    )
                    val unityAdsBannerAdapter =
                        UnityAdsAdapter(currentWFRid)
                    if (unityAdsBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        unityAdsBannerAdapter
                }

                "verve" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Verve"
                    )
                    val verveBannerAdapter =
                        VerveAdapter(currentWFRid)
                    if (verveBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        verveBannerAdapter
                }

                "bidmachine" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to BidMachine"
                    )
                    val bidMachineBannerAdapter =
                        BidMachineAdapter(currentWFRid)
                    if (bidMachineBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        bidMachineBannerAdapter
                }

                "chartboost" -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Chartboost"
                    )
                    val chartboostBannerAdapter =
                        ChartboostBannerAdapter(
                            currentWFRid
                        )
                    if (chartboostBannerAdapter.loadAdViewAd(placementInfo)) adNetworkAdapter =
                        chartboostBannerAdapter
                }

                else -> {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: default request " + placementInfo.networkName
                    )
                }
            }
            // The pair is stored once loadAdViewAd returns true, not when the load-success
            // callback arrives.
            if (adNetworkAdapter != null) getLoadedRequests().add(
                Pair(
                    placementInfo,
                    adNetworkAdapter
                )
            )
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: loadAdForPlacement: error: $e"
                )
            )
        }
    }

    /**
     * The elapsed time since loadRequestTime and the error text are tracked before the base class
     * is told about the failure.
     */
    fun onAdViewAdLoadFailed(
        placementId: String,
        adNetworkAdapterID: Int,
        loadRequestTime: Long,
        error: String
    ) {
        trackLoadResult(
            placementId,
            adNetworkAdapterID,
            AdUtils.getTimeDifference(loadRequestTime),
            error
        )
        onAdLoadFailed(placementId)
    }

    /**
     * The same flow as the failure path, with "load_success" as the result string.
     */
    fun onAdViewAdLoaded(
        placementId: String,
        adNetworkAdapterID: Int,
        loadRequestTime: Long
    ) {
        trackLoadResult(
            placementId,
            adNetworkAdapterID,
            AdUtils.getTimeDifference(loadRequestTime),
            "load_success"
        )
        onAdLoaded(placementId)
    }

    /**
     * Returns true only when a banner view was handed to bannerEventListener. Every false path
     * first calls onAdViewAdLoadFailed: with 204 when no request exists or its cpm is below the
     * floor, -5603 when the adapter has no view, and -5209 on an exception. For example, with a
     * floor of 1.5, a cpm of 2.0 or 1.5 succeeds and a cpm of 1.2 fails with 204.
     */
    fun processMaxLoadRequest(
        bannerEventListener: BannerEventListener, psPlacementId: String,
        adUnitId: String
    ): Boolean {
        try {
            Logger2.d(
                "customAdapter: ",
                "mediation log: CustomAdapter: External: received load request from max for ps placement id: $psPlacementId"
            )
            // This is the floor for the comparison below.
            val minCpm =
                ExternalFlowManager.getInstance().getCpmForPsPlacementId(psPlacementId)
            val selectedAdNetworkObject =
                getBestRequest()
            if (selectedAdNetworkObject == null || selectedAdNetworkObject.first == null) {
                bannerEventListener.onAdViewAdLoadFailed(
                    204
                )
                return false
            }
            if (selectedAdNetworkObject.first!!.cpm >= minCpm) {
                Logger2.d(
                    "customAdapter: ",
                    "mediation log: CustomAdapter: External: returning ad load success: " + selectedAdNetworkObject.first!!.cpm + " " + minCpm + " " + selectedAdNetworkObject.first!!
                        .placementId + " " + selectedAdNetworkObject.first!!.networkName
                )
                val adView =
                    selectedAdNetworkObject.second!!.bannerView
                // Returning here happens before the previous shown request is touched, so the
                // banner already on screen is kept.
                if (adView == null) {
                    bannerEventListener.onAdViewAdLoadFailed(-5603)
                    return false
                }
                // The old shown request is destroyed without a flush event and with an empty
                // reason before the new one is recorded. This keeps at most one shown request.
                val previousRequest =
                    getShownRequest()
                if (previousRequest != null) {
                    destroyRequest(previousRequest, false, "")
                }
                ExternalFlowManager.getInstance()
                    .setNetworkShown(2, selectedAdNetworkObject.first!!.networkName)
                // The listener is stored before onAdViewAdLoaded so that display and click
                // callbacks from the new banner reach it.
                setEventListener(bannerEventListener)
                val extraInfo = selectedAdNetworkObject.second!!.extraInfo
                // An empty extraInfo is passed on as null rather than as an empty value.
                if (extraInfo.isNotEmpty()) bannerEventListener.onAdViewAdLoaded(
                    adView,
                    extraInfo
                ) else bannerEventListener.onAdViewAdLoaded(
                    adView, null
                )
                // The pair leaves the tracked and available requests, is marked acknowledged and
                // becomes the shown request. It stays in getLoadedRequests until destroyRequest
                // removes it when it is replaced.
                removeRequest(selectedAdNetworkObject)
                adUnitsLoadAcknowledged.add(selectedAdNetworkObject)
                setShownRequest(
                    selectedAdNetworkObject
                )
                getAvailableRequests().remove(
                    selectedAdNetworkObject
                )
                // With adUnitId "a1", psPlacementId "p9", encoded request id "x" and network
                // placement "n5", the show ids become "a1@p9@x@n5".
                setShowIds(
                    "$adUnitId@$psPlacementId@" + getEncodedRequestIdForAdUnit(
                        adUnitId
                    ) + "@" + selectedAdNetworkObject.first!!.placementId
                )
                setShowCpms(
                    "$minCpm@" + selectedAdNetworkObject.first!!.cpm
                )
                // The view_request event leaves the cpm and memory fields empty and adds
                // getTrackingInfo as the last field.
                CustomAdapterManager.getInstance().sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    getAdFormat(),
                    "view_request",
                    selectedAdNetworkObject.first!!.networkName,
                    "",
                    "",
                    getTrackingInfo()
                )
                sendLoadMaxSuccessTracking(
                    adUnitId,
                    psPlacementId,
                    selectedAdNetworkObject
                )
                return true
            } else {
                Logger2.d(
                    "customAdapter: ",
                    "mediation log: CustomAdapter: External: returning ad load fail: " + selectedAdNetworkObject.first!!.cpm + " " + minCpm
                )
                bannerEventListener.onAdViewAdLoadFailed(204)
                return false
            }
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: processMaxLoadRequest: error: $e"
                )
            )
            bannerEventListener.onAdViewAdLoadFailed(-5209)
        }
        return false
    }

    /**
     * Forwards the show call to the adapter of the current shown request, and does nothing if
     * there is none.
     */
    fun sendBannerShowCall() {
        val previousRequest =
            getShownRequest()
        previousRequest?.second?.sendBannerShowCall()
    }

    /**
     * Click tracking runs even when no listener is set.
     */
    fun onAdViewAdClicked() {
        try {
            if (eventListener != null) eventListener!!.onAdViewAdClicked()
            trackAdClicked()
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: onAdViewAdClicked: error: $e"
                )
            )
        }
    }

    /**
     * The listener is told about the failure and then cleared, so later display or click callbacks
     * are not forwarded until another successful processMaxLoadRequest sets a new one.
     */
    fun onAdViewAdDisplayFailed(errorCode: Int) {
        try {
            if (eventListener != null) eventListener!!.onAdViewAdDisplayFailed(errorCode)
            setEventListener(null)
            trackAdDisplayFailed(errorCode.toString())
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: onAdViewAdDisplayFailed: error: $e"
                )
            )
        }
    }

    /**
     * Unlike a display failure, a successful display keeps the listener, so later clicks still
     * reach it.
     */
    fun onAdViewAdDisplayed() {
        try {
            if (eventListener != null) eventListener!!.onAdViewAdDisplayed()
            trackAdDisplayed()
        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: banner: onAdViewAdDisplayed: error: $e"
                )
            )
        }
    }
}
