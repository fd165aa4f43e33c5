/*
 * Sets up an ad SDK. initialize registers SSP adapters by id and either runs the caller's callback
 * or queues it. On the first call only, it also installs a crash logger, records the package name
 * and start time, and starts background setup on the IO dispatcher. Each SSP that finishes reports
 * through onSspInitialized, which records it in sspMap, prunes ids missing from
 * sdkConfig.initializedSsps, drains queued callbacks once the map is non-empty, and may start
 * caching. sspMap and pendingInitCallbacks are shared across threads, and wherever both are
 * locked, sspMap is taken first.
 */
package tech.jalvalor.core_sdk

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import adapters.AdManagerSsp
import ad.adapter.FyberSspAdapter
import ad.adapter.MBridgeSsp
import ad.adapter.SspAdapter
import ads.fullscreen.AdConfig.AppPackageName
import ads.fullscreen.BannerFilter
import ads.fullscreen.ErrorLogger
import ads.fullscreen.SdkInitializer
import ads.fullscreen.AdConfig.buildParams as buildSspUrl
import ads.fullscreen.AdConfig.handler
import ads.fullscreen.AdConfig.sdkConfig
import ads.fullscreen.AdConfig.sspMap
import ads.fullscreen.AdConfig.startTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.ActivityLifecycleTracker
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.ssp.isCachingSupported
import tech.jalvalor.core_sdk.ssp.isDefaultAdUnitExists
import tech.jalvalor.core_sdk.ssp.name
import util.newSynchronizedList
import util.stackTraceLines

object CrackleSdk {

    /**
     * Each flag makes a step one-shot, because getAndSet(true) returns false only for the first
     * caller.
     */
    private val lifecycleRegistered       = AtomicBoolean(false)
    private val exceptionHandlerSet       = AtomicBoolean(false)
    private val cachingStarted            = AtomicBoolean(false)
    /**
     * Holds callbacks waiting for the first recorded SSP; onSspInitialized runs and empties it.
     */
    private val pendingInitCallbacks: MutableList<Runnable> = newSynchronizedList()

    @Keep
    fun initialize(context: Context, function: Runnable) {
        var callback = function
        try {
            // Builds a copy with ids "3", "5", "6" and "10" overriding any existing entries, then
            // swaps the reference instead of mutating the shared map.
            AdRegistry.sspMapDirect = AdRegistry.sspMapDirect.toMutableMap().apply {
                put("3", AdManagerSsp)
                put("5", MBridgeSsp)
                put("6", FyberSspAdapter)
                put("10", SspAdapter)
            }
            AdRegistry.registerSspDirect(AdManagerSsp)

            // Either the callback runs now because an SSP is already recorded, or it is queued
            // until one is.
            synchronized(sspMap) {
                if (sspMap.isNotEmpty()) {
                    // Already delivered here, so the background setup gets a no-op instead
                    callback = Runnable { }
                    // Runs on the caller's thread while the sspMap lock is still held.
                    function.run()
                } else {
                    synchronized(pendingInitCallbacks) {
                        pendingInitCallbacks.add(function)
                    }
                }
            }

            // On any later call this returns here, so lifecycle registration and
            // SdkInitializer.start happen only for the first call; that call's callback has still
            // been run or queued above.
            if (exceptionHandlerSet.getAndSet(true)) return

            runCatching {
                val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
                // The previous handler is captured so it still runs after the SDK's own logging.
                Thread.setDefaultUncaughtExceptionHandler { t, throwable ->
                    handleUncaughtException(oldHandler, t, throwable)
                }
            }.onFailure {
                ErrorLogger.log(
                    it.stackTraceToString().lineSequence().take(10).joinToString("\n"),
                    "UncaughtExceptionHandler_SETUP_EXCEPTION"
                )
            }

            if (!lifecycleRegistered.getAndSet(true)) {
                AppPackageName.set(context.packageName)
                startTime.set(System.currentTimeMillis())

                // If applicationContext is not an Application, the cast gives null and no tracker
                // is registered.
                val app = context.applicationContext as? Application
                app?.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
            }

            // The job uses the process lifecycle scope and receives either the real callback or
            // the no-op.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                SdkInitializer.start(context, callback)
            }

        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceLines(10).joinToString("\n"), "INIT_EXCEPTION")
        }
    }

    private fun handleUncaughtException(
        original: Thread.UncaughtExceptionHandler?,
        thread:   Thread,
        throwable: Throwable
    ) {
        // Only crashes with a stack frame whose class name contains "tech.jalvalor" are logged.
        val isAdRelated = throwable.stackTrace.any {
            it.className.contains("tech.jalvalor")
        }
        if (isAdRelated) {
            ErrorLogger.log(
                "thread=$thread&throwable=${throwable.stackTraceLines(10).joinToString("\n")}",
                "UncaughtExceptionHandler_EXCEPTION"
            )
            // Blocks the crashing thread for one second before the original handler runs.
            Thread.sleep(1_000)
        }
        // With no previous handler, nothing further is called.
        original?.uncaughtException(thread, throwable)
    }

    fun onSspInitialized(context: Context, ssp: SSP) {
        try {
            synchronized(sspMap) {
                sspMap[ssp.name] = ssp
            }
            // Pruning can empty the map again, for example when ssp.name is not in
            // initializedSsps, and then the queued callbacks stay queued.
            removeUninitializedSsps()

            synchronized(sspMap) {
                if (sspMap.isNotEmpty()) {
                    synchronized(pendingInitCallbacks) {
                        // Each callback runs and is then removed through the iterator while the
                        // list lock is held.
                        val iterator = pendingInitCallbacks.iterator()
                        while (iterator.hasNext()) {
                            iterator.next().run()
                            iterator.remove()
                        }
                    }
                }
            }

            // With cachingDelay 0, only an SSP that has a default ad unit starts caching. With a
            // non-zero delay, any SSP that supports caching does.
            if (
                !cachingStarted.get() &&
                ssp.isCachingSupported &&
                ((sdkConfig.cachingDelay == 0L && ssp.isDefaultAdUnitExists) || sdkConfig.cachingDelay != 0L)
            ) {
                cachingStarted.set(true)
                cacheAds(context)
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceLines(10).joinToString("\n"), "onSspInitialized_EXCEPTION")
        }
    }

    fun cacheAds(context: Context) {
        try {
            sdkConfig.adUnits.forEach { adUnit ->
                if (adUnit.count <= 0) return@forEach
                // For example, count 3 with delayMillis 500 posts three cacheAdUnit calls, all due
                // about 500 ms later.
                repeat(adUnit.count) {
                    handler.postDelayed(
                        { BannerFilter.cacheAdUnit(adUnit, context) },
                        adUnit.delayMillis
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceLines(10).joinToString("\n"), "CACHE_ADS_EXCEPTION")
        }
    }

    fun addSspsAfterApiCall(context: Context, sspList: ArrayList<String>) {
        try {
            sspList.forEach { sspId ->
                val apiKey = sdkConfig.key.ifEmpty {
                    context.packageManager
                        ?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                        ?.metaData
                        ?.getString("crackle_key")
                        .orEmpty()
                }

                // Ids with no registered adapter are skipped.
                AdRegistry.sspMapDirect[sspId]?.let { ssp ->
                    val urlParam = when (ssp.name) {
                        "9"  -> "s2="
                        "12" -> "s5="
                        else -> "s${ssp.name}="
                    }
                    // Each adapter gets a new SdkConfig, and its completion callback feeds the
                    // shared onSspInitialized path.
                    ssp.init(context, buildSspUrl(apiKey, urlParam), SdkConfig()) {
                        onSspInitialized(context, ssp)
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceLines(10).joinToString("\n"), "addSSPAfterAPICall_EXCEPTION")
        }
    }

    fun removeUninitializedSsps() {
        try {
            synchronized(sspMap) {
                // Keeps only keys listed in sdkConfig.initializedSsps and removes the rest in
                // place through the iterator.
                val iterator = sspMap.keys.iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    if (!sdkConfig.initializedSsps.contains(key)) {
                        iterator.remove()
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceLines(10).joinToString("\n"), "removeSSPIfInitialized_EXCEPTION")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Keep
    fun initWebViewForAds(view: WebView) {
        // Enables third-party cookies for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        with(view.settings) {
            javaScriptEnabled               = true
            domStorageEnabled               = true
            mediaPlaybackRequiresUserGesture = false
        }
        // Only adapters "3" and "14" receive the WebView, and a missing id is skipped.
        AdRegistry.sspMapDirect["3"]?.registerWebView(view)
        AdRegistry.sspMapDirect["14"]?.registerWebView(view)
    }
}
