package tech.jalvalor.core_sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial
import testing.CrackleHarness

@RunWith(RobolectricTestRunner::class)
class CrackleRtbTest {

    // SDK config: Crackle RTB (SSP 10) started; unit "int-r" asks its bid server for "rtb-int" at 2.0.
    private val config = """{"sdk": {"a": "", "b": ["10"], "e": ["10"], "j": 4102444800000,
        "f": [{"b": "int-r", "a": "I", "h": {"10": "rtb-int"}, "p": {"10": 2.0}}]}, "campaign": {"b": "1.0.2"}}"""

    // The bid server's answer: a bid at 2.5 with a VAST video.
    private val bid = """{"cur": "USD", "seatbid": [{"bid": [{"price": 2.5, "exp": 600,
        "adm": "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile>https://cdn.example/ad.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"}]}]}"""

    private lateinit var harness: CrackleHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun anRtbBidIsLoadedAtItsPriceAndPlayedFullScreen() {
        harness = CrackleHarness(config, bid).start()
        val ad = CrackleInterstitialAd(harness.activity, "int-r")
        ad.setListener(harness.adListener)

        ad.loadAd()
        harness.awaitEvent("onAdLoaded")
        ad.showAd(harness.activity)

        // The ad plays in the SDK's player activity; the user closes it.
        var started: android.content.Intent? = null
        harness.await("the player") { shadowOf(harness.activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(ShowInterstitial::class.java.name, started!!.component!!.className)
        val player = Robolectric.buildActivity(ShowInterstitial::class.java, started).setup()
        harness.awaitEvent("onAdDisplayed")
        player.pause().stop().destroy()
        harness.awaitEvent("onAdDismissed")
        assertEquals(listOf("onAdLoaded(2.5)", "onAdDisplayed()", "onAdDismissed()"), harness.events)
    }
}
