package app.admon2

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.SdkHarness
import testing.TestSettings

@RunWith(RobolectricTestRunner::class)
class BannerPositionTest {

    /** The position the game asked for, read back by the SDK as AdmonBridge's settings do. */
    private val settings = object : TestSettings() {
        var bannerOnTop = false
        override fun mediationBannerPlacementAtTop(): Boolean = bannerOnTop
    }

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    private fun banner(): MaxAdView {
        val content = harness.activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MaxAdView>().single()
    }

    private fun gravity() = (banner().layoutParams as FrameLayout.LayoutParams).gravity

    @Test
    fun aBannerShowsAtTheRequestedPositionAndHides() {
        harness = SdkHarness(mapOf("/config.json" to SdkHarness.CONFIG), settings)
        harness.startWithConfig()
        harness.await("the banner to load") { harness.eventNames().contains("onBannerAdLoaded") }
        val mediation = harness.sdk.mediation

        settings.bannerOnTop = true
        assertTrue(mediation.showBanner())
        harness.pass(100)
        assertEquals(View.VISIBLE, banner().visibility)
        assertEquals(Gravity.TOP, gravity())

        assertTrue(mediation.hideBanner())
        harness.pass(100)
        assertEquals(View.GONE, banner().visibility)

        settings.bannerOnTop = false
        assertTrue(mediation.showBanner())
        harness.pass(100)
        assertEquals(View.VISIBLE, banner().visibility)
        assertEquals(Gravity.BOTTOM, gravity())
    }
}
