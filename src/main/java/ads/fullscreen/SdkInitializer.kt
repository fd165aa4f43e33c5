/*
 * Initializes the ad SDK from a suspend call. SdkSetup fetches each piece of configuration in turn
 * into shared singletons (AdConfig, AdLoadCallbacks, AdEventTracker), BidProcessor handles the bid
 * response, and the campaign's ad units are pruned. Each registered SSP that passes the filters is
 * then initialized with its own parameter key. A null callback selects SSPs by the configured
 * sspNames; a non-null one selects them by overrides and exclusions, reports to that callback and
 * launches post-init events on the IO dispatcher. Any Throwable is caught and reported with up to
 * ten stack lines.
 */
package ads.fullscreen

import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.core.BidUtils
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.SdkSetup
import util.StackTraceHelper
import tech.jalvalor.core_sdk.ssp.name

object SdkInitializer {

    suspend fun start(appContext: Context, callback: Runnable?) {
        try {
            val setup = SdkSetup(appContext)
            AdConfig.appKey = setup.fetchAppKey(appContext)
            AdConfig.sdkConfig = setup.fetchSdkConfig()
            AdConfig.sspConfig = setup.fetchSspConfig()
            AdConfig.userData = setup.fetchUserData()
            val token = setup.fetchBidResponse()
            BidProcessor.process(token)
            AdLoadCallbacks.eventBatch = setup.fetchEventBatch()
            AdEventTracker.campaignConfig = setup.fetchCampaignConfig()
            AdEventTracker.eventConfig = setup.fetchEventConfig()

            val campaign = AdEventTracker.campaignConfig
            // Keeps only the ad units whose type BidUtils.isAllowed accepts for 15, and the
            // filtered list replaces the campaign's units.
            val units = campaign.adUnits.filter { BidUtils.isAllowed(15, it.type) }.toMutableList()
            campaign.adUnits = units

            if (callback == null && AdConfig.sdkConfig.sspNames.isNotEmpty()) {
                // An empty sdkKey falls back to the crackle_key manifest meta-data, and to an
                // empty string if the package info or the key is absent.
                val key = AdConfig.sdkConfig.sdkKey.ifEmpty {
                    val ai = appContext.packageManager?.getApplicationInfo(
                        appContext.packageName,
                        PackageManager.GET_META_DATA
                    )
                    ai?.metaData?.getString("crackle_key") ?: ""
                }
                val initializers = AdRegistry.sspMap
                val filtered = initializers.filterValues { it.name in AdConfig.sdkConfig.allowedSsps }
                // An SSP must appear in both allowedSsps and sspNames to be initialized.
                val targeted = filtered.filterValues { it.name in AdConfig.sdkConfig.sspNames }
                for (entry in targeted) {
                    // Registry keys "9" and "12" map to fixed prefixes; any other key k becomes
                    // "sk=", so "3" gives "s3=".
                    val paramKey = when (entry.key) {
                        "9" -> "s2="
                        "12" -> "s5="
                        else -> "s" + entry.key + "="
                    }
                    entry.value.init(appContext, AdConfig.buildParams(key, paramKey), SdkConfig(), { CrackleSdk.onSspInitialized(appContext, entry.value) })
                }
                // An expired sdkConfig or a campaign version other than "1.0.2" is logged with
                // code 1 through a DefaultInitCallback.
                if (AdConfig.sdkConfig.expiresAt < System.currentTimeMillis() || AdEventTracker.campaignConfig.version != "1.0.2") {
                    ErrorLogger.log(appContext, DefaultInitCallback(), 1)
                }
            }

            if (callback != null) {
                val key = AdConfig.sdkConfig.sdkKey.ifEmpty {
                    val ai = appContext.packageManager?.getApplicationInfo(
                        appContext.packageName,
                        PackageManager.GET_META_DATA
                    )
                    ai?.metaData?.getString("crackle_key") ?: ""
                }
                val initializers = AdRegistry.sspMap
                val filtered = initializers.filterValues { it.name in AdConfig.sdkConfig.allowedSsps }
                // SSPs with an override are skipped unless they are listed in exclusions
                val targeted = filtered.filterValues {
                    it.name in SspExclusions.exclusions || it.name !in AdConfig.sspOverrides.keys
                }
                for (entry in targeted) {
                    val paramKey = when (entry.key) {
                        "9" -> "s2="
                        "12" -> "s5="
                        else -> "s" + entry.key + "="
                    }
                    entry.value.init(appContext, AdConfig.buildParams(key, paramKey), SdkConfig(), { CrackleSdk.onSspInitialized(appContext, entry.value) })
                }
                if (AdConfig.sdkConfig.expiresAt < System.currentTimeMillis() || AdEventTracker.campaignConfig.version != "1.0.2") {
                    ErrorLogger.log(appContext, callback, 1)
                }
                // Post-init events run in a separate coroutine, so start returns without waiting
                // for them.
                ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                    postInitEvents(appContext, setup)
                }
            }
        } catch (e: Throwable) {
            // An exception in any step, including an SSP init, ends start early and skips the
            // remaining steps.
            ErrorLogger.reportError(
                StackTraceHelper.stackTraceLines(e, 10).joinToString("\n"),
                "INIT_CRACKLE_SDK_EXCEPTION"
            )
        }
    }
}
