package testing

import android.app.Activity
import android.os.Looper
import fi.iki.elonen.NanoHTTPD
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Plays the Crackle SDK's user: serves the SDK's config (and the RTB bid server) on this machine,
 * starts the SDK from an activity and records what its listeners hear, as "name(arg)".
 */
class CrackleHarness(private val config: String, private val bid: String? = null) {
    val events: MutableList<String> = CopyOnWriteArrayList()
    /** The bid requests the RTB bid server was asked. */
    val bidRequests = AtomicInteger()

    val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(session: IHTTPSession): Response = when (session.uri) {
            "/v1/config" -> newFixedLengthResponse(Response.Status.OK, "application/json", config)
            "/openrtb2/bid" -> {
                session.parseBody(HashMap())
                bidRequests.incrementAndGet()
                if (bid == null) newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "")
                else newFixedLengthResponse(Response.Status.OK, "application/json", bid)
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
        }
    }

    lateinit var activity: Activity

    /** Starts the SDK and waits until its first SSP is up. */
    fun start(beforeInit: () -> Unit = {}): CrackleHarness {
        server.start()
        val host = "http://127.0.0.1:${server.listeningPort}"
        System.setProperty("crackle.config.url", host)
        System.setProperty("crackle.rtb.url", host)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        beforeInit()
        var ready = false
        CrackleSdk.initialize(activity) { ready = true }
        await("the SDK") { ready }
        return this
    }

    fun stop() = server.stop()

    fun await(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; events: $events")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Lets millis of the main looper's time pass. */
    fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun awaitEvent(name: String) = await(name) { events.any { it.startsWith("$name(") } }

    val adListener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) { events += "onAdLoaded($price)" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "onAdFailedToLoad(${adsError.code})" }
        override fun onAdDisplayed() { events += "onAdDisplayed()" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "onAdFailedToShow(${adsError.code})" }
        override fun onAdClicked() { events += "onAdClicked()" }
        override fun onAdDismissed() { events += "onAdDismissed()" }
    }

    val viewListener = object : CrackleAdViewAdListener {
        override fun onAdLoaded(price: Double) { events += "onAdLoaded($price)" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "onAdFailedToLoad(${adsError.code})" }
        override fun onAdClicked() { events += "onAdClicked()" }
    }

    val rewardListener = object : CrackleUserRewardListener {
        override fun onUserRewarded(crackleReward: CrackleReward) { events += "onUserRewarded(${crackleReward.amount})" }
    }
}
