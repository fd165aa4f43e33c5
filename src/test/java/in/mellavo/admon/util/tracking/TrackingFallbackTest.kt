package `in`.mellavo.admon.util.tracking

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class TrackingFallbackTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun goingToTheBackgroundSchedulesTheTrackingSyncWorkerWhichSendsTheKeptRecords() {
        harness = SdkHarness(mapOf("/tracking" to "{}"))
        // Any variant but 0 keeps the events in the SDK's store until a send.
        harness.settings.experiments["admon_tracking_infra"] = 1
        harness.start()
        // The network is up (connected and validated), so WorkManager runs the worker it schedules.
        val connectivity = harness.activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, NetworkCapabilities.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build())
        harness.sdk.onAppPause(false)

        val work = { WorkManager.getInstance(harness.activity).getWorkInfosForUniqueWork("admon_tracking_sync").get() }
        assertEquals(listOf(true), work().map { TrackingSyncWorker::class.java.name in it.tags })
        harness.await("the worker's success") { work().single().state == WorkInfo.State.SUCCEEDED }
        assertTrue(harness.requests.toString(), harness.requests.any { it.startsWith("POST /tracking [{") })
    }
}
