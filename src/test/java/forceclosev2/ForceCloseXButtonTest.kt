package forceclosev2

import android.content.Intent
import android.view.View
import com.applovin.mediation.ads.StandInAdActivity
import `in`.mellavo.common.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        val app = shadowOf(RuntimeEnvironment.getApplication())
        harness.await("an interstitial to load") { harness.sdk.mediation.isInterstitialAvailable(false) }
        assertTrue(harness.sdk.mediation.showInterstitial())

        // The system: the game's activity is left for the ad's activity, which is created and resumed.
        harness.sdk.onAppPause(false)
        val ad = Robolectric.buildActivity(StandInAdActivity::class.java, app.nextStartedActivity).setup()
        harness.await("the X button") { ad.get().findViewById<View>(R.id.admon_force_close_button) != null }
        harness.pass(3_000)
        ad.get().findViewById<View>(R.id.admon_force_close_button).performClick()

        val relaunch = app.nextStartedActivity
        assertEquals(harness.activity.javaClass.name, relaunch?.component?.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // CLEAR_TOP ends the ad's activity; then the ad's own end passes.
        ad.pause().stop().destroy()
        harness.pass(10_000)
        assertEquals(1, harness.eventNames().count { it == "onInterstitialAdHidden" })
    }
}
