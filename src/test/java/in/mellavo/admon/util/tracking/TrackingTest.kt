package `in`.mellavo.admon.util.tracking

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun trackingEventsReachTheTrackingServerOnceTheSdkIsStarted() {
        harness = SdkHarness(mapOf("/tracking" to "{}"))
        // Any variant but 0 keeps the events in the SDK's store and sends them every 30 s.
        harness.settings.experiments["admon_tracking_infra"] = 1
        harness.start()
        harness.await("a tracking upload", 60) { harness.requests.any { it.startsWith("POST /tracking ") } }

        val records = harness.requests.filter { it.startsWith("POST /tracking ") }
            .flatMap { Json.parseToJsonElement(it.removePrefix("POST /tracking ")).jsonArray }
            .map { record -> record.jsonObject.mapValues { it.value.jsonPrimitive.content } }
        // The start's own event, with the user's tracking id.
        assertTrue(records.toString(), records.any {
            it["key"] == "ad_tracking_max" && it["phase"] == "sdk" && it["component"] == "init_callback" &&
                    it["track_id"] == "tracking-1"
        })
    }
}
