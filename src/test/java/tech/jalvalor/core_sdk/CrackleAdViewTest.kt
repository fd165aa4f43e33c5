package tech.jalvalor.core_sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.ads.CrackleAdView
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleAdViewTest {

    // SDK config: DT Exchange (SSP 6) started; banner unit "ban-1" served by its spot at 0.4.
    private val config = """{"sdk": {"a": "s6=app-1", "b": ["6"], "e": ["6"], "j": 4102444800000,
        "f": [{"b": "ban-1", "a": "B", "h": {"6": "spot-b"}, "p": {"6": 0.4}, "s": {"6": 40}}]},
        "campaign": {"b": "1.0.2"}}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun anAdViewLoadsThroughItsOwnLoaderAndShowsTheBanner() {
        harness = CrackleHarness(config).start()
        val view = CrackleAdView(harness.activity)
        harness.activity.setContentView(view)
        view.adListener = harness.viewListener

        view.loadAd("ban-1")
        harness.awaitEvent("onAdLoaded")
        harness.await("the banner in the view") { view.childCount == 1 }
        assertEquals(listOf("onAdLoaded(0.4)"), harness.events)
    }
}
