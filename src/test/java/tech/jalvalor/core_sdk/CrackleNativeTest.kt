package tech.jalvalor.core_sdk

import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.nativeads.CrackleGamNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleNativeTest {

    // SDK config: Google Ad Manager (SSP 3) started; native unit "nat-1" served by its ad unit at 0.9.
    private val config = """{"sdk": {"a": "", "b": ["3"], "e": ["3"], "j": 4102444800000,
        "f": [{"b": "nat-1", "a": "N", "h": {"3": "gam-native"}, "p": {"3": 0.9}}]}, "campaign": {"b": "1.0.2"}}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun aNativeAdLoadedThroughTheLoaderIsDrawnByTheNativeView() {
        harness = CrackleHarness(config).start()
        CrackleAdLoader.loadAd(harness.activity, "nat-1", harness.viewListener)
        harness.awaitEvent("onAdLoaded")

        // The publisher's layout: the headline in text1, the body in text2.
        val binder = CrackleNativeAdViewBinder(
            android.R.layout.simple_list_item_2, headlineTextViewId = android.R.id.text1, bodyTextViewId = android.R.id.text2
        )
        val frame = CrackleGamNativeAdView.showNativeAd(harness.activity, "response-1", binder)
        val headline = (frame.getChildAt(0) as ViewGroup).findViewById<TextView>(android.R.id.text1)
        assertEquals("Stand-in ad gam-native", headline.text.toString())
        assertEquals(listOf("onAdLoaded(0.9)"), harness.events)
    }
}
