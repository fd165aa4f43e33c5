/*
 * Routes rewarded ad requests from MAX to a set of network adapters and reports each outcome back
 * through a RewardedListener. A single instance, built from the custom adapter manager's config,
 * starts loads per placement with loadAdForPlacement, which queues each accepted adapter in
 * pendingRequests. Load results come back through onRewardedAdLoaded and onRewardedAdLoadFailed,
 * which hand them to the base class. processLoadRequest then answers MAX by comparing the next
 * queued ad's cpm with the placement's cpm. processDisplayRequest shows that ad and stores the
 * listener, so the display, click, hide and reward callbacks from the network adapter are
 * forwarded to it and tracked. destroyRequest removes a request from every list it may sit in.
 */
package app.mediation.custom

import mediation.max.AdapterConfig
import app.mediation.model.PlacementInfo
import listener.RewardedListener
import kotlin.Pair as RequestPair
import adapter.bidmachine.AdNetworkAdapter as AdAdapter
import adapter.bidmachine.AnalyticsTracker
import adapter.bidmachine.GamBannerAdapter
import adapter.bidmachine.InMobiBannerAdapter
import adapter.bidmachine.IronSourceAdapter
import adapter.bidmachine.UnityAdsAdapter
import adapter.bidmachine.VerveAdapter
import adapter.bidmachine.VungleBannerAdapter
import adapter.bidmachine.BidMachineAdapter
import adapter.bidmachine.ChartboostBannerAdapter
import adapter.bidmachine.FyberAdapter
import app.mediation.customadapter.CustomAdapterManager
import app.admon2.AdmonSdk as SdkSingleton
import ad.util.Utils as AdUtils
import ad.util.DeviceUtils
import ad.util.Logger2 as Logger

/**
 * The base class is given 3, the same value later passed to setNetworkShown when a display is
 * reported, and the waterfall config is taken from the video part of the config given at
 * construction.
 */
class ExternalRewardedAdapter private constructor(config: AdapterConfig) : AdapterBase(3) {
    /**
     * Listener for the ad currently being shown. processDisplayRequest sets it, and it is cleared
     * when the ad fails to display or is hidden, so only callbacks between those points reach the
     * MAX side.
     */
    private var listener: RewardedListener? = null

    init {
        setCurrentWFConfig(config.videoConfig)
    }

    companion object {
        @Volatile
        private var instance: ExternalRewardedAdapter? = null

        /**
         * Returns null when the manager has no external-flow config or when an exception is
         * thrown. The config is read on every call but is only used the first time an instance is
         * built, so later calls return that same instance even if the config has since changed.
         */
        fun getInstance(): ExternalRewardedAdapter? {
            try {
                val config = CustomAdapterManager.instance.customAdapterExternalFlowWCConfig
                if (config == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Get Instance called on null")
                    return null
                }
                if (instance == null) instance = ExternalRewardedAdapter(config)
                return instance
            } catch (e: Exception) {
                SdkSingleton.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: getInstance: error: $e"))
            }
            return null
        }
    }

    fun setListener(rewardedListener: RewardedListener?) {
        listener = rewardedListener
    }

    /**
     * Picks the adapter class by an exact, lower-case match on networkName and builds it with the
     * current waterfall request id. A refused load or an unknown name such as "InMobi" with a
     * capital letter leaves nothing behind except a debug log.
     */
    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        try {
            // The adapter is only kept when its load call was accepted
            val adUnit: AdAdapter? = when (placementInfo.networkName) {
                "inmobi" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to inmobi")
                    val adapter = InMobiBannerAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                "ironsource" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to IronSource")
                    val adapter = IronSourceAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                "vungle" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to vungle")
                    val adapter = VungleBannerAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                "gam" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to GAM")
                    val adapter = GamBannerAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                "fyber" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to Fyber")
                    val adapter = FyberAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                "unity" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to unity")
                    val adapter = UnityAdsAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                "verve" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to Verve")
                    val adapter = VerveAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                "bidmachine" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to BidMachine")
                    val adapter = BidMachineAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                "chartboost" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to Chartboost")
                    val adapter = ChartboostBannerAdapter(currentWFRid)
                    if (adapter.loadRewardedAd(placementInfo)) adapter else null
                }

                else -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: no valid network in load request ${placementInfo.networkName}")
                    null
                }
            }
            // Only adapters whose loadRewardedAd returned true are queued, so later lookups see
            // only requests whose load actually started.
            if (adUnit != null) pendingRequests.add(RequestPair(placementInfo, adUnit))
        } catch (e: Exception) {
            SdkSingleton.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: loadAdForPlacement: error: $e"))
        }
    }

    /**
     * Returns false without touching anything when either half of the pair is null. It also
     * returns false when any step throws, and in that case the remaining removal steps are
     * skipped. On success the network ad is destroyed first, and then the pair is removed from the
     * pending, loaded and acknowledged lists and released in the base class.
     */
    override fun destroyRequest(requestInfo: RequestPair<PlacementInfo?, AdAdapter?>, trackMemory: Boolean, destroyReason: String): Boolean {
        try {
            if (requestInfo.first == null || requestInfo.second == null) return false
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: rewarded: Destroying request: ${requestInfo.first!!.placementId}")
            // The -1 is never sent, because the tracking below runs only when trackMemory is true,
            // and in that case a real reading was taken here.
            val availableMemoryBefore = if (trackMemory) DeviceUtils.availableMemory else -1L
            requestInfo.second!!.destroyRewarded()
            pendingRequests.remove(requestInfo)
            loadedRequests.remove(requestInfo)
            releaseRequest(requestInfo)
            adUnitsLoadAcknowledged.remove(requestInfo)
            if (trackMemory) {
                val availableMemoryAfter = DeviceUtils.availableMemory
                // Memory is reported in one field as "before@after", for example "812000@845000",
                // so the readings around the flush can be compared.
                CustomAdapterManager.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external",
                    requestId,
                    "ad_flushed",
                    requestInfo.first!!.networkName,
                    requestInfo.first!!.cpm.toString(),
                    "${availableMemoryBefore}@${availableMemoryAfter}",
                    destroyReason
                )
            }
            return true
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Exception while destroying request: ${e.message}")
            SdkSingleton.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: destroyRequest: error: $e"))
        }
        return false
    }

    /**
     * Every failure path calls onRewardedAdLoadFailed before returning false. It sends 204 when
     * there is no next request, when every loaded request has already been acknowledged, or when
     * the ad's cpm is below the placement's cpm. It sends -5209 when an exception is thrown.
     */
    fun processLoadRequest(
        rewardedListenerInterface: RewardedListener,
        psPlacementId: String,
        maxAdUnitId: String,
    ): Boolean {
        try {
            Logger.d("customAdapter: ", "mediation log: customAdapter: external: received load request from max for ps placement id: $psPlacementId")
            val cpm = AnalyticsTracker.instance.getCpmForPsPlacementId(psPlacementId)
            val currentRequest = nextRequest
            if (currentRequest?.first == null) {
                rewardedListenerInterface.onRewardedAdLoadFailed(204)
                return false
            }
            val psAdInfo = currentRequest.first
            // Only the sizes of the two lists are compared. With 2 loaded and 2 acknowledged, 2 >=
            // 2 holds, so the request fails even if the next ad would win on cpm.
            if (adUnitsLoadAcknowledged.size >= loadedRequests.size) {
                rewardedListenerInterface.onRewardedAdLoadFailed(204)
                return false
            }
            // Ties win. With a placement cpm of 1.2, an ad at 1.2 or 1.5 is reported as loaded,
            // while an ad at 1.0 falls through to the 204 failure below.
            if (psAdInfo!!.cpm >= cpm) {
                Logger.d("customAdapter: ", "mediation log: CustomAdapter: external: returning ad load success: ${psAdInfo.cpm} $cpm ${psAdInfo.placementId} ${psAdInfo.networkName}")
                val adaptivePayload = currentRequest.second!!.extraInfo
                // An empty extraInfo is passed to MAX as null rather than as an empty value.
                if (adaptivePayload.isNotEmpty()) {
                    rewardedListenerInterface.onRewardedAdLoaded(adaptivePayload)
                } else rewardedListenerInterface.onRewardedAdLoaded(null)
                // Adding the request here is what the size check above counts against.
                adUnitsLoadAcknowledged.add(currentRequest)
                sendLoadMaxSuccessTracking(maxAdUnitId, psPlacementId, currentRequest)
                return true
            } else Logger.d("customAdapter: ", "mediation log: customAdapter: external: returning ad load fail: ${psAdInfo.cpm} $cpm ${psAdInfo.placementId} ${psAdInfo.networkName}")
            rewardedListenerInterface.onRewardedAdLoadFailed(204)
        } catch (e: Exception) {
            SdkSingleton.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: processMaxLoadRequest: error: $e"))
            rewardedListenerInterface.onRewardedAdLoadFailed(-5209)
        }
        return false
    }

    /**
     * Both early exits report -5602 and leave every list untouched. The listener is stored before
     * the ad is shown so that the network adapter's display and reward callbacks reach the MAX
     * side.
     */
    fun processDisplayRequest(
        rewardedListenerInterface: RewardedListener,
        psPlacementId: String,
        maxAdUnitId: String
    ) {
        if (loadedRequests.isEmpty()) {
            rewardedListenerInterface.onRewardedAdDisplayFailed(-5602)
            return
        }
        val request = nextRequest
        if (request?.first == null || request.second == null) {
            rewardedListenerInterface.onRewardedAdDisplayFailed(-5602)
            return
        }
        setListener(rewardedListenerInterface)
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Rewarded: Display request ${request.first!!.networkName}")
        request.second!!.showRewardedAd(request.first!!.placementId)
        // After the ad is shown, the request is released, recorded as displayed and removed from
        // loadedRequests, so it no longer counts in later load or display checks.
        releaseRequest(request)
        recordDisplayedRequest(request)
        loadedRequests.remove(request)
        val cpm = AnalyticsTracker.instance.getCpmForPsPlacementId(psPlacementId)
        setRequestIdForAdUnit("$maxAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@${request.first!!.placementId}")
        setCpm("$cpm@${request.first!!.cpm}")
        CustomAdapterManager.instance.sendPSCustomAdapterTracking(
            "ps_custom_adapter_external",
            requestId,
            "view_request",
            request.first!!.networkName,
            "",
            "",
            trackingDetail
        )
    }

    /**
     * Does nothing, not even tracking, when no listener is stored. Otherwise it records the shown
     * network for analytics when the shown request has placement info, then calls the listener and
     * the displayed tracking.
     */
    fun onRewardedAdDisplayed(creativeVal: Map<String, String>? = null) {
        try {
            if (listener == null) return
            val currentShownRequest = shownRequest
            if (currentShownRequest != null && currentShownRequest.first != null) AnalyticsTracker.instance.setNetworkShown(3,
                currentShownRequest.first!!.networkName)
            listener!!.onRewardedAdDisplayed(creativeVal)
            this.trackDisplayedRequest()
        } catch (e: Exception) {
            SdkSingleton.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: onRewardedAdDisplayed: error: $e"))
        }
    }

    /**
     * Tracking receives the error code as a string, so -5602 becomes "-5602". The listener is
     * cleared, so a later callback for this ad is not forwarded.
     */
    fun onRewardedAdDisplayFailed(errorCode: Int) {
        try {
            listener?.onRewardedAdDisplayFailed(errorCode)
            setListener(null)
            this.trackDisplayed(errorCode.toString())
        } catch (e: Exception) {
            SdkSingleton.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: onRewardedAdDisplayFailed: error: $e"))
        }
    }

    /**
     * The click is tracked even when no listener is stored.
     */
    fun onRewardedAdClicked() {
        try {
            listener?.onRewardedAdClicked()
            this.trackClick()
        } catch (e: Exception) {
            SdkSingleton.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: onRewardedAdClicked: error: $e"))
        }
    }

    /**
     * Clearing the listener ends routing for this ad, so a callback that arrives afterwards is
     * tracked but not forwarded.
     */
    fun onRewardedAdHidden() {
        try {
            listener?.onRewardedAdHidden()
            setListener(null)
            this.trackHidden()
        } catch (e: Exception) {
            SdkSingleton.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: onRewardedAdHidden: error: $e"))
        }
    }

    /**
     * The time elapsed since requestSendTime is tracked as a load success before the base class is
     * told the placement loaded.
     */
    fun onRewardedAdLoaded(placementId: String, networkNameId: Int, requestSendTime: Long) {
        this.trackLoadResult(placementId, networkNameId, AdUtils.getTimeDifference(requestSendTime), "load_success")
        this.onAdLoaded(placementId)
    }

    /**
     * Works like the success path, except that the error text is tracked in place of
     * "load_success" and the base class is told the load failed.
     */
    fun onRewardedAdLoadFailed(placementId: String, networkNameId: Int, requestSendTime: Long, error: String) {
        this.trackLoadResult(placementId, networkNameId, AdUtils.getTimeDifference(requestSendTime), error)
        this.onAdLoadFailed(placementId)
    }

    fun onRewardedAdVideoCompleted() {}
    /**
     * Forwards a reward with the fixed value 1 when a listener is stored, and tracks nothing.
     */
    fun onUserRewarded() {
        listener?.onUserRewarded(1)
    }
}
