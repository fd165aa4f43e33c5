package tech.jalvalor.core_sdk

import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleBidTest {

    // SDK config: Mintegral (SSP 5, a bidder) started; unit "int-b" served by its placement
    // "pid~uid" with a floor of 0.8.
    private val config = """{"sdk": {"a": "", "b": ["5"], "e": ["5"], "j": 4102444800000,
        "f": [{"b": "int-b", "a": "I", "h": {"5": "pid~uid"}, "f": 0.8}]}, "campaign": {"b": "1.0.2"}}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun aOneAtATimeUnitAsksTheBidderAndLoadsItsBidAtTheBidPrice() {
        harness = CrackleHarness(config)
        harness.start {
            // Mintegral's app id comes from the app's crackle_key entry "s5=".
            val app = shadowOf(harness.activity.packageManager).getInternalMutablePackageInfo(harness.activity.packageName)
            app.applicationInfo!!.metaData = Bundle().apply { putString("crackle_key", "s5=mb-app") }
        }
        val ad = CrackleInterstitialAd(harness.activity, "int-b")
        ad.setListener(harness.adListener)

        ad.loadAd()
        harness.awaitEvent("onAdLoaded")
        ad.showAd(harness.activity)
        harness.awaitEvent("onAdDisplayed")
        harness.pass(5_000)
        harness.awaitEvent("onAdDismissed")
        assertEquals(listOf("onAdLoaded(0.8)", "onAdDisplayed()", "onAdDismissed()"), harness.events)
    }
}
