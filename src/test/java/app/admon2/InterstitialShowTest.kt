package app.admon2

import ad.util.FileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class InterstitialShowTest {

    private val config = """{"version": 3, "publicationDate": "2026-12-01", "maxAds": [{
        "banners": [{"variant": 0, "d": ["banner-v0"]}],
        "interstitials": [{"variant": 0, "d": ["it-v0"]}],
        "videos": [{"variant": 0, "d": ["rv-v0"]}], "appOpen": []}]}"""

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun anInterstitialShowsAndTheListenerHearsDisplayedThenHidden() {
        harness = SdkHarness(mapOf("/config.json" to config))
        harness.start { FileManager.writeFile("52-staging-config.json", config) }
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
