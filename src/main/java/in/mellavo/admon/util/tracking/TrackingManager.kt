/*
 * Collects tracking events and routes them either to the SDK config's counter or to a local store
 * that a SyncManager uploads. Calls to track made before the suspend initialize finishes are kept
 * as colon-joined strings and replayed once the data and sync managers exist. After that, an
 * experiment variant picks the route. When it is zero, pending data is synced once and events go
 * to trackCounter. Otherwise a routine sync is scheduled, and each event becomes a sanitized
 * TrackingRecord that is saved off the caller's thread.
 */
package `in`.mellavo.admon.util.tracking

import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import app.admon2.AdmonSdk
import storage.SyncManager
import storage.TrackingDataManager
import model.TrackingRecord

class TrackingManager {
    companion object {
        val instance: TrackingManager by lazy { createInstance() }

        @JvmName("trackingManager")
        fun getInstance(): TrackingManager = instance

        internal fun createInstance(): TrackingManager {
            return TrackingManager()
        }

        private fun logSyncFailure(error: Exception) {
            Logger2.e("Util:", "Tracking: Scheduled sync failed", error)
        }

        private fun logSaveFailure(error: Exception) {
            Logger2.e("Util:", "Tracking: Failed to save tracking data", error)
        }
    }

    /**
     * Both managers are assigned only inside initialize, so reading syncManager before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trackingDataManager: TrackingDataManager
    private lateinit var trackingSyncManager: SyncManager
    private var initialized = false
    private var infraEnabled = false
    /**
     * "0" marks the value as not yet read; buildRecord reloads it while it still equals "0".
     */
    private var buildNumber: String = "0"

    // Events tracked before initialization, stored as colon-joined fields
    private val queuedEvents = mutableListOf<String>()

    val syncManager: SyncManager
        get() = trackingSyncManager

    /**
     * The task waits 30,000 ms and has errors passed to logSyncFailure rather than rethrown.
     */
    private fun scheduleRoutineSync() {
        CoroutineLauncher.scheduleRoutineTask(
            action = {
                trackingSyncManager.syncPendingTracking()
            },
            delayMs = 30_000L,
            onError = { error -> logSyncFailure(error) }
        )
    }

    suspend fun initialize() {
        if (initialized) {
            Logger2.d("Util:", "Tracking: Already initialized")
            return
        }

        Logger2.d("Util:", "Tracking: Initializing")

        // The sync manager wraps the same data manager, and stored data is loaded before any
        // queued event is replayed into it.
        trackingDataManager = TrackingDataManager()
        trackingSyncManager = SyncManager(trackingDataManager)
        trackingDataManager.loadData()

        buildNumber = AdmonSdk.instance.applicationData.buildNumber.toString()

        // The flag must be set before flushing, or track would put each replayed event straight
        // back into the queue.
        initialized = true

        // This runs while infraEnabled is still false, so replayed events take the trackCounter
        // branch whatever the variant turns out to be.
        flushQueuedEvents()

        infraEnabled = AdmonSdk.instance.admonConfig.getExperimentVariant("admon_tracking_infra") != 0
        if (!infraEnabled) {
            trackingSyncManager.syncPendingTracking()
        } else {
            scheduleRoutineSync()
        }

        Logger2.d("Util:", "Tracking: Initialization complete")
    }

    private fun flushQueuedEvents() {
        // An entry such as "a:b:c:d:e:f:g::" splits into nine parts, with two empty trailing
        // fields; entries with fewer parts are logged and dropped.
        queuedEvents.forEach { queued ->
            val parts = queued.split(":")
            if (parts.size >= 9) {
                track(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6], parts[7], parts[8])
            } else {
                Logger2.w("Util:", "Tracking: Invalid critical tracking format: $queued")
            }
        }
        queuedEvents.clear()
    }

    suspend fun forceSyncToServer() {
        if (!initialized) {
            Logger2.w("Util:", "Tracking: Cannot force sync - not initialized")
            return
        }
        Logger2.d("Util:", "Tracking: Force sync triggered")
        trackingSyncManager.forceSyncToServer()
    }

    fun track(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String,
        co: String = "",
        oid: String = ""
    ) {
        if (!initialized) {
            // The two optional fields default to empty, so a queued entry always has eight colons.
            queuedEvents.add("$k:$p:$c:$o:$f:$g:$s:$co:$oid")
            Logger2.d("Util:", "Tracking: Queuing tracking event (not initialized): $k")
            return
        }


        if (!infraEnabled) {
            // This route passes the raw arguments without sanitize and builds no record.
            AdmonSdk.instance.admonConfig.trackCounter(k, p, c, o, f, g, s, co, oid)
            return
        }

        Logger2.d("Util:", "Tracking: Sending tracking: k=$k p=$p c=$c o=$o f=$f g=$g s=$s")

        // The record, including its timestamp and tracking id, is built on the calling thread;
        // only the store and save run in the background.
        val record = buildRecord(k, p, c, o, f, g, s, co, oid)

        CoroutineLauncher.launchDefault(
            action = {
                val wasAdded = trackingDataManager.addTracking(record)
                if (wasAdded) {
                    // The file is written only when addTracking reports the record was accepted.
                    trackingDataManager.saveData()
                }
            },
            onError = { error -> logSaveFailure(error) }
        )
    }

    private fun buildRecord(
        key: String,
        phase: String,
        component: String,
        onTime: String,
        firstTime: String,
        count: String,
        status: String,
        additionalInfo: String,
        oId: String
    ): TrackingRecord {
        val safeKey = sanitize(key)
        val safePhase = sanitize(phase)
        val safeComponent = sanitize(component)
        val safeOnTime = sanitize(onTime)
        val safeFirstTime = sanitize(firstTime)
        val safeCount = sanitize(count)
        val safeStatus = sanitize(status)
        val safeAdditionalInfo = sanitize(additionalInfo)
        val safeOId = sanitize(oId)
        val currentTime = AdUtils.getCurrentTimestamp()
        val trackingId = AdmonSdk.instance.admonConfig.trackingId()

        // Cache build number on first access
        if (buildNumber == "0") {
            buildNumber = AdmonSdk.instance.applicationData.buildNumber.toString()
        }

        return TrackingRecord(
            key = safeKey,
            phase = safePhase,
            component = safeComponent,
            onTime = safeOnTime,
            firstTime = safeFirstTime,
            count = safeCount,
            status = safeStatus,
            buildNumber = buildNumber,
            timestamp = currentTime,
            track_id = trackingId,
            retryCount = 0,
            additional_info = safeAdditionalInfo,
            o_id = safeOId
        )
    }

    /**
     * Every character outside letters, digits and _ . @ ~ # becomes a hyphen, so "ad view:1"
     * yields "ad-view-1".
     */
    private fun sanitize(value: String): String {
        return value.replace(Regex("[^a-zA-Z0-9_.@~#]"), "-")
    }


}
