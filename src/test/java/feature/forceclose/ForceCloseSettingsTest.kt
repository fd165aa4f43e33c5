package feature.forceclose

import ad.util.FileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness

@RunWith(RobolectricTestRunner::class)
class ForceCloseSettingsTest {

    @Test
    fun interstitialRuntimeFillsEveryField() {
        val settings = ForceCloseSettings()

        assertTrue(settings.loadItRuntime("1:0_1:3_4:5_10:NetA:0:15"))
        assertTrue(settings.itSwitch)
        assertEquals(listOf(0, 1), settings.itPayerFlag)
        assertEquals(listOf(3, 4), settings.itCohortBucket)
        assertEquals(listOf(5, 10), settings.itForceCloseTime)
        assertEquals("neta", settings.itEnabledNetworks)
        assertFalse(settings.forceCloseRvInIt)
        assertEquals(listOf(15), settings.forceCloseRvInItTime)
    }

    @Test
    fun tooFewFieldsChangeNothing() {
        val settings = ForceCloseSettings()

        assertFalse(settings.loadItRuntime("1:0:3:5:neta:1"))
        assertFalse(settings.loadRvRuntime("1:0:3:5"))
        assertFalse(settings.itSwitch)
        assertFalse(settings.rvSwitch)
        assertEquals(listOf(0, 1), settings.rvPayerFlag)
    }

    @Test
    fun aBadNumberStopsPartwayAndKeepsTheFieldsBeforeIt() {
        val settings = ForceCloseSettings()

        assertFalse(settings.loadMidItRuntime("1:1:2:x:neta:1:9"))
        assertTrue(settings.midItSwitch)
        assertEquals(listOf(1), settings.midItPayerFlag)
        assertEquals(listOf(2), settings.midItCohortBucket)
        assertEquals(emptyList<Int>(), settings.midItForceCloseTime)
        assertEquals("", settings.midItEnabledNetworks)
    }

    @Test
    fun rewardedAndMidPuzzleRuntimesReadTheirOwnLayouts() {
        val settings = ForceCloseSettings()

        assertTrue(settings.loadRvRuntime("1:1:0_2:30:AppLovin_Fyber"))
        assertEquals(listOf(30), settings.rvForceCloseTime)
        assertEquals("applovin_fyber", settings.rvEnabledNetworks)
        assertTrue(settings.loadMidItRuntime("true:0:1:8:neta:1:4_6"))
        assertFalse(settings.midItSwitch)
        assertTrue(settings.showRvAsMidPuzzleAd)
        assertEquals(listOf(4, 6), settings.forceCloseRvInMidItTime)
    }

    @Test
    fun aDownloadedConfigReplacesTheCachedListsInsteadOfAddingToThem() {
        val networks = """{"interstitials": {"set_1": {"neta": 1, "netb": 1}}}"""
        val harness = SdkHarness(mapOf("/force_close_network_names.json" to networks))
        harness.settings.experiments["admon_inter_force_close"] = 1
        try {
            harness.start()
            val config = ForceCloseConfig()
            FileManager.writeFile(config.getRuntimeFileName(), """{"interstitials": {"set_1": {"neta": 1}}}""")
            // The cached config is parsed first, then the download's.
            config.initialize()
            harness.await("the downloaded lists") { "netb" in config.getItEnabledNetworkFromJson() }
            assertEquals(listOf("neta", "netb"), config.getItEnabledNetworkFromJson())
        } finally {
            harness.stop()
        }
    }
}
