package host

import android.os.Build
import bridge.FlutterBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.HostHarness

@RunWith(RobolectricTestRunner::class)
class HostChannelTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    @Test
    fun dartsCallsReachTheirBridgeAndTheAppsMessagesWaitForTheChannels() {
        host.start()
        assertEquals("success ${Build.VERSION.RELEASE}", host.call("flutter_bridge", "native", mapOf("a" to "getOsVersion")))
        assertEquals("not implemented", host.call("flutter_bridge", "chat", mapOf("a" to "send")))
        // A bridge that fails answers with an error (GameBridge needs its "a").
        assertTrue(host.call("flutter_bridge", "gameSpecific", emptyMap<String, Any>()).startsWith("error native_error"))

        host.toDart.clear()
        FlutterBridge.setChannelsInitialized(false)
        FlutterBridge.sendStateToFlutterModule("psUtil", "onPause")
        FlutterBridge.sendDataToFlutterModule("""{"route":"native","action":"adjustIdCallback","adjustId":"a"}""", false, true)
        FlutterBridge.sendDataToFlutterModule("""{"route":"native","action":"adjustIdCallback","adjustId":"b"}""", false, true)
        host.idle()
        assertEquals(emptyList<String>(), host.toDart)

        FlutterBridge.setChannelsInitialized(true)
        host.idle()
        // In order, and the later answer to the same request replaced the earlier one.
        assertEquals(listOf(
            """[flutter_bridge] sendDataToFlutterModule {"route":"psUtil","action":"onPause"}""",
            """[flutter_bridge] sendDataToFlutterModule {"route":"native","action":"adjustIdCallback","adjustId":"b"}"""
        ), host.toDart)
    }
}
