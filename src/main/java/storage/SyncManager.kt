package storage

import ad.util.Logger2
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import `in`.mellavo.admon.util.tracking.TrackingSyncWorker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import model.TrackingRecord
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Sends the stored tracking records to the tracking server: a POST of the records as a JSON array
 * to the settings' trackingServerUrl, answered with a 2xx status when they were taken. A failed
 * send keeps the records and hands the retry to TrackingSyncWorker, which WorkManager runs once a
 * network is there; the worker waits on workerSyncResult for the outcome.
 */
class SyncManager(private val trackingDataManager: TrackingDataManager) {

    /** Completed with the outcome of the next forced send while a worker waits for it. */
    @Volatile
    var workerSyncResult: CompletableDeferred<Boolean>? = null

    /** True while TrackingSyncWorker runs; routine sends leave the records to it meanwhile. */
    @Volatile
    var workerExecuting = false

    private val sendMutex = Mutex()
    private val json = Json

    /** Routine send; on failure the background worker is scheduled. */
    suspend fun syncPendingTracking() {
        if (workerExecuting) return
        if (!send()) scheduleBackgroundSync()
    }

    /** Sends now and reports the outcome to a waiting worker. */
    suspend fun forceSyncToServer() {
        val success = send()
        workerSyncResult?.complete(success)
    }

    /** Schedules TrackingSyncWorker once (a scheduled one is kept), to run with a network. */
    fun scheduleBackgroundSync() {
        val context: Context = ActivityHolder.instance.activity?.applicationContext ?: return
        try {
            val request = OneTimeWorkRequest.Builder(TrackingSyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        } catch (e: Exception) {
            Logger2.e(TAG, "Tracking: could not schedule the background sync", e)
        }
    }

    /** True when nothing was pending or the server took every pending record. */
    private suspend fun send(): Boolean = sendMutex.withLock {
        val pending = trackingDataManager.pendingRecords()
        if (pending.isEmpty()) return@withLock true
        val success = withContext(Dispatchers.IO) { post(pending) }
        trackingDataManager.onSent(pending, success)
        Logger2.d(TAG, "Tracking: sent ${pending.size} records, success=$success")
        success
    }

    private fun post(records: List<TrackingRecord>): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(serverUrl()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = json.encodeToString(ListSerializer(TrackingRecord.serializer()), records)
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            connection.responseCode in 200..299
        } catch (e: Exception) {
            Logger2.w(TAG, "Tracking: send failed: ${e.message}")
            false
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private const val TAG = "Util:"
        private const val WORK_NAME = "admon_tracking_sync"

        /** The tracking server's URL from the SDK's settings. */
        fun serverUrl(): String =
            AdmonSdk.instance.admonConfig?.trackingServerUrl()
                ?: System.getProperty("admon.tracking.url", "https://track.example/tracking/rest")
    }
}
