/*
 * Runs interstitial ads from several ad networks behind one outer mediation layer.
 * loadAdForPlacement picks a network adapter by name and records the request. The networks' load
 * results go to the base class. processLoadRequest answers the outer layer's load call by
 * comparing the next unit's cpm with the cpm set for the ps placement. processDisplayRequest shows
 * that unit and stores the listener that later display, click and hide callbacks report to. Both
 * requests rely on the base class's requested, load-sent and acknowledged lists, which
 * destroyRequest empties of a unit.
 */
package app.mediation.custom

import mediation.max.AdapterConfig
import app.mediation.model.PlacementInfo
import listener.InterstitialListener
import app.mediation.customadapter.CustomAdapterManager
import model.AdUnitInfo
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
import app.admon2.AdmonSdk as SdkSingleton
import ad.util.DeviceUtils
import ad.util.Logger2 as Logger
import ad.util.Utils

/**
 * The constructor is private, so getInstance is the only way to create one, and init runs only
 * once, on the config present at creation.
 */
class ExternalInterstitialAdapter private constructor(config: AdapterConfig) : AdapterBase(1) {
    /**
     * Set by processDisplayRequest and cleared on hide or display failure; while it is null,
     * click, hide and display-failure callbacks go only to the base class, and
     * onInterstitialAdDisplayed does nothing.
     */
    private var listener: InterstitialListener? = null

    companion object {
        /**
         * Volatile, so a new instance is seen by every thread.
         */
        @Volatile
        private var instance: ExternalInterstitialAdapter? = null

        fun getInstance(): ExternalInterstitialAdapter? {
            try {
                val config = CustomAdapterManager.getInstance().customAdapterExternalFlowWCConfig
                // The config is checked on every call, before the instance, so this returns null
                // while the config is absent even if an instance already exists.
                if (config == null) {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: getInstance called on null")
                    return null
                }

                // Built only once; a later config change never reaches an existing instance,
                // because init does not run again.
                if (instance == null) {
                    instance = ExternalInterstitialAdapter(config)
                }

                return instance
            } catch (e: Exception) {
                // Errors are wrapped into a new Exception carrying the message and logged, and the
                // caller gets null instead of a throw.
                val exception = Exception("mediation log: max: customAdapter: external: interstitial: getInstance: error: $e")

                SdkSingleton.getInstance().admonConfig.logException(exception)
                return null
            }
        }
    }

    init {
        setCurrentWFConfig(config.interstitialConfig)
    }

    fun setInterstitialListener(listener: InterstitialListener?) {
        this.listener = listener
    }

    /**
     * Returns true only when success was reported to the listener; every other path reports a
     * failure code first and returns false.
     */
    fun processLoadRequest(interstitialListener: InterstitialListener, psPlacementId: String, maxAdUnitId: String): Boolean {
        try {
            Logger.d("customAdapter: ", "mediation log: customAdapter: external: " + "received load request from max for ps placement id: $psPlacementId")
            // This is the cpm floor for the requested ps placement, checked against the network
            // unit's cpm below.
            val cpm = ExternalFlowManager.getInstance().getCpmForPsPlacementId(psPlacementId)
            val adUnitInfo = getNextAdUnitInfo()
            val placementInfo = adUnitInfo?.first
            // With no unit ready, the outer layer gets 204 at once.
            if (adUnitInfo == null || placementInfo == null) {
                interstitialListener.onInterstitialAdLoadFailed(204)
                return false
            }
            // Fails when each load-sent unit is already acknowledged; for example, 2 sent and 2
            // acknowledged gives a fail, while 2 sent and 1 acknowledged goes on.
            if (getAdUnitsLoadAcknowledged().size >= getAdUnitsLoadSent().size) {
                interstitialListener.onInterstitialAdLoadFailed(204)
                return false
            }

            // Equal values pass: a unit cpm of 1.2 against a floor of 1.2 succeeds, while 1.1
            // against 1.2 fails.
            if (placementInfo.cpm >= cpm) {
                Logger.d("customAdapter: ", "mediation log: customAdapter: external: returning ad load success: ${placementInfo.cpm} $cpm " + "${placementInfo.placementId} ${placementInfo.networkName}")
                // The network adapter's extra info is passed on only when it has entries; an empty
                // map becomes null.
                val adsMap = (adUnitInfo.second as AdNetworkAdapter).extraInfo
                if (adsMap.isNotEmpty()) {
                    interstitialListener.onInterstitialAdLoaded(adsMap)
                } else {
                    interstitialListener.onInterstitialAdLoaded(null)
                }
                // Recorded after the listener call; this raises the acknowledged count used by the
                // check above.
                getAdUnitsLoadAcknowledged().add(adUnitInfo)
                sendLoadMaxSuccessTracking(maxAdUnitId, psPlacementId, adUnitInfo)
                return true
            } else {
                Logger.d("customAdapter: ", "mediation log: customAdapter: external: returning ad load fail: ${placementInfo.cpm} $cpm " + "${placementInfo.placementId} ${placementInfo.networkName}")
                // A unit below the floor is not acknowledged, so it can still be offered to a
                // later request.
                interstitialListener.onInterstitialAdLoadFailed(204)
            }
        } catch (e: Exception) {
            val exception = Exception("mediation log: max: customAdapter: external: interstitial: processMaxLoadRequest: error: $e")

            SdkSingleton.getInstance().admonConfig.logException(exception)
            // An unexpected error reports -5209 and falls through to return false.
            interstitialListener.onInterstitialAdLoadFailed(-5209)
        }

        return false
    }

    fun processDisplayRequest(interstitialListener: InterstitialListener, psPlacementId: String, maxAdUnitId: String) {
        // -5602 is sent both when nothing was load-sent and when no usable unit is found.
        if (getAdUnitsLoadSent().isEmpty()) {
            interstitialListener.onInterstitialAdDisplayFailed(-5602)
            return
        }
        val adUnitInfo = getNextAdUnitInfo()
        val placementInfo = adUnitInfo?.first
        if (adUnitInfo == null || placementInfo == null || adUnitInfo.second == null) {
            interstitialListener.onInterstitialAdDisplayFailed(-5602)
            return
        }
        // Stored before the show call, so callbacks the network fires while showing reach this
        // listener.
        setInterstitialListener(interstitialListener)

        // invoke display on network sdk
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: interstitial: display request ${placementInfo.networkName}")
        (adUnitInfo.second as AdNetworkAdapter).showInterstitialAd(placementInfo.placementId)

        // After showing, the unit leaves the pending lists and becomes the displayed unit that
        // onInterstitialAdDisplayed reads.
        removeAdUnit(adUnitInfo)
        markAdUnitDisplayed(adUnitInfo)
        getAdUnitsLoadSent().remove(adUnitInfo)

        // This method has no catch, so errors from the network show call reach the caller.
        val cpm = ExternalFlowManager.getInstance().getCpmForPsPlacementId(psPlacementId)
        setViewRequestInfo("$maxAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(maxAdUnitId)}@${placementInfo.placementId}")
        setViewCpmInfo("$cpm@${placementInfo.cpm}")
        // The view_request event carries the network name and the display info built from the two
        // values set above.
        CustomAdapterManager.getInstance().sendPSCustomAdapterTracking("ps_custom_adapter_external", getAdTypeName(),
            "view_request", placementInfo.networkName, "", "", getDisplayTrackingInfo())
    }

    //region interstitial callbacks
    fun onInterstitialAdLoadFailed(placementId: String, adSource: Int, elapsedTime: Long, error: String) {
        // The start time is turned into a duration before tracking, and the base class then
        // handles the failure for this placement.
        sendLoadNetworkTracking(placementId, adSource, Utils.getTimeDifference(elapsedTime), error)
        onAdLoadFailed(placementId);
    }

    fun onInterstitialAdLoaded(placementId: String, adSource: Int, elapsedTime: Long) {
        // "load_success" fills the error slot of the same tracking call used for failures.
        sendLoadNetworkTracking(placementId, adSource, Utils.getTimeDifference(elapsedTime), "load_success")
        onAdLoaded(placementId)
    }

    fun onInterstitialAdClicked() {
        try {
            // The outer listener hears first, then the base class.
            listener?.onInterstitialAdClicked()
            notifyAdClicked()
        } catch (e: Exception) {
            val exception = Exception("mediation log: max: customAdapter: external: interstitial: onInterstitialAdClicked: error: $e")

            SdkSingleton.getInstance().admonConfig.logException(exception)
        }
    }

    fun onInterstitialAdDisplayFailed(error: Int) {
        try {
            listener?.onInterstitialAdDisplayFailed(error)
            // Cleared after failure, so later callbacks no longer reach the old listener.
            setInterstitialListener(null)
            notifyAdDisplayFailed(error.toString())
        } catch (e: Exception) {
            val exception = Exception("mediation log: max: customAdapter: external: interstitial: onInterstitialAdDisplayFailed: error: $e")

            SdkSingleton.getInstance().admonConfig.logException(exception)
        }
    }

    fun onInterstitialAdDisplayed(extraParams: Map<String, String>? = null) {
        try {
            // Without a listener this returns early, so neither the network-shown report nor
            // notifyAdDisplayed happens.
            val listener = listener ?: return
            val adUnitInfo = adUnitInfoDisplayed
            if (adUnitInfo != null) {
                val placementInfo = adUnitInfo.first
                if (placementInfo != null) {
                    // Reports which network's ad was shown, using the unit stored by
                    // processDisplayRequest.
                    ExternalFlowManager.getInstance().setNetworkShown(1, placementInfo.networkName)
                }
            }
            listener.onInterstitialAdDisplayed(extraParams)
            notifyAdDisplayed()
        } catch (e: Exception) {
            val exception = Exception("mediation log: max: customAdapter: external: interstitial: onInterstitialAdDisplayed: error: $e")

            SdkSingleton.getInstance().admonConfig.logException(exception)
        }
    }

    fun onInterstitialAdHidden() {
        try {
            listener?.onInterstitialAdHidden()
            // Hiding ends the display, so the listener is cleared before the base class is told.
            setInterstitialListener(null)
            notifyAdDismissed()
        } catch (e: Exception) {
            val exception = Exception("mediation log: max: customAdapter: external: interstitial: onInterstitialAdHidden: error: $e")

            SdkSingleton.getInstance().admonConfig.logException(exception)
        }
    }
    //endregion

    override fun destroyRequest(requestInfo: AdUnitInfo, viewProcessed: Boolean, destroyReason: String): Boolean {
        // Stays false unless every step below finishes without an exception.
        var status = false
        try {
            // Both the placement and the network adapter are needed, to destroy and to track.
            if (requestInfo.first == null || requestInfo.second == null) {
                return false
            }

            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Interstitial: Destroying request: ${(requestInfo.first as PlacementInfo).placementId}")

            // note memory before destroying
            val memBefore = if (viewProcessed) {
                // Memory is measured only when tracking will be sent; otherwise -1 is kept and
                // never used.
                DeviceUtils.getAvailableMemory()
            } else {
                -1L
            }

            (requestInfo.second as AdNetworkAdapter).destroyInterstitial()
            // The unit is dropped from all four lists, so no later load or display request can
            // pick it up.
            getAdUnitsRequested().remove(requestInfo)
            getAdUnitsLoadSent().remove(requestInfo)
            removeAdUnit(requestInfo)
            getAdUnitsLoadAcknowledged().remove(requestInfo)

            if (viewProcessed) {
                val memAfter = DeviceUtils.getAvailableMemory()
                val cpm = (requestInfo.first as PlacementInfo).cpm.toString()
                // Sent as "before@after" with the two readings taken around the destroy call.
                val memInfo = "$memBefore@$memAfter"
                CustomAdapterManager.getInstance().sendPSCustomAdapterTracking("ps_custom_adapter_external", getAdTypeName(),
                    "ad_flushed", (requestInfo.first as PlacementInfo).networkName, cpm, memInfo, destroyReason)
            }
            status = true
        } catch (e: Exception) {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: Exception while destroying request: ${e.message}")

            val exception = Exception("mediation log: max: customAdapter: external: interstitial: destroyRequest: error: $e")

            SdkSingleton.getInstance().admonConfig.logException(exception)
        }

        return status
    }

    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        try {
            var extAdapter: AdNetworkAdapter? = null
            // determine which adapter to use and make call to load ad
            when(placementInfo.networkName) {
                "inmobi" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to inmobi")
                    // Each branch builds the adapter with the current waterfall request id; a
                    // false return from loadInterstitialAd drops the adapter.
                    extAdapter = InMobiBannerAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                "ironsource" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to IronSource")
                    extAdapter = IronSourceAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                "vungle" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to vungle")
                    extAdapter = VungleBannerAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                "gam" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to GAM")
                    extAdapter = GamBannerAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                "fyber" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to Fyber")
                    extAdapter = FyberAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                "unity" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to unity")
                    extAdapter = UnityAdsAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                "verve" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to Verve")
                    extAdapter = VerveAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                "bidmachine" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to BidMachine")
                    extAdapter = BidMachineAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                "chartboost" -> {
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: load request to Chartboost")
                    extAdapter = ChartboostBannerAdapter(getCurrentWFRid())
                    if (!extAdapter.loadInterstitialAd(placementInfo))
                        extAdapter = null
                }

                else -> {
                    // Unknown network names are only logged, and nothing is recorded.
                    Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: no valid network name: ${placementInfo.networkName}")
                }
            }
            if (extAdapter != null)
                // Only accepted loads are recorded, as placement plus adapter pairs that
                // destroyRequest later removes.
                getAdUnitsRequested().add(AdUnitInfo(placementInfo, extAdapter))
        } catch (e: Exception) {
            // Any error is logged twice, to the debug log and to the exception log, and no unit is
            // recorded.
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: error in sending load request ${e.message}")

            val exception = Exception("mediation log: max: customAdapter: external: interstitial: loadAdForPlacement: error: $e")

            SdkSingleton.getInstance().admonConfig.logException(exception)
        }
    }
}
