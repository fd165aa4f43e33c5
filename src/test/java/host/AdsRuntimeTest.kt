package host

import app.admon2.AdmonSdk
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.HostHarness

@RunWith(RobolectricTestRunner::class)
class AdsRuntimeTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    @Test
    fun anExperimentWhoseRuntimeIsAbsentLeavesItsFeatureOffAndTheAdSdkStarts() {
        // The user is in variant 1 of rewarded-video caching, and the runtimes hold no "admon_rv_caching_var1".
        host.putDartFile("flutter-52-prod-PSUserExperiment.json", """{"arr": [{"expName": "admon_rv_caching", "chosenVariant": "1"}]}""")
        host.putDartFile("flutter-52-prod-PSRuntime.json", """{"r": "admon_other,1"}""")
        host.start()
        host.call("flutter_bridge", "admon", mapOf("action" to "updateSessionInfo", "d" to mapOf("hasConsent" to true)))
        host.await("the ad SDK's start") { AdmonSdk.instance.isInitialized }
        assertFalse(AdmonSdk.instance.featureController.rewardedVideoFeatureController.rvCaching.isFeatureEnabled)
    }
}
