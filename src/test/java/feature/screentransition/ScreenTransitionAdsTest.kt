package feature.screentransition

import ad.util.FileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class ScreenTransitionAdsTest {

    private val config = """{"version": 3, "publicationDate": "2026-12-01", "maxAds": [{
        "interstitials": [{"variant": 0, "d": ["it-v0"]}], "videos": [{"variant": 0, "d": ["rv-v0"]}],
        "appOpen": [{"variant": 0, "d": ["ao-v0"]}]}]}"""

    // A 2 s cooldown after a screen-transition ad (other cooldowns off), one ad a puzzle, every
    // listed transition counts, eligible from day 0 and puzzle 1, screens home and levels both
    // ways, and a 1 s break screen with a reward of 5 before the ad.
    private val runtime = "2:-1:-1:-1:-1:-1:1:1:1:0:0_0:home@2_levels@2::1:0:-1_-1:1.0:1.0:1:1:1:5:0:0.0:"

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    private fun screen(name: String) = harness.sdk.onAction("""{"action": "onScreenChange", "currScreen": "$name"}""")

    private fun count(name: String) = harness.eventNames().count { it == name }

    /** Starts the SDK with the feature on and the given runtime, and waits past the cooldown for an ad. */
    private fun startWithAnAdReady(runtime: String) {
        harness = SdkHarness(settings = object : TestSettings() {
            override fun featureScreenTransitionAdsEnabled() = true
            override fun mediationAppOpenEnabled() = true
        })
        harness.settings.experiments["admon_screen_transition_ads"] = 1
        harness.settings.runtimes["admon_sta_set1"] = runtime
        harness.start {
            FileManager.writeFile("52-staging-config.json", config)
            harness.sdk.setPuzzleNum(5)
        }
        val started = System.currentTimeMillis()
        harness.await("an ad for screen transitions, past the cooldown") {
            harness.sdk.mediation.isScreenTransitionAdsAvailable() && System.currentTimeMillis() - started > 3_000
        }
    }

    @Test
    fun aTransitionShowsTheAdAndTheCapsEngageAfterIt() {
        startWithAnAdReady(runtime)

        screen("home")
        screen("levels")
        harness.await("the break screen") { count("showScreenTransitionAdBreakScreen") == 1 }
        assertTrue(harness.events.contains("showScreenTransitionAdBreakScreen(1, 5, SCREEN_TRANSITION)"))
        harness.await("the ad after the break screen") { count("onScreenTransitionAdDisplayed") == 1 }
        // The ad's activity covers the game's while it shows.
        harness.sdk.onAppPause(false)
        harness.pass(10_000)
        harness.await("the ad's close") { harness.events.contains("onScreenTransitionAdHidden(5)") }
        harness.sdk.onAppResume(false)

        // With an ad ready, the next transition finds the cooldown (slot 0) and the puzzle's cap
        // (slot 7) reached.
        harness.await("the next ad") { harness.sdk.mediation.isScreenTransitionAdsAvailable() }
        screen("home")
        harness.await("the transition's trigger check") { harness.settings.counters.any { "trigger_fail" in it } }
        val failed = harness.settings.counters.single { "trigger_fail" in it }.substringAfterLast(':').split('@')
        assertEquals("1", failed[0])
        assertEquals("1", failed[7])
        assertEquals(1, count("showScreenTransitionAdBreakScreen"))
        assertEquals(1, count("onScreenTransitionAdDisplayed"))
    }

    // The SDK starts once a process. A case's own instrumentation config gets it a new sandbox,
    // so a new SDK.
    @Test
    @Config(instrumentedPackages = ["sandbox.immediateshow"])
    fun anImmediateShowTakesTheBreakScreenDownWithIt() {
        // Field 18, the show call's delay, at 0: the ad shows in the same call as the break screen.
        startWithAnAdReady(runtime.replace(":1.0:1.0:1:", ":1.0:1.0:0:"))

        screen("home")
        screen("levels")
        harness.await("the ad") { count("onScreenTransitionAdDisplayed") == 1 }
        assertTrue(harness.events.contains("showScreenTransitionAdBreakScreen(0, 5, SCREEN_TRANSITION)"))
        assertFalse("the break screen still counts as up", harness.sdk.mediation.isAdBreakScreenVisibleForSta())
    }
}
