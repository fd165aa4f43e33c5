package app.mediation.custom

import android.os.Bundle
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class ExternalBannerTest {

    // The banner waterfall of variant 0: two IronSource lines at CPM 2.0, each loaded by its own
    // IronSourceAdapter (one line would not load again: its shown banner stays requested until
    // another is handed out).
    private val customAdapterConfig = """{"app_ids": {"ironsource_app_id": "is-app"},
        "external_flow": {"banner": {"0": [{"network": "ironsource", "placement_id": "is-b", "cpm": 2.0},
            {"network": "ironsource", "placement_id": "is-b2", "cpm": 2.0}]}}}"""

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    /** MAX's banner load request for the custom network's placement at floor 1.0; the answer comes at once. */
    private fun maxLoad(adapter: PSMaxCustomAdapter): String {
        var answer = "none"
        val parameters = object : MaxAdapterResponseParameters {
            override fun getAdUnitId() = "banner-unit"
            override fun getThirdPartyAdPlacementId() = "ps_1.0_b"
        }
        adapter.loadAdViewAd(parameters, MaxAdFormat.BANNER, harness.activity, object : MaxAdViewAdapterListener {
            override fun onAdViewAdLoaded(adView: View, extraInfo: Bundle?) { answer = "loaded" }
            override fun onAdViewAdLoadFailed(error: MaxAdapterError) { answer = "failed ${error.code}" }
            override fun onAdViewAdDisplayed() {}
            override fun onAdViewAdDisplayFailed(error: MaxAdapterError) {}
            override fun onAdViewAdClicked() {}
        })
        return answer
    }

    @Test
    fun everyIronSourceBannerLineHandsMaxItsOwnLoadedBanner() {
        val settings = object : TestSettings() {
            override fun featureCustomAdapterEnabled() = true
        }
        settings.runtimes["admon_custom_adapter_flow_switch"] = """{"banner": {"0": "external_flow"}}"""
        harness = SdkHarness(mapOf("/52/custom_adapter_config.json" to customAdapterConfig), settings).start()
        val adapter = PSMaxCustomAdapter(AppLovinSdk.getInstance(harness.activity))

        // MAX's banner refreshes twice: the first line's banner is handed out, then the second's
        // (loaded by a later IronSourceAdapter), each with its own view.
        harness.await("the first banner") { maxLoad(adapter) == "loaded" }
        assertEquals("loaded", maxLoad(adapter))
    }
}
