package tech.jalvalor.core_sdk

import ads.fullscreen.AdEventTracker
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.ads.CrackleRelativeAdView
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleBannerTest {

    // SDK config: DT Exchange (SSP 6) started; banner unit "ban-1" served by its spot at 0.4,
    // refreshed every 30 s.
    private val config = """{"sdk": {"a": "s6=app-1", "b": ["6"], "e": ["6"], "j": 4102444800000,
        "f": [{"b": "ban-1", "a": "B", "h": {"6": "spot-b"}, "p": {"6": 0.4}, "s": {"6": 40}, "r": 30}]},
        "campaign": {"b": "1.0.2"}}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    private fun requests() = AdEventTracker.pendingEvents().events.firstOrNull { it.name == "request/ban-1" }?.timestamps?.size ?: 0

    @Test
    fun aBannerViewShowsTheLoadedBannerTellsTheListenerOnceAndRefreshes() {
        harness = CrackleHarness(config).start()
        val view = CrackleRelativeAdView(harness.activity)
        harness.activity.setContentView(view)
        view.setAdSizes(AdSize.BANNER)
        view.setAdUnit("ban-1")
        view.setListener(harness.viewListener)

        view.loadAd()
        harness.awaitEvent("onAdLoaded")
        harness.await("the banner in the view") { view.childCount == 1 && (view.getChildAt(0) as ViewGroup).childCount == 1 }

        // The refresh loads the next banner into the view without telling the listener again.
        val requestsBefore = requests()
        harness.pass(30_000)
        harness.await("the refresh") { requests() > requestsBefore }
        harness.pass(1_000)
        assertEquals(listOf("onAdLoaded(0.4)"), harness.events)
        assertEquals(1, view.childCount)
    }

    @Test
    fun aBidEqualToTheFloorIsReportedAsNoFillAtOnce() {
        harness = CrackleHarness(config).start()
        val view = CrackleRelativeAdView(harness.activity)
        view.setAdSizes(AdSize.BANNER)
        view.setAdUnit("ban-1")
        view.setListener(harness.viewListener)

        view.sfp(2.0)
        view.sendBidPrice(2.0)
        view.loadAd()
        view.sfp(-0.02) // the floor is shared by every view: back to its default
        assertEquals(listOf("onAdFailedToLoad(3)"), harness.events)
    }
}
