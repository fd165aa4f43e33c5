package testing

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import app.adcallbacks.AdEventListener
import app.adcallbacks.AdSessionListener
import app.adcallbacks.AdUiListener
import app.admon2.ActivityHolder
import app.admon2.AdSettings
import app.admon2.AdmonSdk
import servers.LocalServers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the ad SDK as the host does (AdmonBridge.init): an activity, listeners, settings
 * (TestSettings) and initialize, with the SDK's servers served on this machine. The activities the
 * app starts over that one come and go as the system has them (ActivityStack).
 */
class SdkHarness(
    private val routes: Map<String, String> = emptyMap(),
    val settings: TestSettings = TestSettings()
) {
    /** Every listener call the SDK made, as "name(arg, ...)", in order. */
    val events: MutableList<String> = CopyOnWriteArrayList()

    val servers = LocalServers().apply { routes.forEach { (path, body) -> answer(path, body) } }

    /** Every request the servers got, as "METHOD uri body". */
    val requests: List<String> get() = servers.requests

    lateinit var activity: Activity

    /** The system's part for the activities the app starts over [activity]. */
    lateinit var screens: ActivityStack
    val sdk: AdmonSdk get() = AdmonSdk.instance

    /** [beforeInit] runs once the activity is there, before initialize (e.g. to seed saved files). */
    fun start(beforeInit: () -> Unit = {}): SdkHarness {
        if (System.getProperty("harness.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        servers.startServing()
        startContentProviders()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        screens = ActivityStack(controller)
        ActivityHolder.setActivity(activity)
        ActivityHolder.setFlutterActivity(activity)
        ActivityHolder.setActivityClass(activity.javaClass)
        val recorder = Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(AdEventListener::class.java, AdSessionListener::class.java, AdUiListener::class.java)
        ) { _, method, args ->
            events += "${method.name}(${args?.joinToString(", ") ?: ""})"
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        }
        sdk.setCallbacks(recorder as AdEventListener, recorder as AdSessionListener, recorder as AdUiListener)
        beforeInit()
        sdk.initialize(settings)
        await("onInitialized") { events.any { it.startsWith("onInitialized(") } }
        return this
    }

    /** Starts with [config] as the runtime config an earlier session downloaded. */
    fun startWithConfig(config: String = CONFIG): SdkHarness =
        start { ad.util.FileManager.writeFile("52-staging-config.json", config) }

    fun stop() {
        servers.stop()
    }

    /** Lets the main looper and the SDK's coroutines run until [done], or fails after [seconds]. */
    fun await(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; events: $events")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            screens.settle()
            Thread.sleep(20)
        }
    }

    /** Lets [millis] of the main looper's time pass (the stand-ins' ads close after some seconds). */
    fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        screens.settle()
    }

    fun eventNames(): List<String> = events.map { it.substringBefore('(') }

    companion object {
        /** One MAX ad unit per format, variant 0. */
        const val CONFIG = """{"version": 3, "publicationDate": "2026-12-01", "maxAds": [{
            "banners": [{"variant": 0, "d": ["banner-v0"]}],
            "interstitials": [{"variant": 0, "d": ["it-v0"]}],
            "videos": [{"variant": 0, "d": ["rv-v0"]}], "appOpen": []}]}"""
    }
}

/**
 * Settings for tests of the SDK's jobs and of the features AdmonBridge's settings leave off (a job
 * that starts at the app goes through HostHarness and AdmonBridge's own settings). Runtimes and
 * experiments come from maps a test fills and read as AdmonBridge's do: an absent runtime is null,
 * an absent experiment is variant 0.
 */
open class TestSettings : AdSettings() {
    val runtimes = mutableMapOf<String, String>()
    val experiments = mutableMapOf<String, Int>()
    var consent = true
    var test = true
    val counters: MutableList<String> = CopyOnWriteArrayList()

    /** Null for a key the test didn't set, as the app's settings (AdmonBridge) answer. */
    override fun getRuntime(key: String): String? = runtimes[key]
    override fun getExperimentVariant(key: String): Int = experiments[key] ?: 0
    override fun syncId(): String = "sync-1"
    override fun userEmail(): String = ""
    override fun trackingId(): String = "tracking-1"
    override fun gameId(): Int = 52
    override fun testMode(): Boolean = test
    override fun purchaseTimestamp(): Long = 0
    override fun installTimestamp(): Long = 1_700_000_000
    override fun hasConsent(): Boolean = consent
    override fun walletBalance(): Int = 0
    override fun countryCode(): String = "US"
    override fun userHashParams(): String = ""
    override fun totalIAPAmount(): Double = 0.0
    override fun isSubscriber(): Boolean = false
    override fun dtBuild(): Boolean = false
    override fun dtBuildNumber(): Int = 0
    override fun trackCounter(
        counter: String, level1: String, level2: String, level3: String, level4: String,
        level5: String, level6: String, level7: String, level8: String
    ) {
        counters += listOf(counter, level1, level2, level3).joinToString(":")
    }
    override fun logException(exception: Exception) {}
    override fun mediationBannerPlacementAtTop(): Boolean = false
    override fun featureRVCachingEnabled(): Boolean = false
    override fun featureMultipleBannerCachingEnabled(): Boolean = false
    override fun featureITCachingV3Enabled(): Boolean = false
    override fun featurePriceCeilingBannerEnabled(): Boolean = false
    override fun featureDTBuildEnabled(): Boolean = false
    override fun featureEarlyCohortEnabled(): Boolean = false
    override fun featureSelectiveInitEnabled(): Boolean = false
    override fun featureUIDIntegration(): Boolean = false
    override fun featureForceClose(): Boolean = false
    override fun featureSoundTracking(): Boolean = false
}

/**
 * As the system does when the process starts, the manifest's content providers are made
 * (Robolectric makes them only when first asked for).
 */
fun startContentProviders() {
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
    }
}
