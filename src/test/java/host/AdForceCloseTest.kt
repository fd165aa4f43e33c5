package host

import android.content.Intent
import app.admon2.AdmonSdk
import forceclose.ForceCloseButton
import `in`.mellavo.solitaireassociation.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.HostHarness

@RunWith(RobolectricTestRunner::class)
class AdForceCloseTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    @Test
    fun forceCloseBringsTheGamesActivityBackOverTheAd() {
        host.start()
        host.call("flutter_bridge", "admon", mapOf("action" to "updateSessionInfo", "d" to mapOf("hasConsent" to true)))
        host.await("the ad SDK's start") { AdmonSdk.instance.isInitialized }

        // What force close does once an ad's time is up.
        ForceCloseButton.closeCurrentAd()

        val relaunch = shadowOf(host.app as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch?.component?.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
