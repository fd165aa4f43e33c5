package app.admon2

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
        assertTrue("right after the close: ${sinceClose()}", sinceClose() <= 1)

        Thread.sleep(2_100)
        sdk.onAppPause(false)
        Thread.sleep(3_100)
        sdk.onAppResume(true)
        // 2 s in the foreground since the close; the 3 s in the background are not counted.
        assertTrue("after the resume: ${sinceClose()}", sinceClose() in 2..3)
    }
}
