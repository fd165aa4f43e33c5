package ads.fullscreen

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import tech.jalvalor.core_sdk.core.AdMetadata
import tech.jalvalor.core_sdk.core.CampaignConfig
import tech.jalvalor.core_sdk.core.EventBatch
import tech.jalvalor.core_sdk.core.EventConfig
import tech.jalvalor.core_sdk.core.EventRecord

/**
 * The SDK's event records: a unit's requests, each SSP request, load, failure, impression,
 * revenue and click, kept as timestamps per event name ("impression/<unit>/<ssp>", ...). They go
 * to the server at the next start (see postInitEvents). lastTime is when an ad was last shown.
 * The loaders call the same events under several names; each is one line below its event.
 */
object AdEventTracker {
    private const val TAG = "CrackleSdk"

    val lastTime = AtomicLong(0L)

    @Volatile
    var campaignConfig: CampaignConfig = CampaignConfig()

    @Volatile
    var eventConfig: EventConfig = EventConfig()

    private val records = LinkedHashMap<String, MutableList<Long>>()

    fun record(name: String) {
        synchronized(records) {
            records.getOrPut(name) { mutableListOf() }.add(System.currentTimeMillis())
        }
    }

    /** The events still to send: those of earlier sessions not sent yet, then this session's. */
    fun pendingEvents(): EventBatch = synchronized(records) {
        EventBatch(AdLoadCallbacks.eventBatch.events + records.map { EventRecord(it.key, it.value.toList()) })
    }

    /** A load request for the unit. */
    fun trackRequest(adUnitId: String) = record("request/$adUnitId")
    fun trackLoadRequest(adUnitId: String) = trackRequest(adUnitId)
    fun trackLoad(adUnitId: String) = trackRequest(adUnitId)
    fun trackAdRequest(adUnitId: String) = trackRequest(adUnitId)
    fun recordRequest(adUnitId: String) = trackRequest(adUnitId)
    fun recordLoad(adUnitId: String) = trackRequest(adUnitId)

    /** A load asked of one SSP. */
    fun trackSspRequest(adUnitId: String, sspName: String, notify: Boolean) = record("ssp_request/$adUnitId/$sspName")
    fun trackLoaded(adUnitId: String, sspName: String, notify: Boolean) = trackSspRequest(adUnitId, sspName, notify)
    fun trackBannerRequest(adUnitId: String, sspName: String, notify: Boolean) = trackSspRequest(adUnitId, sspName, notify)
    fun recordSsp(adUnitId: String, sspName: String, notify: Boolean) = trackSspRequest(adUnitId, sspName, notify)

    /** An SSP loaded an ad, startTime ms after it was asked. */
    fun trackLoaded(startTime: Long, adUnitId: String, notify: Boolean, sspName: String) {
        record("loaded/$adUnitId/$sspName")
        Log.d(TAG, "loaded $adUnitId from $sspName in ${System.currentTimeMillis() - startTime} ms")
    }
    fun trackLoad(startTime: Long, adUnitId: String, notify: Boolean, sspName: String) = trackLoaded(startTime, adUnitId, notify, sspName)

    /** An SSP failed to load. */
    fun trackFailed(startTime: Long, adUnitId: String, sspName: String) = record("failed/$adUnitId/$sspName")
    fun trackFailure(startTime: Long, adUnitId: String, sspName: String) = trackFailed(startTime, adUnitId, sspName)
    fun trackLoadFailure(startTime: Long, adUnitId: String, sspName: String) = trackFailed(startTime, adUnitId, sspName)

    /** The impression of an ad from the SSP (a house bid's data when it was one). */
    fun trackImpression(adUnitId: String, metadata: AdMetadata?, sspName: String) {
        lastTime.set(System.currentTimeMillis())
        record("impression/$adUnitId/$sspName")
    }
    fun reportSspBid(adUnitId: String, metadata: AdMetadata?, sspName: String) = trackImpression(adUnitId, metadata, sspName)
    fun trackNoBid(adUnitId: String, metadata: AdMetadata?, sspName: String) = trackImpression(adUnitId, metadata, sspName)
    fun trackBannerLoad(adUnitId: String, metadata: AdMetadata?, sspName: String) = trackImpression(adUnitId, metadata, sspName)
    fun trackSspLoaded(adUnitId: String, metadata: AdMetadata?, sspName: String) = trackImpression(adUnitId, metadata, sspName)

    /** Revenue the SSP reported for an ad of the unit. */
    fun trackRevenue(adUnitId: String, revenue: Double, sspName: String) {
        record("revenue/$adUnitId/$sspName")
        Log.d(TAG, "revenue $revenue for $adUnitId from $sspName")
    }
    fun reportSspPrice(adUnitId: String, revenue: Double, sspName: String) = trackRevenue(adUnitId, revenue, sspName)
    fun trackPrice(adUnitId: String, revenue: Double, sspName: String) = trackRevenue(adUnitId, revenue, sspName)
    fun trackSspPrice(adUnitId: String, revenue: Double, sspName: String) = trackRevenue(adUnitId, revenue, sspName)
    fun trackBid(adUnitId: String, revenue: Double, sspName: String) = trackRevenue(adUnitId, revenue, sspName)

    /** The impression (revenue null) or the revenue of an ad. */
    fun trackSspResponse(adUnitId: String, revenue: Double?, sspName: String) =
        if (revenue == null) trackImpression(adUnitId, null, sspName) else trackRevenue(adUnitId, revenue, sspName)
    fun trackCachedAd(adUnitId: String, revenue: Double?, sspName: String) = trackSspResponse(adUnitId, revenue, sspName)

    /** A click on an ad from the SSP. */
    fun trackClick(sspName: String, metadata: AdMetadata?) = record("click/$sspName")
    fun trackSspEvent(sspName: String, metadata: AdMetadata?) = trackClick(sspName, metadata)
    fun trackSsp(sspName: String, metadata: AdMetadata?) = trackClick(sspName, metadata)
    fun trackUnifiedBid(sspName: String, metadata: AdMetadata?) = trackClick(sspName, metadata)
}
