package tech.jalvalor.core_sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleInterstitialTest {

    // SDK config: DT Exchange (SSP 6) started with app id "app-1"; unit "int-1" served by its
    // spot at 0.5 (one spot, a price step of 50 cents).
    private val config = """{"sdk": {"a": "s6=app-1", "b": ["6"], "e": ["6"], "j": 4102444800000,
        "f": [{"b": "int-1", "a": "I", "h": {"6": "spot-a"}, "p": {"6": 0.5}, "s": {"6": 50}}]},
        "campaign": {"b": "1.0.2"}}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun anInterstitialLoadsThroughTheSspAndIsShownUntilDismissed() {
        harness = CrackleHarness(config).start()
        val ad = CrackleInterstitialAd(harness.activity, "int-1")
        ad.setListener(harness.adListener)

        ad.loadAd()
        harness.awaitEvent("onAdLoaded")
        assertTrue(ad.isReady())

        ad.showAd(harness.activity)
        harness.awaitEvent("onAdDisplayed")
        harness.pass(30_000)
        harness.awaitEvent("onAdDismissed")
        assertEquals(listOf("onAdLoaded(0.5)", "onAdDisplayed()", "onAdDismissed()"), harness.events)
    }
}
