package app.admon2

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class RewardedVideoGrantTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    /** Shows a rewarded video, lets [onScreenMillis] of the SDK's (wall) clock pass, and returns the hidden event. */
    private fun watchRewardedVideo(onScreenMillis: Long): String {
        val mediation = harness.sdk.mediation
        harness.await("a rewarded video to load") { mediation.isRewardedVideoAvailable(false) }
        harness.events.clear()
        assertTrue(mediation.showRewardedVideo())
        harness.await("the video to show") { harness.eventNames().contains("onRewardedVideoAdDisplayed") }
        Thread.sleep(onScreenMillis)
        // The stand-in plays its video to the end (30 s of the looper's time), rewards, and closes.
        harness.pass(30_000)
        harness.await("the video to close") { harness.eventNames().contains("onRewardedVideoAdHidden") }
        return harness.events.first { it.startsWith("onRewardedVideoAdHidden(") }
    }

    @Test
    fun theRewardIsGrantedOnlyWhenTheRewardedVideoStayedOpenLongEnough() {
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG))
        harness.startWithConfig()

        // MAX rewarded the user and the video was on screen for 5 s or more: granted.
        assertTrue(watchRewardedVideo(5_500).startsWith("onRewardedVideoAdHidden(true, "))
        // MAX rewarded the user but the video closed within 5 s: not granted.
        assertTrue(watchRewardedVideo(0).startsWith("onRewardedVideoAdHidden(false, "))
    }
}
