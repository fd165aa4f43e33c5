package app.admon2

import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class TimeSinceLastCloseTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    /** Seconds since the last interstitial closed, as the SDK counts them (whole seconds of the wall clock). */
    private fun sinceClose() = harness.sdk.getTimeSinceLastClose(1)

    @Test
    fun timeInTheBackgroundDoesNotCountAsTimeSinceTheLastClose() {
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG))
        harness.startWithConfig()
        val sdk = harness.sdk
        harness.await("an interstitial to load") { sdk.mediation.isInterstitialAvailable(false) }
        // The session has run 2 s when the interstitial shows; its close starts the count again.
        Thread.sleep(2_100)
        assertTrue(sdk.mediation.showInterstitial())
        harness.pass(10_000)
        harness.await("the interstitial to close") { harness.eventNames().contains("onInterstitialAdHidden") }
        val closedAt = System.currentTimeMillis()
        assertTrue("right after the close: ${sinceClose()}", sinceClose() <= 1)

        Thread.sleep(2_100)
        val pausedAt = System.currentTimeMillis()
        sdk.onAppPause(false)
        Thread.sleep(6_000)
        val resumedAt = System.currentTimeMillis()
        sdk.onAppResume(true)
        // Only the time in the foreground since the close counts, not the 6 s in the background;
        // each of the SDK's stamps is a whole second, so the count may be off by under 2 s.
        val foreground = (pausedAt - closedAt + System.currentTimeMillis() - resumedAt) / 1000.0
        assertTrue("after the resume: ${sinceClose()}, in the foreground: $foreground", abs(sinceClose() - foreground) < 2)
    }
}
