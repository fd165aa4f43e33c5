package app.admon2

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class InterstitialShowTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun anInterstitialShowsAndTheListenerHearsDisplayedThenHidden() {
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG))
        harness.startWithConfig()
        val mediation = harness.sdk.mediation

        harness.await("an interstitial to load") { mediation.isInterstitialAvailable(false) }
        assertTrue(mediation.showInterstitial())
        harness.await("the interstitial to show") { harness.eventNames().contains("onInterstitialAdDisplayed") }
        harness.pass(10_000)
        harness.await("the interstitial to close") { harness.eventNames().contains("onInterstitialAdHidden") }

        val shown = harness.eventNames().filter { it.startsWith("onInterstitialAd") }
        assertEquals(listOf("onInterstitialAdDisplayed", "onInterstitialAdHidden"), shown)
    }
}
