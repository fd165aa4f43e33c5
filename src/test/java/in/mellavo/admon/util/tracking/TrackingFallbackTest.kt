package `in`.mellavo.admon.util.tracking

import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class TrackingFallbackTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun goingToTheBackgroundSchedulesTheTrackingSyncWorker() {
        harness = SdkHarness().start()
        harness.sdk.onAppPause(false)

        val work = WorkManager.getInstance(harness.activity).getWorkInfosForUniqueWork("admon_tracking_sync").get()
        assertEquals(listOf(true), work.map { TrackingSyncWorker::class.java.name in it.tags })
    }
}
