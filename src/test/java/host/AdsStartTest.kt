package host

import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.HostHarness

@RunWith(RobolectricTestRunner::class)
class AdsStartTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    @Test
    fun sessionInfoFromDartStartsTheAdSdkWithTheGamesSettings() {
        host.start()
        // Without session info the ads don't start.
        assertEquals("success true", host.call("flutter_bridge", "admon", mapOf("action" to "initAds")))
        assertFalse(AdmonSdk.instance.isInitialized)

        val session = mapOf("hasConsent" to true, "syncId" to "sync-1", "userPuzzleNum" to 3, "countryCode" to "DE")
        assertEquals("success true", host.call("flutter_bridge", "admon", mapOf("action" to "updateSessionInfo", "d" to session)))
        host.await("the ad SDK's start") { AdmonSdk.instance.isInitialized }

        val settings = AdmonSdk.instance.admonConfig
        assertEquals(listOf("sync-1", "DE"), listOf(settings.syncId(), settings.countryCode()))
        assertEquals(52, settings.gameId())
        assertTrue(settings.hasConsent())
        assertSame(host.controller.get(), ActivityHolder.instance.activity)
    }
}
