package forceclosev2

import android.view.View
import com.applovin.mediation.ads.StandInAdActivity
import `in`.mellavo.common.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class ForceCloseXButtonTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun theXButtonOverAnInterstitialBringsTheGameBackAfterItsCountdown() {
        val settings = object : TestSettings() {
            override fun featureForceClose() = true
        }
        settings.experiments["admon_force_close_v2"] = 1
        settings.runtimes["admon_force_close_v2_interstitial_var1"] = "0:0:1_1::all:1:0:1_1:all@2:all:none:none"
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG), settings).startWithConfig()
        harness.await("an interstitial to load") { harness.sdk.mediation.isInterstitialAvailable(false) }
        assertTrue(harness.sdk.mediation.showInterstitial())
        harness.sdk.onAppPause(false)

        // The harness brings the ad's activity up once the looper runs, as the system does.
        val adActivity = { harness.screens.activities.last() as? StandInAdActivity }
        harness.await("the X button") { adActivity()?.findViewById<View>(R.id.admon_force_close_button) != null }
        harness.pass(3_000)
        adActivity()!!.findViewById<View>(R.id.admon_force_close_button).performClick()

        // The relaunch (CLEAR_TOP) ends the ad's activity and reaches the game's, with no second one.
        harness.pass(100)
        assertEquals(listOf(harness.activity), harness.screens.activities)
        assertEquals(1, harness.eventNames().count { it == "onInterstitialAdHidden" })
        harness.pass(10_000)
        assertEquals(1, harness.eventNames().count { it == "onInterstitialAdHidden" })
    }
}
