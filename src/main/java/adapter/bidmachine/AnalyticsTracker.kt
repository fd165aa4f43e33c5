/*
 * Bridges the SDK's mediation events to the external custom-adapter flow kept by
 * CustomAdapterManager, keyed by placement type: 1 for interstitial, 2 for banner and 3 for
 * rewarded. startExternalWaterFall initializes the network adapters and starts each format's
 * external waterfall. The load, request, shown and CPM methods then forward to
 * ExternalInterstitialAdapter, ExternalBannerAdapter or ExternalRewardedAdapter only when the
 * manager reports a flow running for that format. The single instance, reached through the
 * companion, holds per-format shown-network names: setNetworkShown writes them, getNetworkShown
 * and sendBannerShowCall read them, and resetNetworkShown clears them. Historic CPM comes from the
 * feature controller's historical client, and tracking events go to TrackingManager.
 */
package adapter.bidmachine

import app.admon2.AdmonSdk as SdkSingleton
import app.mediation.custom.ExternalBannerAdapter
import app.mediation.custom.ExternalInterstitialAdapter
import app.mediation.custom.ExternalRewardedAdapter
import app.mediation.customadapter.CustomAdapterManager
import ad.util.Utils as AdUtils
import ad.util.Logger2
import `in`.mellavo.admon.util.tracking.TrackingManager
import adapter.bidmachine.BidMachineAdapter as BannerAdapter
import adapter.bidmachine.InMobiBannerAdapter as InmobiBannerAdapter
import adapter.bidmachine.UnityAdsAdapter as UnityAdapter
import adapter.bidmachine.IronSourceAdapter.Companion.sdkHelper as IronsourceAdapter

/**
 * The private constructor means instances come only from the companion's getInstance.
 */
class AnalyticsTracker private constructor(){

    /**
     * An empty string means no network is recorded for that format; sendBannerShowCall compares
     * the banner slot against a network name.
     */
    private var shownNetworkInterstitial = ""
    private var shownNetworkBanner = ""
    private var shownNetworkRewarded = ""

    /**
     * Does nothing unless some external flow is running for the user and the custom adapter config
     * is loaded. It initializes every network adapter first, sends an init tracking event, and
     * then starts the banner, interstitial and rewarded waterfalls in that order.
     */
    fun startExternalWaterFall() {
        val customAdapterSingleton = CustomAdapterManager.getInstance()
        if (customAdapterSingleton.isAnyExternalFlowLogicRunningForUser() && customAdapterSingleton.getIsCustomAdapterConfigLoaded()) {
            BannerAdapter.initialize()
            InmobiBannerAdapter.initialize()
            VungleBannerAdapter.initialize()
            UnityAdapter.initialize()
            FyberAdapter.initialize()
            IronsourceAdapter.initialize()
            ChartboostBannerAdapter.initialize()
            GamBannerAdapter.initialize()
            VerveAdapter.initialize()
            sendCustomAdapterTracking("", "init_callback_eca", "","success","","")

            // Each format has its own try block, so an exception while starting one waterfall is
            // logged and the remaining formats still start.
            try {
                // The waterfall starts only when the format's adapter instance exists and the
                // manager reports that format's flow as running.
                if (ExternalBannerAdapter.getInstance() != null && customAdapterSingleton.isExternalFlowRunningForBanners()) {
                    Logger2.d("Debug:","mediation log: max: customAdapter: external: starting waterfall now for banners")
                    ExternalBannerAdapter.getInstance()?.startWaterfall(true)
                }
            } catch (e: Exception) {
                SdkSingleton.getInstance().admonConfig.logException(java.lang.Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $e"))
            }
            try {
                if (ExternalInterstitialAdapter.getInstance() != null && customAdapterSingleton.isExternalFlowRunningForInterstitial()) {
                    Logger2.d("Debug:","mediation log: max: customAdapter: external: starting waterfall now for interstitial")
                    ExternalInterstitialAdapter.getInstance()?.startWaterfall(true)
                }
            } catch (e: java.lang.Exception) {
                SdkSingleton.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $e"))
            }
            try {
                if (ExternalRewardedAdapter.getInstance() != null && customAdapterSingleton.isExternalFlowRunningForRewarded()) {
                    Logger2.d("Debug:","mediation log: max: customAdapter: external: starting waterfall now for rewarded")
                    ExternalRewardedAdapter.getInstance()?.startWaterfall(true)
                }
            } catch (e: java.lang.Exception) {
                SdkSingleton.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $e"))
            }
        }
    }

    /**
     * Returns -1.0 as the no-data value both for placement type -1 and when the average revenue is
     * exactly 0.0. Otherwise it scales the average by 1000, so an average of 0.0025 becomes 2.5.
     */
    suspend fun getHistoricCpmAverage(placementType: Int): Double {
        var historicCpmAverage = -1.0
        if (placementType == -1) {
            return historicCpmAverage
        }
        val historicalClient = SdkSingleton.getInstance().featureController.historicalClient
        val ads_last_24_hr = 5
        val revenue_last_24_hr = 25
        // Suspends until the historical client returns; apart from the placement type, every
        // argument is a fixed value.
        historicCpmAverage = historicalClient.getAvgRevenue(placementType, -1, -1, ads_last_24_hr, revenue_last_24_hr, 0)
        if (historicCpmAverage == 0.0) {
            return -1.0
        }
        return historicCpmAverage * 1000
    }

    /**
     * Returns -1.0 when no external flow runs for the user, when the format's flow is off, when
     * its adapter instance is null, or for any type other than 1, 2 or 3. Otherwise it returns the
     * CPM the adapter reports for its shown placement.
     */
    fun getAdShownNetworkCpm(placementType: Int): Double {
        if (!CustomAdapterManager.getInstance().isAnyExternalFlowLogicRunningForUser()) {
            return -1.0
        }
        if (placementType == 1) {
            return if (CustomAdapterManager.getInstance().isExternalFlowRunningForInterstitial()) {
                ExternalInterstitialAdapter.getInstance()?.getShownPlacementCpm(placementType) ?: -1.0
            } else -1.0
        } else if (placementType == 2) {
            return if (CustomAdapterManager.getInstance().isExternalFlowRunningForBanners()) {
                ExternalBannerAdapter.getInstance()?.getShownPlacementCpm(placementType)?: -1.0
            } else -1.0
        } else if (placementType == 3) {
            return if (CustomAdapterManager.getInstance().isExternalFlowRunningForRewarded()) {
                ExternalRewardedAdapter.getInstance()?.getShownPlacementCpm(placementType)?: -1.0
            } else -1.0
        }
        return -1.0
    }

    /**
     * Unknown placement types read as empty, the same value as a cleared slot, so a caller cannot
     * tell the two apart.
     */
    fun getNetworkShown(placementType: Int): String {
        if (placementType == 1) {
            return shownNetworkInterstitial
        }
        if (placementType == 2) {
            return shownNetworkBanner
        }
        return if (placementType == 3) {
            shownNetworkRewarded
        } else ""
    }

    /**
     * Overwrites the slot for the given format; unknown types are ignored without any log.
     */
    fun setNetworkShown(placementType: Int, network: String) {
        if (placementType == 1) {
            shownNetworkInterstitial = network
            return
        }
        if (placementType == 2) {
            shownNetworkBanner = network
            return
        }
        if (placementType == 3) {
            shownNetworkRewarded = network
            return
        }
    }

    /**
     * Clears the slot back to empty, after which sendBannerShowCall stops forwarding for banners
     * until a network is set again.
     */
    fun resetNetworkShown(placementType: Int) {
        if (placementType == 1) {
            shownNetworkInterstitial = ""
            return
        }
        if (placementType == 2) {
            shownNetworkBanner = ""
            return
        }
        if (placementType == 3) {
            shownNetworkRewarded = ""
            return
        }
    }

    /**
     * Sends request tracking with the failure flag, then resets the adapter's request data for
     * that ad unit. Unlike processLoadAdEvent, it checks only the per-format flow flag and not the
     * user-level one.
     */
    fun fireRequestTrackingForExternalFlowLogic(placementType: Int, adUnitId: String, isFailed: Boolean) {
        val customAdapterSingleton = CustomAdapterManager.getInstance()
        if (placementType == 2) {
            if (customAdapterSingleton.isExternalFlowRunningForBanners()) {
                ExternalBannerAdapter.getInstance()?.let {
                    it.sendRequestTracking(adUnitId,(isFailed))
                    it.resetPsIdRequestData(adUnitId)
                }
            }
        } else if (placementType == 1) {
            if (customAdapterSingleton.isExternalFlowRunningForInterstitial()) {
                ExternalInterstitialAdapter.getInstance()?.let {
                    it.sendRequestTracking(adUnitId,(isFailed))
                    it.resetPsIdRequestData(adUnitId)
                }
            }
        } else if (placementType == 3) {
            if (customAdapterSingleton.isExternalFlowRunningForRewarded()) {
                ExternalRewardedAdapter.getInstance()?.let {
                    it.sendRequestTracking(adUnitId,(isFailed))
                    it.resetPsIdRequestData(adUnitId)
                }
            }
        }
    }

    /**
     * Forwards the show call only when a banner adapter exists and the recorded banner network
     * equals the one name compared here. Exceptions are logged rather than thrown.
     */
    fun sendBannerShowCall() {
        try {
            if (ExternalBannerAdapter.getInstance() != null && shownNetworkBanner == "chartboost") {
                ExternalBannerAdapter.getInstance()?.sendBannerShowCall()
            }
        } catch (ex: java.lang.Exception) {
            SdkSingleton.getInstance().admonConfig.logException(ex)
        }
    }

    /**
     * Delegates straight to the manager with no flow check, so it answers even when no external
     * flow is running.
     */
    fun getLoadCountForAdUnit(adUnitId: String) = CustomAdapterManager.getInstance().getLoadCountForAdUnit(adUnitId)

    /**
     * Skips users with no external flow and empty ad unit ids. Otherwise it increments the ad
     * unit's request id before the format's adapter sends compare tracking, so the increment
     * happens even when that format's flow is off or the type is unknown.
     */
    fun processLoadAdEvent(adUnitId: String, placementType: Int) {
        if (!CustomAdapterManager.getInstance().isAnyExternalFlowLogicRunningForUser()) {
            return
        }
        if (adUnitId.isEmpty()) {
            return
        }
        CustomAdapterManager.getInstance().incRequestIdForAdUnit(adUnitId)
        if (placementType == 2) {
            if (CustomAdapterManager.getInstance().isExternalFlowRunningForBanners()) {
                ExternalBannerAdapter.getInstance()?.sendRequestCompareTracking(adUnitId)
            }
        } else if (placementType == 1) {
            if (CustomAdapterManager.getInstance().isExternalFlowRunningForInterstitial()) {
                ExternalInterstitialAdapter.getInstance()?.sendRequestCompareTracking(adUnitId)
            }
        } else if (placementType == 3) {
            if (CustomAdapterManager.getInstance().isExternalFlowRunningForRewarded()) {
                ExternalRewardedAdapter.getInstance()?.sendRequestCompareTracking(adUnitId)
            }
        }
    }

    /**
     * Maps the ad unit name to a type with AdUtils, ignores invalid types and empty network names,
     * and passes the network name to the matching format's external adapter. A type outside 1 to 3
     * falls through to a debug log. Any exception is wrapped with the method name and logged,
     * never rethrown.
     */
    fun handleAdShownEvent(adUnitName: String, networkName: String) {
        try {
            val customAdapterSingleton = CustomAdapterManager.getInstance()
            if (!customAdapterSingleton.isAnyExternalFlowLogicRunningForUser()) {
                return
            }
            val adType = AdUtils.getAdTypeForAdUnitName(adUnitName)
            if (adType == -1) {
                //invalid ad type
                return
            }

            if (networkName.isEmpty()) {
                return
            }
            if (adType == 1) {
                if (customAdapterSingleton.isExternalFlowRunningForInterstitial()) {
                    ExternalInterstitialAdapter.getInstance()?.incrementAdNotShownAndDestroy(networkName)
                }
                return
            }
            if (adType == 2) {
                if (customAdapterSingleton.isExternalFlowRunningForBanners()) {
                    ExternalBannerAdapter.getInstance()?.incrementAdNotShownAndDestroy(networkName)
                }
                return
            }
            if (adType == 3) {
                if (customAdapterSingleton.isExternalFlowRunningForRewarded()) {
                    ExternalRewardedAdapter.getInstance()?.incrementAdNotShownAndDestroy(networkName)
                }
                return
            }

            Logger2.d("Debug:","mediation log: max: customAdapter: wrong ad type passed in ad shown event: $adType")
        } catch (e: java.lang.Exception) {
            SdkSingleton.getInstance().admonConfig.logException(Exception("mediation log: max: customAdapter: external: handleAdShownEvent: error: $e"))
        }
    }

    // the CPM is the second "_"-separated token of the placement id
    fun getCpmForPsPlacementId(placementId: String): Double {
        val tokens = placementId.split("_")
        if(tokens.size < 2) {
            return 0.0
        }

        return try {
            tokens[1].toDouble()
        } catch (ex: java.lang.Exception) {
            0.0
        }
    }

    companion object {
        /**
         * Volatile makes a stored instance visible across threads; getInstance creates it lazily
         * on first use and returns the stored one afterwards.
         */
        @Volatile
        private var INSTANCE: AnalyticsTracker? = null

        // singleton
        fun getInstance(): AnalyticsTracker =
            INSTANCE ?: AnalyticsTracker().also { INSTANCE = it }

        // Also reached as AnalyticsTracker.instance (and ExternalFlowManager.instance)
        val instance: AnalyticsTracker
            /**
             * JvmName gives the getter a distinct JVM name, so Java callers see sharedInstance()
             * alongside getInstance().
             */
            @JvmName("sharedInstance") get() = getInstance()

        /**
         * Passes the six values positionally to TrackingManager under a fixed event name.
         * startExternalWaterFall uses it with mostly empty strings to report a successful init.
         */
        fun sendCustomAdapterTracking(trackP: String, trackC: String, trackO: String,
                                      trackF: String, trackG: String, trackS: String){
            TrackingManager.getInstance().track("ps_custom_adapter_external", trackP, trackC, trackO,
                trackF, trackG, trackS)
        }

    }
}
