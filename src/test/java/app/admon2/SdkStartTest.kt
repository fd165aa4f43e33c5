package app.admon2

import ad.util.FileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {

    private val config = """{"version": 3, "publicationDate": "2026-12-01", "maxAds": [{
        "banners": [{"variant": 0, "d": ["banner-v0"]}, {"variant": 1, "d": ["banner-v1"]}],
        "interstitials": [{"variant": 0, "d": ["it-v0"]}, {"variant": 1, "buildNum": 0, "d": ["it-v1a", "it-v1b"]}],
        "videos": [{"variant": 0, "d": ["rv-v0"]}, {"variant": 1, "buildNum": 0, "d": ["rv-v1"]}],
        "appOpen": [{"variant": 0, "d": ["ao-v0"]}]}]}"""

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun startReadsTheConfigAndChoosesTheUnitsOfTheUsersVariant() {
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG))
        harness.settings.experiments["admon_inter_max"] = 1
        harness.settings.experiments["admon_w2e_max"] = 1
        // The config an earlier session downloaded is what this session runs on.
        harness.start { FileManager.writeFile("52-staging-config.json", config) }

        val data = harness.sdk.mediation.mediationData
        assertEquals(listOf("it-v1a", "it-v1b"), data.interstitialAdUnit)
        assertTrue(harness.eventNames().contains("onInitialized"))
        assertEquals(listOf("rv-v1"), data.videoAdUnit)
        assertEquals(listOf("banner-v0"), data.bannerAdUnit)
        harness.await("the config download") { harness.requests.any { it.startsWith("GET /misc_web_server/configs/staging/admon/sas/config.json") } }
    }
}
