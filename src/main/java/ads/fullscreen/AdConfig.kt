package ads.fullscreen

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.SspConfig
import tech.jalvalor.core_sdk.core.UserData
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The Crackle SDK's shared state: the config from the server, the SSPs that are up, the shared
 * cache of loaded ads, the per-unit stats, and the main-thread handlers the loaders post to.
 * The map and the cache are locked on themselves by their users.
 */
object AdConfig {

    val AppPackageName = AtomicReference("")
    val startTime = AtomicLong(0L)

    /** The manifest's Crackle key, read at start. */
    @Volatile
    var appKey: String = ""

    @Volatile
    var sdkConfig: SdkConfig = SdkConfig()

    @Volatile
    var sspConfig: SspConfig = SspConfig()

    val sspOverrides: Map<String, String> get() = sspConfig.overrides

    /** Per-unit stats, kept across sessions. */
    @Volatile
    var userData: UserData = UserData()

    val userAdUnitStore: UserData get() = userData
    val firebaseConfigData: UserData get() = userData
    val adUnitData: UserData get() = userData

    /** The SSPs that are up, by id; only these serve loads. */
    val sspMap: MutableMap<String, SSP> = LinkedHashMap()

    /** Loaded ads waiting to be shown, shared by every ad object. */
    val cacheAd: MutableList<CachedAd> = ArrayList()

    val handler = Handler(Looper.getMainLooper())
    val refreshHandler = Handler(Looper.getMainLooper())

    /** The last page the app reloaded to (CrackleInterstitialAd.onUrlReloaded); sent to SSPs. */
    @Volatile
    var url: String = ""

    val features: Features get() = Features(sdkConfig.overlay)

    class Features(val enabled: Boolean)

    /**
     * The ad unit with this id, or the config's first unit of the format when the id is null or
     * empty; a unit the config does not know yet is served by no SSP.
     */
    fun createAdUnit(adFormat: AdFormat, adUnitId: String?): AdUnitInfo {
        val units = sdkConfig.units
        return if (adUnitId.isNullOrEmpty()) {
            units.firstOrNull { it.format == adFormat.formatName } ?: AdUnitInfo(format = adFormat.formatName)
        } else {
            units.firstOrNull { it.adUnitId == adUnitId } ?: AdUnitInfo(adUnitId = adUnitId, format = adFormat.formatName)
        }
    }

    fun createAdUnitInfo(adFormat: AdFormat, adUnitId: String?): AdUnitInfo = createAdUnit(adFormat, adUnitId)

    fun getAdUnitInfo(adFormat: AdFormat, adUnitId: String?): AdUnitInfo = createAdUnit(adFormat, adUnitId)

    fun shouldRetry(adUnitInfo: AdUnitInfo): Boolean = adUnitInfo.retry
    fun isRetryEnabled(adUnitInfo: AdUnitInfo): Boolean = shouldRetry(adUnitInfo)
    fun isAutoRetryEnabled(adUnitInfo: AdUnitInfo): Boolean = shouldRetry(adUnitInfo)

    fun shouldReload(adUnitInfo: AdUnitInfo): Boolean = adUnitInfo.reload
    fun isEnabled(adUnitInfo: AdUnitInfo): Boolean = shouldReload(adUnitInfo)

    fun shouldPreload(adUnitInfo: AdUnitInfo): Boolean = adUnitInfo.preload

    /** The wait before try number nextAttempt of a failed load: 1 waits one base delay, 2 two. */
    fun retryDelay(nextAttempt: Int): Long = sdkConfig.retryDelayMillis * nextAttempt

    /** The page the app is on, as the SSPs get it with every request. */
    fun lastRequest(): String = url
    fun requestMetadata(): String = lastRequest()
    fun timeoutSettings(): String = lastRequest()
    fun sessionData(): String = lastRequest()
    fun commonParams(): String = lastRequest()
    fun baseUrl(): String = lastRequest()

    /** The request details an SSP gets with a load. */
    fun loadParams(context: Context, sspName: String, sspUnitId: String, price: Double, sspNames: String): Bundle =
        Bundle().apply {
            putString("package", context.packageName)
            putString("ssp", sspName)
            putString("placement", sspUnitId)
            putDouble("price", price)
            putString("ssps", sspNames)
        }

    fun bundleFor(context: Context, sspName: String, sspUnitId: String, price: Double, sspNames: String) =
        loadParams(context, sspName, sspUnitId, price, sspNames)
    fun sspParameters(context: Context, sspName: String, sspUnitId: String, price: Double, sspNames: String) =
        loadParams(context, sspName, sspUnitId, price, sspNames)
    fun requestData(context: Context, sspName: String, sspUnitId: String, price: Double, sspNames: String) =
        loadParams(context, sspName, sspUnitId, price, sspNames)
    fun requestTimeout(context: Context, sspName: String, sspUnitId: String, price: Double, sspNames: String) =
        loadParams(context, sspName, sspUnitId, price, sspNames)
    fun buildTrackingInfo(context: Context, sspName: String, sspUnitId: String, price: Double, sspNames: String) =
        loadParams(context, sspName, sspUnitId, price, sspNames)

    /**
     * An SSP's own key out of the Crackle key: the key holds "~~~"-separated entries, and the
     * SSP's is the text after paramKey ("s6=" for SSP 6) in the first entry holding it.
     */
    fun buildParams(key: String, paramKey: String): String =
        key.split("~~~").firstOrNull { it.contains(paramKey) }?.substringAfter(paramKey) ?: ""

    /** Takes a cached ad out once its time is up. */
    internal fun expire(cachedAd: CachedAd) {
        synchronized(cacheAd) {
            cacheAd.remove(cachedAd)
        }
    }
}
