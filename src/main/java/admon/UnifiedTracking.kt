package admon

import ad.util.Utils as AdUtils
import adunit.AdUnit2
import app.admon2.AdmonSdk
import app.valvotia.HistoricalClient
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * One tracking path for every ad unit's life, whatever mediation serves it: request, load, load
 * failure, view request, view, view failure, click, close, pause and toaster. Each event goes out
 * as an "ad_tracking_max" event of the unit's placement with the current screen, the unit's name
 * and the event's values. With the history store given, views also carry the placement's
 * impression count of the day.
 */
class UnifiedTracking {
    private var historicalClient: HistoricalClient? = null

    fun initialize(historicalClient: HistoricalClient) {
        this.historicalClient = historicalClient
    }

    fun initCallback() {
        TrackingManager.instance.track("ad_tracking_max", "sdk", "init_callback", "", "", "", "")
    }

    fun requestTracking(adUnit: AdUnit2, reason: String) {
        send(adUnit, "request", reason, "")
    }

    fun loadTracking(adUnit: AdUnit2) {
        send(adUnit, "load", network(adUnit), revenue(adUnit.revenue))
    }

    fun loadFail(adUnit: AdUnit2, error: String) {
        send(adUnit, "load_fail", AdUtils.trimError(error), "")
    }

    fun viewRequest(adUnit: AdUnit2) {
        send(adUnit, "view_request", network(adUnit), revenue(adUnit.revenue))
    }

    /**
     * A positive customSSPRevenue (the revenue a custom source reported) replaces the unit's loaded
     * revenue; gamePlacementInConfig is the placement the config gave (-1 when none).
     */
    fun viewTracking(adUnit: AdUnit2, customSSPRevenue: Double, gamePlacementInConfig: Long) {
        val revenue = if (customSSPRevenue > 0) customSSPRevenue else adUnit.revenue
        val impressions = historicalClient?.getImpsCountForPlacement(adUnit.gamePlacement)?.toString() ?: ""
        send(adUnit, "view", network(adUnit) + "@" + revenue(revenue), "$gamePlacementInConfig@$impressions")
    }

    fun viewFailTracking(adUnit: AdUnit2, error: String) {
        send(adUnit, "view_fail", network(adUnit), AdUtils.trimError(error))
    }

    fun clickTracking(adUnit: AdUnit2) {
        send(adUnit, "click", network(adUnit), "")
    }

    /** fc is 1 when the ad was force closed. */
    fun closeTracking(adUnit: AdUnit2, fc: Int) {
        send(adUnit, "close", network(adUnit), fc.toString())
    }

    fun pauseTracking(adUnit: AdUnit2, pauseReason: String) {
        send(adUnit, "pause", pauseReason, "")
    }

    fun toasterTracking(adUnit: AdUnit2, uiVariant: String) {
        send(adUnit, "toaster", uiVariant, "")
    }

    private fun send(adUnit: AdUnit2, event: String, value: String, extra: String) {
        AdmonSdk.getInstance().mediation.trackAdWithAdUnit(adUnit, event, adUnit.name, value, extra)
    }

    private fun network(adUnit: AdUnit2): String = adUnit.loadedNetwork ?: ""

    private fun revenue(value: Double): String = AdUtils.toNonScientificString(value)
}
