package tech.jalvalor.core_sdk

import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.ads.CrackleRelativeAdView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleRtbBannerTest {

    // SDK config: Crackle RTB (SSP 10) started; banner unit "ban-r" asks its bid server for "rtb-ban".
    private val config = """{"sdk": {"a": "", "b": ["10"], "e": ["10"], "j": 4102444800000,
        "f": [{"b": "ban-r", "a": "B", "h": {"10": "rtb-ban"}, "p": {"10": 1.0}}]}, "campaign": {"b": "1.0.2"}}"""

    // The bid server's answer: a 320x50 HTML banner at 1.8.
    private val bid = """{"cur": "USD", "seatbid": [{"bid": [{"price": 1.8, "w": 320, "h": 50, "adm": "<div>ad</div>"}]}]}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun anRtbBannerIsLoadedOnceAtItsBidAndShownInTheView() {
        harness = CrackleHarness(config, bid).start()
        val view = CrackleRelativeAdView(harness.activity)
        harness.activity.setContentView(view)
        view.setAdSizes(AdSize.BANNER)
        view.setAdUnit("ban-r")
        view.setListener(harness.viewListener)

        view.loadAd()
        harness.awaitEvent("onAdLoaded")
        harness.await("the banner in the view") { view.childCount == 1 }
        harness.pass(1_000)
        assertEquals(CrackleRtbBannerView::class.java, (view.getChildAt(0) as ViewGroup).javaClass)
        assertEquals(listOf("onAdLoaded(1.8)"), harness.events)
        assertEquals(1, harness.bidRequests.get())
    }
}
