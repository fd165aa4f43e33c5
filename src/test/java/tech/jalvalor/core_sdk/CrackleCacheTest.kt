package tech.jalvalor.core_sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleCacheTest {

    // SDK config: DT Exchange (SSP 6) started; unit "int-c" keeps one ad ready in the cache.
    private val config = """{"sdk": {"a": "s6=app-1", "b": ["6"], "e": ["6"], "j": 4102444800000,
        "f": [{"b": "int-c", "a": "I", "h": {"6": "spot-c"}, "c": 1}]}, "campaign": {"b": "1.0.2"}}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun aCachedAdAnswersALoadAtOnceAndLeavesTheCacheWhenItsTimeIsUp() {
        harness = CrackleHarness(config).start()
        // An SSP caches an ad it loaded for "int-c", for 60 s.
        AdRegistry.cacheAd(harness.activity, "6", AdFormat.I, "ad of SSP 6", 60, "int-c", CrackleAd(1.2, 0, 0))
        val ad = CrackleInterstitialAd(harness.activity, "int-c")
        ad.setListener(harness.adListener)
        assertTrue(ad.isReady())

        ad.loadAd()
        assertEquals(listOf("onAdLoaded(1.2)"), harness.events)

        harness.pass(61_000)
        assertFalse(ad.isReady())
    }
}
