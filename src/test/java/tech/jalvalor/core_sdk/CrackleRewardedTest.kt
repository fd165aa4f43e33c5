package tech.jalvalor.core_sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleRewardedTest {

    // SDK config: Google Ad Manager (SSP 3) started; rewarded unit "rew-1" served by its ad unit
    // at 1.5.
    private val config = """{"sdk": {"a": "", "b": ["3"], "e": ["3"], "j": 4102444800000,
        "f": [{"b": "rew-1", "a": "R", "h": {"3": "gam-rewarded"}, "p": {"3": 1.5}}]}, "campaign": {"b": "1.0.2"}}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun aRewardedAdLoadsAtItsPriceAndRewardsTheUserBeforeItCloses() {
        harness = CrackleHarness(config).start()
        val ad = CrackleRewardedAd(harness.activity, "rew-1")
        ad.setListener(harness.adListener)
        ad.setRewardedListener(harness.rewardListener)

        ad.loadAd()
        harness.awaitEvent("onAdLoaded")
        ad.showAd(harness.activity)
        harness.awaitEvent("onAdDisplayed")
        harness.pass(30_000)
        harness.awaitEvent("onAdDismissed")
        assertEquals(listOf("onAdLoaded(1.5)", "onAdDisplayed()", "onUserRewarded(1)", "onAdDismissed()"), harness.events)
    }
}
