package app.valvotia

import app.admon2.AppContext
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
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
    fun tearDown() {
        if (::harness.isInitialized) harness.stop()
    }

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

    @Test
    fun trimmingOneImpressionGroupLeavesAnotherGroupsRowsOfTheSameTime() {
        val driver = AndroidSqliteDriver(AppContext.Schema, RuntimeEnvironment.getApplication(), null)
        val impressions = AppContext(driver).impressionQueries
        impressions.insert(1, 1, 1, 0.1, 100, 1.0)
        impressions.insert(2, 2, 1, 0.2, 100, 1.0)

        // The oldest row of group (1, 1, 1) goes; group (2, 2, 1)'s row at the same time stays.
        impressions.checkImpressionLimit(1, 1, 1)
        assertEquals(0L, impressions.getRecordCount(1, 1, 1).executeAsOne())
        assertEquals(1L, impressions.getRecordCount(2, 2, 1).executeAsOne())
        driver.close()
    }

    // The SDK starts once a process. A case's own instrumentation config gets it a new sandbox,
    // so a new SDK.
    @Test
    @Config(instrumentedPackages = ["sandbox.newinterstitialids"])
    fun afterTheInterstitialIdsChangeTheNewIdFindsItsUnit() {
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG), settings)
        harness.startWithConfig()
        val mediation = harness.sdk.mediation
        harness.await("an interstitial to load") { mediation.isInterstitialAvailable(false) }

        // The existing unit interstitial_0 takes the new id when mediation starts again.
        mediation.mediationData.interstitialAdUnit = listOf("it-v1")
        val max = mediation.singleMediationDecisionMaker!!.maxController!!
        max.mediationInitialize(true)
        assertNotNull("no unit for the new id", max.getAdUnitForAdUnitId("it-v1"))
    }
}
