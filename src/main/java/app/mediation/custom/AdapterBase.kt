package app.mediation.custom

import ad.util.Logger2
import ad.util.Utils as AdUtils
import adapter.bidmachine.AdNetworkAdapter
import adapter.bidmachine.ExternalFlowManager
import app.admon2.AdmonSdk
import app.mediation.customadapter.CustomAdapterManager
import app.mediation.model.PlacementInfo
import model.AdUnitInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the three external adapters share: one format's waterfall (1 interstitial, 2 banner, 3
 * rewarded). Every placement of the waterfall config gets a load request at once; the loaded ones
 * wait in a queue, and the one with the highest CPM is offered to MAX. A placement is requested
 * again only after its request was destroyed (load failed, shown and closed, or flushed), the next
 * time the waterfall is topped up: on each MAX request for the format, after an ad closes, and
 * after a flush.
 *
 * The request sets, under the names each adapter uses:
 * - requested, every live request from its load until it is destroyed: banner getLoadedRequests(),
 *   interstitial getAdUnitsRequested(), rewarded pendingRequests;
 * - available, loaded and not yet handed out: banner getAvailableRequests(), interstitial
 *   getAdUnitsLoadSent(), rewarded loadedRequests;
 * - the offer queue over the available ones: banner getBestRequest()/removeRequest(), interstitial
 *   getNextAdUnitInfo()/removeAdUnit(), rewarded nextRequest/releaseRequest();
 * - acknowledged, the loads MAX was told of: adUnitsLoadAcknowledged;
 * - shown, the last request handed out for display: banner get/setShownRequest(), interstitial
 *   markAdUnitDisplayed()/adUnitInfoDisplayed, rewarded recordDisplayedRequest()/shownRequest.
 */
abstract class AdapterBase(private val adType: Int) {

    private val requested: MutableList<AdUnitInfo> = CopyOnWriteArrayList()
    private val available: MutableList<AdUnitInfo> = CopyOnWriteArrayList()
    private val offerQueue: MutableList<AdUnitInfo> = CopyOnWriteArrayList()
    private val acknowledged: MutableList<AdUnitInfo> = CopyOnWriteArrayList()

    @Volatile
    private var shown: AdUnitInfo? = null

    /** "adUnitId@psPlacementId@encodedRequestId@networkPlacementId" of the last view request. */
    @Volatile
    private var showIds = ""

    /** "floorCpm@placementCpm" of the last view request. */
    @Volatile
    private var showCpms = ""

    /** Per MAX ad unit, what the current MAX request saw and got from this adapter. */
    private val psIdRequestData: MutableMap<String, PsIdRequestData> = ConcurrentHashMap()

    private class PsIdRequestData(val bestCpm: Double, val bestNetwork: String) {
        var psPlacementId = ""
        var answeredNetwork = ""
        var answeredCpm = -1.0
    }

    /**
     * The placements of this format's waterfall, highest CPM first.
     */
    var currentWFConfig: List<PlacementInfo> = emptyList()
        @JvmName("assignCurrentWFConfig") set

    fun setCurrentWFConfig(config: List<PlacementInfo>) {
        currentWFConfig = config
    }

    /**
     * The id of the current waterfall run of this format; each network adapter gets it and hands
     * it back with its load result.
     */
    val currentWFRid: Int
        @JvmName("currentWFRidValue") get() =
            CustomAdapterManager.getInstance().customAdapterUserData.getExternalWFRequestIdForAdType(adType)

    fun getCurrentWFRid(): Int = currentWFRid

    abstract fun loadAdForPlacement(placementInfo: PlacementInfo)

    /**
     * Destroys the network's ad and drops the request from every set. [sendFlushEvent] also tracks
     * the flush with the memory before and after.
     */
    abstract fun destroyRequest(
        requestInfo: Pair<PlacementInfo?, AdNetworkAdapter?>,
        sendFlushEvent: Boolean,
        destroyReason: String
    ): Boolean

    //region request sets
    fun getLoadedRequests(): MutableList<AdUnitInfo> = requested

    fun getAdUnitsRequested(): MutableList<AdUnitInfo> = requested

    val pendingRequests: MutableList<AdUnitInfo>
        get() = requested

    fun getAvailableRequests(): MutableList<AdUnitInfo> = available

    fun getAdUnitsLoadSent(): MutableList<AdUnitInfo> = available

    val loadedRequests: MutableList<AdUnitInfo>
        @JvmName("loadedRequestsValue") get() = available

    val adUnitsLoadAcknowledged: MutableList<AdUnitInfo>
        @JvmName("adUnitsLoadAcknowledgedValue") get() = acknowledged

    fun getAdUnitsLoadAcknowledged(): MutableList<AdUnitInfo> = acknowledged

    /**
     * The queued request with the highest CPM (the earliest loaded among equal CPMs), or null.
     */
    fun getBestRequest(): AdUnitInfo? {
        var best: AdUnitInfo? = null
        for (request in offerQueue) {
            val cpm = request.first?.cpm ?: continue
            if (best == null || cpm > best.first!!.cpm) {
                best = request
            }
        }
        return best
    }

    fun getNextAdUnitInfo(): AdUnitInfo? = getBestRequest()

    val nextRequest: AdUnitInfo?
        get() = getBestRequest()

    fun removeRequest(requestInfo: AdUnitInfo) {
        offerQueue.remove(requestInfo)
    }

    fun removeAdUnit(requestInfo: AdUnitInfo) = removeRequest(requestInfo)

    fun releaseRequest(requestInfo: AdUnitInfo) = removeRequest(requestInfo)

    fun getShownRequest(): AdUnitInfo? = shown

    /**
     * A full-screen ad shown earlier that never closed (its display failed before it was marked) is
     * destroyed when the next one is handed out; the banner adapter destroys its previous banner
     * itself.
     */
    fun setShownRequest(requestInfo: AdUnitInfo?) {
        val previous = shown
        shown = requestInfo
        if (previous != null && previous !== requestInfo) {
            destroyIfLive(previous, "replaced")
        }
    }

    fun markAdUnitDisplayed(requestInfo: AdUnitInfo?) = setShownRequest(requestInfo)

    fun recordDisplayedRequest(requestInfo: AdUnitInfo?) = setShownRequest(requestInfo)

    val adUnitInfoDisplayed: AdUnitInfo?
        get() = shown

    val shownRequest: AdUnitInfo?
        @JvmName("shownRequestValue") get() = shown
    //endregion

    //region view request info
    fun setShowIds(ids: String) {
        showIds = ids
    }

    fun setViewRequestInfo(ids: String) = setShowIds(ids)

    fun setRequestIdForAdUnit(ids: String) = setShowIds(ids)

    fun setShowCpms(cpms: String) {
        showCpms = cpms
    }

    fun setViewCpmInfo(cpms: String) = setShowCpms(cpms)

    fun setCpm(cpms: String) = setShowCpms(cpms)

    /**
     * The last view request's ids and CPMs, "adUnitId@psPlacementId@requestId@placementId@floor@cpm".
     */
    fun getTrackingInfo(): String = "$showIds@$showCpms"

    fun getDisplayTrackingInfo(): String = getTrackingInfo()

    val trackingDetail: String
        get() = getTrackingInfo()

    /**
     * The format's tracking key, which CustomAdapterManager matches: "banner", "interstitial" or
     * "w2e". The rewarded adapter reads it as requestId.
     */
    fun getAdFormat(): String = AdUtils.getTrackAdType(adType)

    fun getAdTypeName(): String = getAdFormat()

    val requestId: String
        get() = getAdFormat()
    //endregion

    fun getEncodedRequestIdForAdUnit(adUnitId: String): String {
        return CustomAdapterManager.getInstance().customAdapterUserData.getEncodedRequestIdForAdUnit(adUnitId)
    }

    /**
     * [newWaterfall] starts a new run (a new waterfall request id); otherwise only the placements
     * without a live request are requested again.
     */
    fun startWaterfall(newWaterfall: Boolean) {
        try {
            if (newWaterfall) {
                CustomAdapterManager.getInstance().customAdapterUserData.incrementExternalWFRequestIdForAdType(adType)
                trackExternal("waterfall_start", "", currentWFRid.toString(), currentWFConfig.size.toString(), "")
            }
            for (placementInfo in currentWFConfig) {
                if (findRequest(placementInfo) == null) {
                    Logger2.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: ${getAdFormat()}: requesting $placementInfo"
                    )
                    loadAdForPlacement(placementInfo)
                }
            }
        } catch (e: Exception) {
            logError("startWaterfall", e)
        }
    }

    private fun findRequest(placementInfo: PlacementInfo): AdUnitInfo? {
        return requested.firstOrNull {
            it.first?.placementId == placementInfo.placementId && it.first?.networkName == placementInfo.networkName
        }
    }

    /**
     * The live request for the placement that is neither handed out nor shown.
     */
    private fun findUnansweredRequest(placementId: String): AdUnitInfo? {
        return requested.firstOrNull {
            it.first?.placementId == placementId && it !== shown && !acknowledged.contains(it)
        }
    }

    /**
     * A network loaded the placement: its request joins the available ones and the offer queue.
     */
    fun onAdLoaded(placementId: String) {
        try {
            val request = findUnansweredRequest(placementId)
            if (request == null || available.contains(request)) {
                Logger2.d("customAdapter: ", "mediation log: max: customAdapter: external: ${getAdFormat()}: no request waits for $placementId")
                return
            }
            available.add(request)
            offerQueue.add(request)
        } catch (e: Exception) {
            logError("onAdLoaded", e)
        }
    }

    /**
     * A network failed to load the placement (or its loaded ad broke before it was handed out): the
     * request is destroyed, and the placement is requested again the next time the waterfall is
     * topped up.
     */
    fun onAdLoadFailed(placementId: String) {
        try {
            val request = findUnansweredRequest(placementId) ?: return
            destroyRequest(request, false, "load_failed")
        } catch (e: Exception) {
            logError("onAdLoadFailed", e)
        }
    }

    /**
     * Tracks a network's load result: [result] is "load_success" or the failure reason.
     */
    fun trackLoadResult(placementId: String, adNetworkAdapterID: Int, timeTaken: Long, result: String) {
        val placementInfo = requested.firstOrNull { it.first?.placementId == placementId }?.first
        trackExternal(
            "load_result",
            placementInfo?.networkName ?: "",
            placementInfo?.cpm?.toString() ?: "",
            "$placementId@$adNetworkAdapterID@$timeTaken",
            result
        )
    }

    fun sendLoadNetworkTracking(placementId: String, adNetworkAdapterID: Int, timeTaken: Long, result: String) =
        trackLoadResult(placementId, adNetworkAdapterID, timeTaken, result)

    /**
     * The CPM of the ad last handed out for display: the price the network reports it cleared at,
     * else the placement's CPM; -1.0 when none was shown.
     */
    fun getShownPlacementCpm(adFormat: Int): Double {
        val request = shown ?: return -1.0
        val placementInfo = request.first ?: return -1.0
        val actualCpm = request.second?.getActualShownCpm(adFormat) ?: -1.0
        return if (actualCpm > 0.0) actualCpm else placementInfo.cpm
    }

    //region MAX request tracking
    /**
     * MAX starts a request for the ad unit: remembers the best CPM this adapter could offer now,
     * tracks it, and tops up the waterfall.
     */
    fun sendRequestCompareTracking(adUnitId: String) {
        try {
            val best = getBestRequest()?.first
            psIdRequestData[adUnitId] = PsIdRequestData(best?.cpm ?: -1.0, best?.networkName ?: "")
            trackExternal(
                "request_compare",
                best?.networkName ?: "",
                (best?.cpm ?: -1.0).toString(),
                "${available.size}@${requested.size}",
                "$adUnitId@${getEncodedRequestIdForAdUnit(adUnitId)}"
            )
        } catch (e: Exception) {
            logError("sendRequestCompareTracking", e)
        }
        startWaterfall(false)
    }

    /**
     * This adapter answered MAX's load request for the ad unit with the request's ad.
     */
    fun sendLoadMaxSuccessTracking(adUnitId: String, psPlacementId: String, requestInfo: AdUnitInfo) {
        try {
            val placementInfo = requestInfo.first ?: return
            val floor = ExternalFlowManager.getInstance().getCpmForPsPlacementId(psPlacementId)
            val data = psIdRequestData.getOrPut(adUnitId) { PsIdRequestData(-1.0, "") }
            data.psPlacementId = psPlacementId
            data.answeredNetwork = placementInfo.networkName
            data.answeredCpm = placementInfo.cpm
            trackExternal(
                "load_max_success",
                placementInfo.networkName,
                "$floor@${placementInfo.cpm}",
                placementInfo.placementId,
                "$adUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(adUnitId)}"
            )
        } catch (e: Exception) {
            logError("sendLoadMaxSuccessTracking", e)
        }
    }

    /**
     * MAX's request for the ad unit ended ([isFailed]: with no ad): tracks what this adapter had to
     * offer when it started and what it answered.
     */
    fun sendRequestTracking(adUnitId: String, isFailed: Boolean) {
        try {
            val data = psIdRequestData[adUnitId]
            trackExternal(
                "max_request",
                data?.answeredNetwork ?: "",
                if (isFailed) "fail" else "success",
                "${data?.bestCpm ?: -1.0}@${data?.answeredCpm ?: -1.0}",
                "$adUnitId@${data?.psPlacementId ?: ""}@${getEncodedRequestIdForAdUnit(adUnitId)}"
            )
        } catch (e: Exception) {
            logError("sendRequestTracking", e)
        }
    }

    fun resetPsIdRequestData(adUnitId: String) {
        psIdRequestData.remove(adUnitId)
    }
    //endregion

    /**
     * MAX showed another network's ad ([networkName]; this adapter's own ads come as
     * "psmaxcustomadapter"): every ad still waiting here was passed over once more; one passed over
     * [MAX_NOT_SHOWN_COUNT] times is flushed, and its placement is requested afresh.
     */
    fun incrementAdNotShownAndDestroy(networkName: String) {
        try {
            if (networkName.lowercase().contains("psmaxcustomadapter")) {
                return
            }
            var flushed = false
            for (request in available) {
                val adapter = request.second ?: continue
                adapter.incrementNotShownCount()
                if (adapter.getNotShowCount() >= MAX_NOT_SHOWN_COUNT) {
                    flushed = destroyRequest(request, true, "not_shown") || flushed
                }
            }
            if (flushed) {
                startWaterfall(false)
            }
        } catch (e: Exception) {
            logError("incrementAdNotShownAndDestroy", e)
        }
    }

    //region display events (banner track*, interstitial notify*, rewarded track*)
    fun trackAdDisplayed() {
        val placementInfo = shown?.first
        trackExternal("displayed", placementInfo?.networkName ?: "", placementInfo?.cpm?.toString() ?: "", "", getTrackingInfo())
    }

    fun notifyAdDisplayed() = trackAdDisplayed()

    fun trackDisplayedRequest() = trackAdDisplayed()

    fun trackAdClicked() {
        val placementInfo = shown?.first
        trackExternal("clicked", placementInfo?.networkName ?: "", placementInfo?.cpm?.toString() ?: "", "", getTrackingInfo())
    }

    fun notifyAdClicked() = trackAdClicked()

    fun trackClick() = trackAdClicked()

    /**
     * The shown ad failed to display: tracked with the error code, then destroyed, and the
     * waterfall is topped up.
     */
    fun trackAdDisplayFailed(errorCode: String) {
        val request = shown
        val placementInfo = request?.first
        trackExternal("display_failed", placementInfo?.networkName ?: "", placementInfo?.cpm?.toString() ?: "", errorCode, getTrackingInfo())
        if (request != null) {
            shown = null
            destroyIfLive(request, "display_failed")
            startWaterfall(false)
        }
    }

    fun notifyAdDisplayFailed(errorCode: String) = trackAdDisplayFailed(errorCode)

    fun trackDisplayed(errorCode: String) = trackAdDisplayFailed(errorCode)

    /**
     * The shown full-screen ad closed: tracked, its request destroyed (the shown CPM stays
     * readable), and the waterfall is topped up.
     */
    fun trackHidden() {
        val request = shown
        val placementInfo = request?.first
        trackExternal("hidden", placementInfo?.networkName ?: "", placementInfo?.cpm?.toString() ?: "", "", getTrackingInfo())
        if (request != null) {
            destroyIfLive(request, "shown")
            startWaterfall(false)
        }
    }

    fun notifyAdDismissed() = trackHidden()
    //endregion

    private fun destroyIfLive(request: AdUnitInfo, reason: String) {
        if (requested.contains(request)) {
            destroyRequest(request, false, reason)
        }
    }

    private fun trackExternal(trackC: String, trackO: String, trackF: String, trackG: String, trackS: String) {
        CustomAdapterManager.getInstance().sendPSCustomAdapterTracking(
            "ps_custom_adapter_external", getAdFormat(), trackC, trackO, trackF, trackG, trackS
        )
    }

    private fun logError(method: String, e: Exception) {
        AdmonSdk.getInstance().admonConfig.logException(
            Exception("mediation log: max: customAdapter: external: ${getAdFormat()}: $method: error: $e")
        )
    }

    companion object {
        /** How often a loaded ad may be passed over for another network's ad before it is flushed. */
        const val MAX_NOT_SHOWN_COUNT = 3
    }
}
