package storage

import ad.util.FileManager as FileStorage
import ad.util.Logger2
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import model.TrackingRecord

/**
 * The tracking records not yet sent, kept in memory and in the file
 * `Admon/admon_tracking_data.json` so that they survive a restart.
 */
class TrackingDataManager {

    private val mutex = Mutex()
    private val records = mutableListOf<TrackingRecord>()
    private val json = Json { ignoreUnknownKeys = true }

    /** Reads the records a previous run left unsent. */
    suspend fun loadData() {
        mutex.withLock {
            try {
                val stored = FileStorage.readFile(TRACKING_FILE)
                if (stored.isNotBlank()) {
                    records.clear()
                    records.addAll(json.decodeFromString(serializer, stored))
                }
            } catch (e: Exception) {
                Logger2.e(TAG, "Tracking: could not read stored tracking data", e)
            }
        }
    }

    /** Adds a record; false when the store is full (the oldest unsent records are kept). */
    suspend fun addTracking(record: TrackingRecord): Boolean {
        mutex.withLock {
            if (records.size >= MAX_RECORDS) {
                Logger2.w(TAG, "Tracking: store full, dropping ${record.key}")
                return false
            }
            records.add(record)
            return true
        }
    }

    suspend fun saveData() {
        mutex.withLock { write() }
    }

    /** The records waiting to be sent, oldest first. */
    suspend fun pendingRecords(): List<TrackingRecord> = mutex.withLock { records.toList() }

    /**
     * After a send: the sent records are removed, or, when the send failed, counted as retried;
     * a record that failed [MAX_RETRIES] times is dropped.
     */
    suspend fun onSent(sent: List<TrackingRecord>, success: Boolean) {
        mutex.withLock {
            val sentSet = sent.toHashSet()
            if (success) {
                records.removeAll { it in sentSet }
            } else {
                val updated = records.mapNotNull { record ->
                    when {
                        record !in sentSet -> record
                        record.retryCount + 1 >= MAX_RETRIES -> null
                        else -> record.copy(retryCount = record.retryCount + 1)
                    }
                }
                records.clear()
                records.addAll(updated)
            }
            write()
        }
    }

    private fun write() {
        try {
            FileStorage.writeFile(TRACKING_FILE, json.encodeToString(serializer, records))
        } catch (e: Exception) {
            Logger2.e(TAG, "Tracking: could not save tracking data", e)
        }
    }

    companion object {
        private const val TAG = "Util:"
        private const val TRACKING_FILE = "admon_tracking_data.json"
        private const val MAX_RECORDS = 5000
        private const val MAX_RETRIES = 10
        private val serializer = ListSerializer(TrackingRecord.serializer())
    }
}
