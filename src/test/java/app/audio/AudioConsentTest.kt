package app.audio

import adapter.MediationSource2Adapter
import audio.evtavio.EvtaVioCachingAds
import io.odeeo.sdk.OdeeoSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class AudioConsentTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    /** The consent the audio sources hold: (Odeeo's SDK, Evtavio's caching source). */
    private fun audioSources() = Pair(OdeeoSDK.consentGiven, EvtaVioCachingAds.consentGiven)

    @Test
    fun theUsersConsentReachesTheAudioSourcesAtTheStartAndWhenItChanges() {
        harness = SdkHarness(settings = object : TestSettings() {
            override fun featureAudioAdsEnabled() = true
        })
        // Audio ads through the audio caching (Evtavio and Odeeo), from puzzle 1 with no caps.
        harness.settings.experiments["admon_audio_ads"] = 1
        harness.settings.experiments["admon_audio_caching"] = 1
        harness.settings.runtimes["admon_audio_ads_var1"] = "1:-1:-1:-1:-1"
        harness.start()
        harness.await("Odeeo's start") { MediationSource2Adapter.sdkInitialized }
        assertEquals(Pair(true, true), audioSources())

        harness.sdk.mediation.revokeConsent()
        assertEquals(Pair(false, false), audioSources())
    }
}
