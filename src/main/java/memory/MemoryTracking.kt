package memory

import ad.util.CoroutineLauncher
import ad.util.DeviceUtils
import ad.util.Logger2
import app.admon2.ActivityHolder
import android.app.ActivityManager
import android.content.Context
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.coroutines.Job

/**
 * Memory tracking: reports the device's memory at start and then every few minutes of the session
 * (available and total MB, and whether the system reports low memory).
 */
class MemoryTracking {
    private var job: Job? = null

    fun initialize() {
        if (job != null) return
        sendTracking("session_start")
        job = CoroutineLauncher.scheduleRoutineTask(
            { sendTracking("routine") },
            INTERVAL_MS,
            { Logger2.e("Feature:", "MemoryTracking: routine tracking failed", it) }
        )
    }

    private fun sendTracking(reason: String) {
        val activity = ActivityHolder.instance.activity ?: return
        val memoryInfo = ActivityManager.MemoryInfo()
        (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        val totalMb = memoryInfo.totalMem / (1024 * 1024)
        TrackingManager.instance.track(
            "ad_tracking_max", "memory", reason,
            DeviceUtils.availableMemory.toString(), totalMb.toString(),
            if (memoryInfo.lowMemory) "1" else "0", ""
        )
    }

    companion object {
        private const val INTERVAL_MS = 5 * 60 * 1000L
    }
}
