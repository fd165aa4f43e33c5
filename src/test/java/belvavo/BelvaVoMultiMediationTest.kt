package belvavo

import ad.util.FileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class BelvaVoMultiMediationTest {

    // MAX's unit is first in priority, AdMob's is requested at the higher floor.
    private val adUnits = """{"interstitial": {"adUnits": [
        {"name": "MX_IT_1", "adUnitId": "max-it-1", "floors": ["2.0"]},
        {"name": "AM_IT_1", "adUnitId": "admob-it-1", "floors": ["6.0"]}]}}"""

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun adsLoadThroughBothMediatorsAndThePickedOneShows() {
        val settings = object : TestSettings() {
            override fun featureBelvaVoEnabled() = true
        }
        settings.experiments["admon_belvavo"] = 1
        harness = SdkHarness(mapOf("/ad_units.json" to adUnits), settings)
        harness.start { FileManager.writeFile("52-staging-ad_units.json", adUnits) }
        val mediation = harness.sdk.mediation
        assertTrue(mediation.getIsBelvaVoEnabled())

        harness.await("both mediators' ads") {
            listOf("MX_IT_1", "AM_IT_1").all { mediation.getAdUnitForName(it)?.loaded == true }
        }
        assertTrue(mediation.showInterstitial())
        harness.await("the ad's close") { harness.eventNames().contains("onInterstitialAdHidden") }

        val shown = harness.events.filter { it.startsWith("onAdRevenuePaid(") || it.startsWith("onInterstitialAd") }
        assertEquals(listOf("onInterstitialAdDisplayed", "onAdRevenuePaid", "onInterstitialAdHidden"), shown.map { it.substringBefore('(') })
        assertTrue(shown[1], shown[1].startsWith("onAdRevenuePaid(AM_IT_1, admob-it-1"))
    }
}
