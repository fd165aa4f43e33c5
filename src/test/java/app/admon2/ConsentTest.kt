package app.admon2

import com.applovin.sdk.AppLovinPrivacySettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    /** What the networks hold: (MAX user consent, MAX do-not-sell, the SDK's consent status). */
    private fun networks() = Triple(
        AppLovinPrivacySettings.hasUserConsent(), AppLovinPrivacySettings.isDoNotSell(),
        harness.sdk.mediation.getConsentStatus()
    )

    @Test
    fun consentGrantedAndRevokedReachesTheNetworks() {
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG))
        harness.settings.consent = false
        harness.startWithConfig()
        assertEquals(Triple(false, true, false), networks())

        harness.sdk.mediation.grantConsent()
        assertEquals(Triple(true, false, true), networks())

        harness.sdk.mediation.revokeConsent()
        assertEquals(Triple(false, true, false), networks())
    }
}
