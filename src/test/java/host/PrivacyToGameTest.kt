package host

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.HostHarness

@RunWith(RobolectricTestRunner::class)
class PrivacyToGameTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    @Test
    fun optingOutAndThePrivacyStatesFromDartReachTheGame() {
        host.start()
        assertEquals("success true", host.call("flutter_bridge", "admon",
            mapOf("action" to "updateConsentFromDart", "optedOut" to true, "optOutReason" to "a@b.example")))
        assertEquals("success true", host.call("flutter_bridge", "dataPrivacy", mapOf("states" to """{"deleteRequested":1}""")))
        assertTrue(host.toDart.toString(), host.toDart.containsAll(listOf(
            """[flutter_bridge] sendDataToFlutterModule {"route":"psPrivacyObj","action":"updateUserChosenConsentStatusToGame","value":"1:a@b.example"}""",
            """[flutter_bridge] sendDataToFlutterModule {"route":"gameSpecificObj","action":"updateUserPrivacyDataFromDart","value":"{\"deleteRequested\":1}"}"""
        )))
    }
}
