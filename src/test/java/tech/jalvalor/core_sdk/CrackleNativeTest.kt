package tech.jalvalor.core_sdk

import ads.fullscreen.AdConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdFormat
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
    fun aNativeLoadCachesTheNativeAdAtItsPrice() {
        harness = CrackleHarness(config).start()
        var loaded = false
        CrackleAdLoader.adRequestLoader.loadAdWithRetry(
            harness.activity, AdConfig.createAdUnit(AdFormat.N, "nat-1"), crackleAdViewAdListener = harness.viewListener,
            isExternalBiddingAds = true, onAdLoaded = { loaded = true }
        )
        harness.await("the native ad") { loaded }

        val cached = synchronized(AdConfig.cacheAd) { AdConfig.cacheAd.single() }
        assertEquals("3", cached.sspName)
        assertEquals(0.9, cached.priceInfo.eCpm, 0.0)
        assertEquals("Stand-in ad gam-native", (cached.content as CrackleNativeAd).headline)
    }
}
