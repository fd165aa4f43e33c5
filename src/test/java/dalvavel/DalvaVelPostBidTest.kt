package dalvavel

import ad.util.FileManager
import android.os.Looper
import app.bidmachine.AdMobInstance
import ads.network.NetworkAdListener
import com.inmobi.sdk.InMobiSdk
import io.bidmachine.BidMachine
import io.bidmachine.AdRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.SdkHarness
import testing.TestSettings
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DalvaVelPostBidTest {

    private val adUnits = """{"interstitial": {"adUnits": [{"name": "MX_IT_1", "adUnitId": "max-it-1", "floors": ["1.0"]}]}}"""

    private lateinit var harness: SdkHarness

    @After
    fun tearDown() = harness.stop()

    @Test
    fun postBidLoadsAtTheFloorShowsTheBestNetworkAndNotifiesWinAndLoss() {
        val tracked = CopyOnWriteArrayList<List<String>>()
        val settings = object : TestSettings() {
            override fun featureBelvaVoEnabled() = true
            override fun featureDalvaVelEnabled() = true
            override fun trackCounter(k: String, p: String, c: String, o: String, f: String, g: String, s: String, l7: String, l8: String) {
                tracked += listOf(k, p, c, o, f, g, s)
            }
        }
        settings.experiments["admon_belvavo"] = 1
        harness = SdkHarness(mapOf("/ad_units.json" to adUnits), settings)
        harness.start {
            FileManager.writeFile("52-staging-ad_units.json", adUnits)
            // The user's interstitial history (CPM, time): one impression pays 0.003 on average.
            FileManager.writeFile("52-interstitialCPMs", "[[2.0, 1700000000], [4.0, 1700000100]]")
            // The three networks' SDKs are up before post-bid starts, so its first round asks all
            // three, whenever MAX's ad comes (a network that comes up during a round waits for the next).
            AdMobInstance().initialize(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(NetworkAdListener::class.java)) { _, _, _ -> null } as NetworkAdListener)
            BidMachine.initialize(harness.activity, "", null)
            InMobiSdk.init(harness.activity, "", null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun pb(c: String) = tracked.filter { it[0] == "ad_tracking_pb" && it[2] == c }

        // Once MAX has an interstitial, post-bid asks its three networks at the history's floor.
        harness.await("post-bid's loads") { pb("loaded").size == 3 }
        assertEquals(3, pb("request").count { it[6].contains("\"floor\":\"3.0\"") })
        // Each network filled at the CPM floor it was given (BidMachine's sits 0.01 above it).
        assertEquals(mapOf("am" to "3.0", "bd" to "3.01", "im" to "3.0"), pb("loaded").associate { it[3] to it[4] })

        // Post-bid's best (BidMachine, a little above the floor) beats MAX's 0.001 and shows.
        assertTrue(harness.sdk.mediation.showInterstitial())
        harness.await("the ad's close") { harness.eventNames().contains("onInterstitialAdHidden") }
        val shown = harness.events.filter { it.startsWith("onAdRevenuePaid(") || it.startsWith("onInterstitialAd") }
        assertEquals(listOf("onInterstitialAdDisplayed", "onAdRevenuePaid", "onInterstitialAdHidden"), shown.map { it.substringBefore('(') })
        assertTrue(shown[1], shown[1].startsWith("onAdRevenuePaid(PB_IT, pb_it_adUnit, bidmachine"))
        // BidMachine hears of its win; the losers hear of their loss and drop their ads.
        assertEquals(listOf("win"), AdRequest.SENT_NOTICES)
        assertEquals(setOf("am", "im"), pb("destroy").map { it[3] }.toSet())
        assertTrue(pb("destroy").all { it[6].contains("lost_to_bd") })
    }
}
