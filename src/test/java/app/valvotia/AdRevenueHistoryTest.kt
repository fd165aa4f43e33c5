package app.valvotia

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class AdRevenueHistoryTest {

    /** Interstitial caching on, as AdmonBridge has it, with a floor of 2.5 CPM on each request. */
    private val settings = object : TestSettings() {
        override fun featureITCachingV3Enabled(): Boolean = true
    }.apply {
        runtimes["admon_it_caching_v3"] = """{"maxUnits": 1, "dynamicBids": true, "floorSwitch": true,
            "buckets": [{"threshold": 0.0, "ceil": "1000.0", "floor": "2.5", "reloadCap": -1}]}"""
    }

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun anAdsRevenueReachesTheListenerAndTheHistoryWhoseWindowedStatsCountIt() {
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG), settings)
        harness.startWithConfig()
        val mediation = harness.sdk.mediation
        val history = harness.sdk.featureController.historicalClient

        harness.await("an interstitial to load") { mediation.isInterstitialAvailable(false) }
        assertTrue(mediation.showInterstitial())
        harness.await("the interstitial to show") { harness.eventNames().contains("onInterstitialAdDisplayed") }
        // The ad stays on screen a moment of real time, as on a device, before it closes.
        Thread.sleep(1_000)
        harness.pass(10_000)
        harness.await("the interstitial to close") { harness.eventNames().contains("onInterstitialAdHidden") }

        val revenue = harness.events.single { it.startsWith("onAdRevenuePaid(") && "it-v0" in it }
        assertTrue(revenue, revenue.contains(", 0.0025, "))
        val now = System.currentTimeMillis() / 1000
        harness.await("the impression in the history") {
            runBlocking { history.getImpsCountLastNDays(1, now - 2 * 86_400, now + 60) } == 1
        }
        assertEquals(0.0025, runBlocking { history.getAvgRevenue(1, 2, 0, 0, 0, 0) }, 1e-9)
        assertTrue(harness.activity.getDatabasePath("admonData.db").exists())
    }
}
