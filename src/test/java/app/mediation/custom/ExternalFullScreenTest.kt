package app.mediation.custom

import adapter.bidmachine.AnalyticsTracker
import android.os.Bundle
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ExternalFullScreenTest {

    // The interstitial waterfall of variant 0: one line each of InMobi, Vungle, GAM, Chartboost and
    // Verve, all at CPM 2.0, so the ad loaded first is handed out first (a line shown loads again,
    // last); the rewarded one: a Verve line.
    private val customAdapterConfig = """{"app_ids": {"inmobi_account_id": "im-account", "vungle_app_id": "vungle-app",
        "chartboost_app_id": "cb-app", "chartboost_app_signature": "cb-signature", "verve_app_id": "verve-app"},
        "external_flow": {"interstitial": {"0": [{"network": "inmobi", "placement_id": "1001", "cpm": 2.0},
            {"network": "vungle", "placement_id": "vungle-it", "cpm": 2.0},
            {"network": "gam", "placement_id": "/52/it", "cpm": 2.0},
            {"network": "chartboost", "placement_id": "cb-it", "cpm": 2.0},
            {"network": "verve", "placement_id": "verve-it", "cpm": 2.0}]},
        "w2e": {"0": [{"network": "verve", "placement_id": "verve-rv", "cpm": 2.0}]}}}"""

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    private val parameters = object : MaxAdapterResponseParameters {
        override fun getAdUnitId() = "it-unit"
        override fun getThirdPartyAdPlacementId() = "ps_1.0_it"
    }

    /** A MAX listener that records what it is told, as "loaded", "displayed", "hidden", ... */
    private fun recorder(events: MutableList<String>) = object : MaxInterstitialAdapterListener {
        override fun onInterstitialAdLoaded(extraInfo: Bundle?) { events += "loaded" }
        override fun onInterstitialAdLoadFailed(error: MaxAdapterError) { events += "failed ${error.code}" }
        override fun onInterstitialAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
        override fun onInterstitialAdDisplayFailed(error: MaxAdapterError) { events += "display failed ${error.code}" }
        override fun onInterstitialAdClicked() { events += "clicked" }
        override fun onInterstitialAdHidden() { events += "hidden" }
    }

    @Test
    fun theLinesOfInMobiVungleGamChartboostAndVerveFillAndShow() {
        val settings = object : TestSettings() {
            override fun featureCustomAdapterEnabled() = true
            // MAX's interstitials through the caching controller, as in the app, whose requests top
            // the external waterfall up.
            override fun featureITCachingV3Enabled() = true
        }
        settings.runtimes["admon_it_caching_v3"] = "{}"
        settings.runtimes["admon_custom_adapter_flow_switch"] = """{"interstitial": {"0": "external_flow"}, "w2e": {"0": "external_flow"}}"""
        harness = SdkHarness(mapOf("/52/custom_adapter_config.json" to customAdapterConfig), settings).start()
        val adapter = PSMaxCustomAdapter(AppLovinSdk.getInstance(harness.activity))
        adapter.initialize(object : MaxAdapterInitializationParameters {
            override fun getAdUnitId() = "it-unit"
        }, harness.activity) { _, _ -> }

        // InMobi, Vungle, GAM and Chartboost start after the waterfall's first round (HyBid is ready
        // at once, so Verve's lines load in it); the game's interstitial is shown, and MAX's next
        // interstitial request tops the waterfall up.
        harness.await("the game's interstitial") { harness.sdk.mediation.isInterstitialAvailable(false) }
        harness.sdk.mediation.showInterstitial()
        harness.pass(10_000)
        harness.await("its end") { "onInterstitialAdHidden" in harness.eventNames() }

        // MAX loads the custom network's interstitial (again after a round with no fill), shows it
        // and waits for its end, five times.
        val shows = (1..5).map {
            harness.await("an interstitial") {
                val load = CopyOnWriteArrayList<String>()
                adapter.loadInterstitialAd(parameters, harness.activity, recorder(load))
                load == listOf("loaded")
            }
            val events = CopyOnWriteArrayList<String>()
            adapter.showInterstitialAd(parameters, harness.activity, recorder(events))
            harness.await("the ad on screen") { "displayed" in events }
            val network = AnalyticsTracker.instance.getNetworkShown(1)
            harness.pass(30_000)
            harness.await("the ad's end") { "hidden" in events }
            "$network: $events"
        }
        assertEquals(listOf("verve", "inmobi", "vungle", "gam", "chartboost").map { "$it: [displayed, hidden]" }, shows)

        // MAX loads the custom network's rewarded ad, shows it and waits for its reward and end.
        val rv = object : MaxAdapterResponseParameters {
            override fun getAdUnitId() = "rv-unit"
            override fun getThirdPartyAdPlacementId() = "ps_1.0_rv"
        }
        val rewarded = CopyOnWriteArrayList<String>()
        val listener = object : MaxRewardedAdapterListener {
            override fun onRewardedAdLoaded(extraInfo: Bundle?) { rewarded += "loaded" }
            override fun onRewardedAdLoadFailed(error: MaxAdapterError) {}
            override fun onRewardedAdDisplayed(extraInfo: Bundle?) { rewarded += "displayed" }
            override fun onRewardedAdDisplayFailed(error: MaxAdapterError) { rewarded += "display failed ${error.code}" }
            override fun onRewardedAdClicked() {}
            override fun onRewardedAdHidden() { rewarded += "hidden" }
            override fun onUserRewarded(reward: MaxReward) { rewarded += "rewarded ${reward.amount}" }
        }
        harness.await("a rewarded ad") { adapter.loadRewardedAd(rv, harness.activity, listener); "loaded" in rewarded }
        adapter.showRewardedAd(rv, harness.activity, listener)
        harness.pass(30_000)
        harness.await("its end") { "hidden" in rewarded }
        assertEquals(listOf("loaded", "displayed", "rewarded 1", "hidden"), rewarded)
    }
}
