package ads.interstitial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialConfigTest {

    @Test
    fun runtimeReadsFourFieldsAndPrintsThemBack() {
        val config = InterstitialConfig()

        assertTrue(config.loadRuntime("5:b1:3:60:extra"))
        assertEquals(5, config.interstitialStartPuzzle)
        assertEquals("b1", config.interstitialPuzzleBucket)
        assertEquals("3", config.interstitialFrequency)
        assertEquals("60", config.interstitialCooldown)
        assertEquals("5:b1:3:60", config.toString())
    }

    @Test
    fun shortOrNonNumericRuntimeKeepsThePreviousValues() {
        val config = InterstitialConfig()
        config.loadRuntime("5:b1:3:60")

        assertFalse(config.loadRuntime("6:b2:4"))
        assertFalse(config.loadRuntime("x:b2:4:90"))
        assertEquals("5:b1:3:60", config.toString())
    }
}
