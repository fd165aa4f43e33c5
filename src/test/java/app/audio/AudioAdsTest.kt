package app.audio

import app.config.UiConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class AudioAdsTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun anAudioAdPlaysOnATriggerScreenAndItsEventsReachTheListener() {
        harness = SdkHarness(settings = object : TestSettings() {
            override fun featureAudioAdsEnabled() = true
            override fun getAudioTriggerScreens() = arrayOf("puzzle")
            // The banner's layout and views, from the framework's resources in place of the game's.
            override fun getEvtaVioUIConfig(configId: Int) = UiConfig(
                android.R.layout.simple_list_item_2, android.R.id.text1, android.R.id.text2, android.R.id.content
            )
        })
        harness.settings.experiments["admon_audio_ads"] = 1
        // From puzzle 1, no cooldown, no session, daily or cancel caps.
        harness.settings.runtimes["admon_audio_ads_var1"] = "1:-1:-1:-1:-1"
        harness.start { harness.sdk.setPuzzleNum(5) }
        harness.await("an audio ad") { "onAudioAdLoaded" in harness.eventNames() }

        // Only the trigger screen asks for an ad.
        harness.sdk.onAction("""{"action": "onScreenChange", "currScreen": "home"}""")
        harness.sdk.onAction("""{"action": "onScreenChange", "currScreen": "puzzle", "gridCellOverlapClearedUiVariant": 0}""")
        harness.await("the audio ad") { "onAudioAdDisplayed" in harness.eventNames() }
        harness.pass(15_000)
        harness.await("the audio ad's end") { "onAudioAdClosed" in harness.eventNames() }

        assertEquals(listOf("ad_tracking_audio:audio:show_request:puzzle@5"),
            harness.settings.counters.filter { "show_request" in it || "trigger_fail" in it })
        val audio = harness.eventNames().filter { it.startsWith("onAudio") || it.startsWith("showAudio") || it.startsWith("update") }
        assertEquals(listOf("updateAudioAdsGameSideRuntime", "onAudioAdLoaded", "onAudioAdDisplayed",
            "showAudioAdToasterOnStart", "onAudioAdClosed", "showAudioAdToasterOnEnd"), audio)
        assertEquals(listOf("showAudioAdToasterOnStart(0, 1)", "showAudioAdToasterOnEnd(0)"),
            harness.events.filter { it.startsWith("showAudioAdToaster") })
    }
}
