package `in`.mellavo.admon.util.tracking

import ad.util.Logger2
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import storage.SyncManager
import java.net.InetAddress

/**
 * WorkManager Worker for syncing tracking events to server.
 *
 * Safety features:
 * - Checks DNS resolution before attempting network calls
 * - Registers/unregisters with SyncManager for coordinated worker tracking
 * - Retries up to a limited number of attempts
 */
class TrackingSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Logger2.d("Util:", "Tracking: TrackingSyncWorker: Starting sync (attempt ${runAttemptCount + 1})")

        // Check DNS before attempting any network call
        if (!isDnsResolvable()) {
            Logger2.w("Util:", "Tracking: TrackingSyncWorker: DNS not ready, retrying later")
            // runAttemptCount starts at 0. Runs 0 to 2 retry and run 3 fails, so there are at most
            // four runs.
            return if (runAttemptCount < 3) Result.retry() else Result.failure()
        }

        val instance = TrackingManager.instance
        val syncManager = instance.syncManager

        // Cancel any existing coroutine from previous worker run
        syncManager.workerSyncResult?.cancel()

        // Create a deferred to wait for actual sync completion (via SyncManager callback)
        val deferred = CompletableDeferred<Boolean>()

        // Track this worker with SyncManager for coordinated tracking
        syncManager.workerSyncResult = deferred
        // This is set before the sync starts, so a completion that comes back quickly still finds
        // this deferred.
        syncManager.workerExecuting = true

        return try {
            // Initiate the sync
            TrackingManager.instance.forceSyncToServer()

            // Wait for actual sync completion via SyncManager's coroutine result
            // Timeout after 30 seconds to prevent worker from hanging forever
            val success = withTimeoutOrNull(30_000L) {
                deferred.await()
            }

            // A timeout gives null and a failed sync gives false. Both count as failure.
            if (success == true) {
                Logger2.d("Util:", "Tracking: TrackingSyncWorker: Sync completed successfully")
                Result.success()
            } else {
                Logger2.w("Util:", "Tracking: TrackingSyncWorker: Sync failed (via callback)")
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        } catch (e: Exception) {
            Logger2.e("Util:", "Tracking: TrackingSyncWorker: Sync exception ${e.message}")
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } finally {
            // Clear worker tracking when done (success, failure, or timeout)
            syncManager.workerExecuting = false
            // Cleared in finally, so a timeout or exception does not leave this worker marked as
            // running.
            syncManager.workerSyncResult = null
        }
    }

    /**
     * Quick DNS check to avoid network calls that will fail immediately.
     */
    private suspend fun isDnsResolvable(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Stripping the scheme, the path and the port leaves the host.
            val serverUrl = SyncManager.serverUrl()
            val host = serverUrl
                .removePrefix("https://")
                .removePrefix("http://")
                .substringBefore("/").substringBefore(":")

            // The lookup blocks, which is why it runs on Dispatchers.IO. Any exception, such as an
            // unknown host, gives false.
            InetAddress.getByName(host)
            true
        } catch (e: Exception) {
            false
        }
    }
}
