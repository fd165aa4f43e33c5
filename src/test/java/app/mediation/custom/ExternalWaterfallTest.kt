package app.mediation.custom

import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class ExternalWaterfallTest {

    // The interstitial waterfall of variant 0: one BidMachine placement at CPM 2.5.
    private val customAdapterConfig = """{"app_ids": {"bidmachine_source_id": "bm-source"},
        "external_flow": {"interstitial": {"0": [{"network": "bidmachine", "placement_id": "bm-it", "cpm": 2.5}]}}}"""

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    /** MAX's load request for the custom network's placement [psPlacementId]; the answer comes at once. */
    private fun maxLoad(adapter: PSMaxCustomAdapter, psPlacementId: String): String {
        var answer = "none"
        val parameters = object : MaxAdapterResponseParameters {
            override fun getAdUnitId() = "it-unit"
            override fun getThirdPartyAdPlacementId() = psPlacementId
        }
        adapter.loadInterstitialAd(parameters, harness.activity, object : MaxInterstitialAdapterListener {
            override fun onInterstitialAdLoaded(extraInfo: Bundle?) { answer = "loaded" }
            override fun onInterstitialAdLoadFailed(error: MaxAdapterError) { answer = "failed ${error.code}" }
            override fun onInterstitialAdDisplayed(extraInfo: Bundle?) {}
            override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) {}
            override fun onInterstitialAdClicked() {}
            override fun onInterstitialAdHidden() {}
        })
        return answer
    }

    @Test
    fun theWaterfallAnswersMaxWithAnAdOverTheFloorAndWithNoFillBelowIt() {
        val settings = object : TestSettings() {
            override fun featureCustomAdapterEnabled() = true
        }
        settings.runtimes["admon_custom_adapter_flow_switch"] = """{"interstitial": {"0": "external_flow"}}"""
        harness = SdkHarness(mapOf("/52/custom_adapter_config.json" to customAdapterConfig), settings).start()

        // MAX creates the custom adapter and initializes it.
        val adapter = PSMaxCustomAdapter(AppLovinSdk.getInstance(harness.activity))
        var status: MaxAdapter.InitializationStatus? = null
        adapter.initialize(object : MaxAdapterInitializationParameters {
            override fun getAdUnitId() = "it-unit"
        }, harness.activity) { s, _ -> status = s }
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, status)

        // MAX's waterfall asks the custom network's lines from the highest floor down (the floor is
        // the second "_" token), and runs again after a round with no fill. Each round is answered
        // at once, so both lines of the round that fills see the same loaded ad.
        var answers = emptyList<String>()
        harness.await("the external ad") {
            answers = listOf("ps_3.0_it", "ps_2.0_it").map { maxLoad(adapter, it) }
            answers.last() == "loaded"
        }
        assertEquals(listOf("failed 204", "loaded"), answers)
    }
}
