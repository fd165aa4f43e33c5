import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRelativeAdView
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleGamNativeAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * A host app of the Crackle SDK, in short: it serves the SDK's config (config.json) and the RTB
 * bid server's answers (rtb.json, one per RTB placement) on this machine, starts the SDK, then
 * loads and shows an interstitial, a rewarded ad, an RTB banner, a banner view and a native ad,
 * printing each listener call. Run under Robolectric: mvn -B -q -Pcrackle-example test
 */
@RunWith(RobolectricTestRunner::class)
class CrackleExample {
    private val dir = File("examples/crackle")
    private val bidRequests = AtomicInteger()
    private val heard = CopyOnWriteArrayList<String>()

    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response = when (session.uri) {
            "/v1/config" -> newFixedLengthResponse(Response.Status.OK, "application/json", File(dir, "config.json").readText())
            "/openrtb2/bid" -> {
                val body = HashMap<String, String>().also { session.parseBody(it) }["postData"]
                val tag = JSONObject(body).getJSONArray("imp").getJSONObject(0).getString("tagid")
                bidRequests.incrementAndGet()
                JSONObject(File(dir, "rtb.json").readText()).optJSONObject(tag)
                    ?.let { newFixedLengthResponse(Response.Status.OK, "application/json", it.toString()) }
                    ?: newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "")
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
        }
    }

    private fun say(line: String) = println(line).also { heard += line }

    /** Lets the app's main thread run until done() or 20 s. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun awaitHeard(line: String) = await { heard.any { it.startsWith(line) } }

    /** Shows a full-screen ad and lets its display time pass until it is dismissed. */
    private fun show(name: String, showAd: () -> Unit) {
        showAd()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        awaitHeard("$name: onAdDismissed")
    }

    private fun adListener(name: String) = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) = say("$name: onAdLoaded($price)")
        override fun onAdFailedToLoad(adsError: AdsError) = say("$name: onAdFailedToLoad(${adsError.code} ${adsError.message})")
        override fun onAdDisplayed() = say("$name: onAdDisplayed()")
        override fun onAdFailedToShow(adsError: AdsError) = say("$name: onAdFailedToShow(${adsError.code})")
        override fun onAdClicked() = say("$name: onAdClicked()")
        override fun onAdDismissed() = say("$name: onAdDismissed()")
    }

    private fun viewListener(name: String) = object : CrackleAdViewAdListener {
        override fun onAdLoaded(price: Double) = say("$name: onAdLoaded($price)")
        override fun onAdFailedToLoad(adsError: AdsError) = say("$name: onAdFailedToLoad(${adsError.code} ${adsError.message})")
        override fun onAdClicked() = say("$name: onAdClicked()")
    }

    @Test
    fun run() {
        server.start()
        System.setProperty("crackle.config.url", "http://127.0.0.1:${server.listeningPort}")
        System.setProperty("crackle.rtb.url", "http://127.0.0.1:${server.listeningPort}")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CrackleSdk.initialize(activity) { say("sdk: initialized") }
        awaitHeard("sdk:")

        val interstitial = CrackleInterstitialAd(activity, "interstitial")
        interstitial.setListener(adListener("interstitial"))
        interstitial.loadAd()
        awaitHeard("interstitial: onAdLoaded")
        show("interstitial") { interstitial.showAd(activity) }

        val rewarded = CrackleRewardedAd(activity, "rewarded")
        rewarded.setListener(adListener("rewarded"))
        rewarded.setRewardedListener(object : CrackleUserRewardListener {
            override fun onUserRewarded(crackleReward: CrackleReward) =
                say("rewarded: onUserRewarded(${crackleReward.amount})")
        })
        rewarded.loadAd()
        awaitHeard("rewarded: onAdLoaded")
        show("rewarded") { rewarded.showAd(activity) }

        val rtbBanner = CrackleRelativeAdView(activity)
        activity.setContentView(rtbBanner)
        rtbBanner.setAdSizes(AdSize.BANNER)
        rtbBanner.setAdUnit("banner-rtb")
        rtbBanner.setListener(viewListener("rtb banner"))
        rtbBanner.loadAd()
        awaitHeard("rtb banner:")
        await { rtbBanner.childCount > 0 }
        say("rtb banner: shows ${(rtbBanner.getChildAt(0) as? ViewGroup)?.javaClass?.simpleName}")

        val adView = CrackleAdView(activity)
        activity.setContentView(adView)
        adView.adListener = viewListener("ad view")
        adView.loadAd("banner")
        awaitHeard("ad view:")
        await { adView.childCount > 0 }
        say("ad view: shows ${adView.getChildAt(0)?.javaClass?.simpleName}")

        CrackleAdLoader.loadAd(activity, "native", viewListener("native"))
        awaitHeard("native:")
        val binder = CrackleNativeAdViewBinder(
            android.R.layout.simple_list_item_2, headlineTextViewId = android.R.id.text1, bodyTextViewId = android.R.id.text2
        )
        val native = CrackleGamNativeAdView.showNativeAd(activity, "response-1", binder)
        val text = { id: Int -> native.findViewById<TextView>(id)?.text }
        say("native: CrackleGamNativeAdView draws \"${text(android.R.id.text1)}\" / \"${text(android.R.id.text2)}\"")
        say("rtb server: ${bidRequests.get()} bid request(s)")
        server.stop()
    }
}
