package host

import android.content.Intent
import app.facebook.Analytics
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.HostHarness

@RunWith(RobolectricTestRunner::class)
class IgniteUpdateTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    @Test
    fun anIgniteBroadcastIsCountedOnceAfterPauseAndResumeCycles() {
        host.start()
        repeat(2) {
            host.pause()
            host.resume()
        }
        host.app.sendBroadcast(Intent("com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_SCHEDULED"))
        host.idle()
        val counters = JSONArray(Analytics.getLastNJsTracking())
        val scheduled = (0 until counters.length()).map { counters.getJSONObject(it) }
            .filter { it.getString("c") == "ignite_auto_update" && it.getJSONArray("l").getString(3) == "scheduled" }
        assertEquals(1, scheduled.size)
    }
}
