package tech.jalvalor.core_sdk.core

import android.content.Context
import android.util.Log
import ads.fullscreen.AdConfig
import ads.fullscreen.CachedAd
import java.util.Collections
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * The SSPs the SDK knows (registered at initialize, before any of them is started) and the entry
 * point through which an SSP puts a loaded ad into the shared cache.
 */
object AdRegistry {

    /** Every known SSP by id; CrackleSdk.initialize replaces the map as a whole. */
    @Volatile
    var sspMapDirect: MutableMap<String, SSP> = Collections.synchronizedMap(LinkedHashMap())

    val sspMap: MutableMap<String, SSP> get() = sspMapDirect

    fun registerSspDirect(ssp: SSP) {
        sspMapDirect[ssp.getName()] = ssp
    }

    /** The Crackle key of the running config; empty until the server's config is in. */
    val key: String get() = AdConfig.sdkConfig.sdkKey
    val sdkKey: String get() = key
    val registrationId: String get() = key
    val lastConfigKey: String get() = key

    /** Logs the response info of a network's answer. */
    fun loadConfig(context: Context, responseInfo: String) {
        Log.d("CrackleSdk", "network response: $responseInfo")
    }

    /**
     * Puts an ad an SSP has loaded into the shared cache: key is the SSP id, adUnit the format it
     * was loaded in, data the SSP's own ad object (a list holding the view for banners),
     * placementName the Crackle ad unit id it was loaded for. It leaves the cache after
     * timeOutSeconds.
     */
    fun cacheAd(
        context: Context,
        key: String,
        adUnit: AdFormat,
        data: Any,
        timeOutSeconds: Int,
        placementName: String,
        crackleAd: CrackleAd,
    ) {
        val ttlMillis = timeOutSeconds * 1000L
        val cached = CachedAd(
            sspName = key,
            adUnitInfo = AdConfig.getAdUnitInfo(adUnit, placementName),
            content = data,
            priceInfo = crackleAd,
            format = adUnit,
            expiresAt = System.currentTimeMillis() + ttlMillis,
        )
        synchronized(AdConfig.cacheAd) {
            AdConfig.cacheAd.add(cached)
        }
        AdConfig.handler.postDelayed({ AdConfig.expire(cached) }, ttlMillis)
    }

    /** cacheAd under its short name. */
    fun a(
        context: Context, key: String, adUnit: AdFormat, data: Any, timeOutSeconds: Int,
        placementName: String, crackleAd: CrackleAd,
    ) = cacheAd(context, key, adUnit, data, timeOutSeconds, placementName, crackleAd)
}
