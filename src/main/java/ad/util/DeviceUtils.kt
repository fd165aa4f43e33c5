package ad.util

import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import app.admon2.ActivityHolder

/**
 * Device state the SDK reports and decides on; callers also reach it as `MemoryMonitor`,
 * `IdentityClient` and `DeviceInfo`.
 */
object DeviceUtils {

    val instance: DeviceUtils get() = this

    /** Available system memory in MB, or -1 before an activity is known. */
    val availableMemory: Long
        get() {
            val activity = ActivityHolder.instance.activity ?: return -1L
            val memoryInfo = ActivityManager.MemoryInfo()
            (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
            return memoryInfo.availMem / (1024 * 1024)
        }

    @JvmName("availableMemoryMb")
    fun getAvailableMemory(): Long = availableMemory

    /** A tablet is a screen of at least 600dp on its smallest side. */
    val isTablet: Boolean
        get() = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    @JvmName("isTabletDevice")
    fun isTablet(): Boolean = isTablet

    fun isOnline(): Boolean {
        val activity = ActivityHolder.instance.activity ?: return false
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** [decimal] is the decimal text of a number; answers it in base 36. */
    fun getBase36EncodedString(decimal: String): String = decimal.toLong().toString(36)
}
