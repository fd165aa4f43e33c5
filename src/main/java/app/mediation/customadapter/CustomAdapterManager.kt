/*
 * Keeps process-wide state for custom ad adapters: the consent flag, the gradual variants for
 * banner, interstitial and rewarded ads, per-ad-unit load counters and a parsed adapter config.
 * loadCustomAdapterData is the entry point. It stores consent and variants, feeds the flow-switch
 * runtime into customAdapterRuntimes and picks a flow string per ad type into
 * customAdapterUserData. It then reports eligibility and, when any flow is set, saves user data
 * and loads the config from file, starting the external waterfall if any ad type uses
 * external_flow. Tracking and the external-flow checks read the flow strings stored by that call.
 */
package app.mediation.customadapter

import adapter.bidmachine.ExternalFlowManager
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import ad.util.Utils as AdUtils
import ad.util.Logger2
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.JsonObject
import mediation.max.AdapterConfig
import mediation.max.AppIdConfig
import mediation.max.CustomAdapterConfig
import mediation.max.CustomAdapterConfigLoader
import mediation.max.CustomAdapterRuntimes
import mediation.max.UserDataStore

class CustomAdapterManager private constructor() {

    /**
     * Set only through updateConsentStatus; getDoNotSellStatus returns its negation, so the two
     * status getters always disagree.
     */
    var consentGranted = false
        private set
    /**
     * The three variants stay -1 until loadCustomAdapterData stores them; setCustomAdapterConfig
     * passes all three to CustomAdapterConfig.
     */
    var userBnVariant = -1
        private set
    var userItVariant = -1
        private set
    var userVideoVariant = -1
        private set
    /**
     * Per-ad-unit load counter; an absent key reads as 0, and a reset removes the key rather than
     * storing 0.
     */
    private val loadCountsByAdUnit: MutableMap<String, Int> = mutableMapOf()
    /**
     * Null until setCustomAdapterConfig runs; until then the config getters return null, and the
     * loaded check returns false.
     */
    private var customAdapterConfig: CustomAdapterConfig? = null
    val customAdapterRuntimes = CustomAdapterRuntimes()
    val customAdapterUserData = UserDataStore()

    companion object {
        @Volatile
        private var sharedInstance: CustomAdapterManager? = null

        // Creates the shared instance on the first call; later calls return that same object.
        fun getInstance(): CustomAdapterManager {
            if (sharedInstance == null) {
                sharedInstance = CustomAdapterManager()
            }
            return sharedInstance!!
        }

        // Also reached as CustomAdapterManager.instance
        val instance: CustomAdapterManager
            @JvmName("sharedInstanceValue") get() = getInstance()
    }

    // The property forms some callers read
    val customAdapterAppIdConfig: AppIdConfig?
        @JvmName("customAdapterAppIdConfigValue") get() = getCustomAdapterAppIdConfig()
    val customAdapterExternalFlowWCConfig: AdapterConfig?
        @JvmName("customAdapterExternalFlowWCConfigValue") get() = getCustomAdapterExternalFlowWCConfig()
    val userConsentStatus: Boolean
        @JvmName("userConsentStatusValue") get() = getUserConsentStatus()
    val doNotSellStatus: Boolean
        @JvmName("doNotSellStatusValue") get() = getDoNotSellStatus()

    /**
     * Reports whether an ad type got a flow. When the flow is empty it also passes the
     * runtime_variant@ marker and the variant followed by @, so variant 4 gives "4@"; otherwise
     * both strings are empty.
     */
    private fun checkAdapterEligibility(adType: Int, flow: String, variant: Int) {
        val placement = AdUtils.getIdentifierForAdType(adType)

        FeatureHealth.checkEligibility(
            "CustomAdapter_$placement",
            flow.isNotEmpty(),
            if (flow.isEmpty()) "runtime_variant@" else "",
            if (flow.isEmpty()) "$variant@" else "",
        )
    }

    fun getCustomAdapterAppIdConfig(): AppIdConfig? {
        return customAdapterConfig?.appIdConfig
    }

    fun getCustomAdapterExternalFlowWCConfig(): AdapterConfig? {
        return customAdapterConfig?.externalFlowWCConfig
    }

    fun getIsCustomAdapterConfigLoaded(): Boolean {
        // False both when no config has been set and when the config reports it is not loaded.
        return customAdapterConfig?.isCustomAdapterConfigLoaded ?: false
    }

    fun getDoNotSellStatus(): Boolean {
        return !consentGranted
    }

    fun getIsAgeRestrictedUserStatus(): Boolean {
        // Always false, whatever state this object holds.
        return false
    }

    fun getUserConsentStatus(): Boolean {
        return consentGranted
    }

    /**
     * Returns 0 for an unknown ad unit; if the lookup throws, the exception is logged through the
     * SDK config and 0 is returned.
     */
    fun getLoadCountForAdUnit(adUnitId: String): Int {
        var loadCount = 0

        try {
            loadCount = loadCountsByAdUnit[adUnitId] ?: 0

        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: getLoadCountForAdUnit: error: $e"
                )
            )
        }

        return loadCount
    }

    /**
     * Delegates to the user data store and does not touch the load counter kept in this class.
     */
    fun incRequestIdForAdUnit(maxAdUnitId: String) {
        customAdapterUserData.incrementRequestIdForAdUnit(maxAdUnitId)
    }

    /**
     * Starts from 0 when the unit is absent, so the first call stores 1 and a second call stores
     * 2.
     */
    fun incrementLoadCountForAdUnit(adUnitId: String) {
        try {
            var currentLoadCount = loadCountsByAdUnit[adUnitId] ?: 0
            currentLoadCount++
            loadCountsByAdUnit[adUnitId] = currentLoadCount

        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: incrementLoadCountForAdUnit: error: $e"
                )
            )
        }
    }

    /**
     * True if at least one ad type's stored flow equals external_flow.
     */
    fun isAnyExternalFlowLogicRunningForUser(): Boolean {
        val isRunningInternalFlowForBanners = isExternalFlowRunningForBanners()
        val isRunningInternalFlowForInterstitial = isExternalFlowRunningForInterstitial()
        val isRunningInternalFlowForVideo = isExternalFlowRunningForRewarded()
        return (isRunningInternalFlowForBanners || isRunningInternalFlowForInterstitial || isRunningInternalFlowForVideo)
    }

    /**
     * True if any ad type has a non-empty flow, external or not; this decides whether user data is
     * saved and the config file is loaded.
     */
    fun isAnyFlowLogicRunningForUser(): Boolean {

        val isRunningInternalFlowForBanners = customAdapterUserData.customAdapterFlowForBanners.isNotEmpty()
        val isRunningInternalFlowForInterstitial =
            customAdapterUserData.customAdapterFlowForInterstitial.isNotEmpty()
        val isRunningInternalFlowForVideo = customAdapterUserData.customAdapterFlowForRewarded.isNotEmpty()
        return (isRunningInternalFlowForBanners || isRunningInternalFlowForInterstitial || isRunningInternalFlowForVideo)
    }

    fun isExternalFlowRunningForBanners(): Boolean {
        return customAdapterUserData.customAdapterFlowForBanners == "external_flow"
    }

    fun isExternalFlowRunningForInterstitial(): Boolean {
        return customAdapterUserData.customAdapterFlowForInterstitial == "external_flow"
    }

    fun isExternalFlowRunningForRewarded(): Boolean {
        return customAdapterUserData.customAdapterFlowForRewarded == "external_flow"
    }

    /**
     * All steps run in one try block, so an exception at any step is logged and every later step,
     * such as saving user data or starting the waterfall, is skipped.
     */
    fun loadCustomAdapterData(
        siteId: Int,
        env: String,
        isBidMachineRaiseEnabled: Boolean,
        gradualVariantForBannerAds: Int,
        gradualVariantForInterstitialAds: Int,
        gradualVariantForRewardedAds: Int,
        isConsentStatus: Boolean
    ) {

        try {
            updateConsentStatus(isConsentStatus)
            userBnVariant = gradualVariantForBannerAds
            userItVariant = gradualVariantForInterstitialAds
            userVideoVariant = gradualVariantForRewardedAds
            // Runtime string stored under admon_custom_adapter_flow_switch.
            val runtime =
                AdmonSdk.getInstance().admonConfig.getRuntime("admon_custom_adapter_flow_switch")

            // Loaded before the flow lookups below, which query this same customAdapterRuntimes
            // object with the same variants.
            customAdapterRuntimes.loadCustomAdapterRuntimes(
                runtime,
                gradualVariantForBannerAds,
                gradualVariantForInterstitialAds,
                gradualVariantForRewardedAds
            )
            FeatureHealth.checkRuntime(
                "CustomAdapter",
                runtime.isNotEmpty(),
                runtime,
                customAdapterRuntimes.toString(),
            )
            // Runs before the three flow assignments, which then set each flow field from the
            // runtimes for the matching variant.
            customAdapterUserData.loadCustomAdapterUserData(isBidMachineRaiseEnabled)
            customAdapterUserData.customAdapterFlowForBanners =
                customAdapterRuntimes.getFlowToUseForBanners(gradualVariantForBannerAds)
            customAdapterUserData.customAdapterFlowForInterstitial =
                customAdapterRuntimes.getFlowToUseForInterstitials(
                    gradualVariantForInterstitialAds
                )
            customAdapterUserData.customAdapterFlowForRewarded =
                customAdapterRuntimes.getFlowToUseForRewarded(gradualVariantForRewardedAds)

            // Ad types: 2 = banner, 1 = interstitial, 3 = rewarded
            checkAdapterEligibility(
                2,
                customAdapterUserData.customAdapterFlowForBanners,
                gradualVariantForBannerAds
            )
            checkAdapterEligibility(
                1,
                customAdapterUserData.customAdapterFlowForInterstitial,
                gradualVariantForInterstitialAds
            )
            checkAdapterEligibility(
                3,
                customAdapterUserData.customAdapterFlowForRewarded,
                gradualVariantForRewardedAds
            )

            // Logs the banner, interstitial and rewarded flows in that order, joined by :: and
            // then :::.
            Logger2.d(
                "customAdapter: ",
                "ECA: variants used: ${customAdapterUserData.customAdapterFlowForBanners}::${customAdapterUserData.customAdapterFlowForInterstitial}:::${customAdapterUserData.customAdapterFlowForRewarded}"
            )
            // Rates are stored under the same ad type codes as the eligibility checks;
            // sendPSCustomAdapterTracking later asks getShouldTrackExternalFlow whether to track.
            customAdapterUserData.setExternalFlowSamplingRate(
                customAdapterRuntimes.getExternalFlowTrackingSamplingRate(2),
                2
            )
            customAdapterUserData.setExternalFlowSamplingRate(
                customAdapterRuntimes.getExternalFlowTrackingSamplingRate(1),
                1
            )
            customAdapterUserData.setExternalFlowSamplingRate(
                customAdapterRuntimes.getExternalFlowTrackingSamplingRate(3),
                3
            )

            Logger2.d("customAdapter: ", "ECA: variants used: Checking status 1")
            // User data is saved before the config file is loaded; both are skipped when every ad
            // type has an empty flow.
            if (isAnyFlowLogicRunningForUser()) {
                Logger2.d("customAdapter: ", "ECA: variants used: updating config")
                customAdapterUserData.saveCustomAdapterUserDataToFile()
                CustomAdapterConfigLoader.loadCustomAdapterConfigFromFile(siteId, env)
            }

            // Checked after the config load, so the waterfall starts only when at least one ad
            // type equals external_flow.
            if (isAnyExternalFlowLogicRunningForUser()) {
                Logger2.d("customAdapter: ", "ECA: variants used: starting waterfall")
                ExternalFlowManager.getInstance().startExternalWaterFall()
            }

        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: loadCustomAdapterData: error in loading the custom adapter data: $e"
                )
            )
        }
    }

    /**
     * Saves user data on pause under the same condition loadCustomAdapterData uses.
     */
    fun onAppPause() {
        if (isAnyFlowLogicRunningForUser()) {
            customAdapterUserData.saveCustomAdapterUserDataToFile()
        }
    }

    /**
     * Removing the key makes the next read return 0 and the next increment store 1.
     */
    fun resetLoadCountForAdUnit(adUnitId: String) {
        try {
            loadCountsByAdUnit.remove(adUnitId)

        } catch (e: Exception) {
            AdmonSdk.getInstance().admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: resetLoadCountForAdUnit: error: $e"
                )
            )
        }
    }

    // Tracks only while the given ad type runs the external flow and its sampling allows it.
    fun sendPSCustomAdapterTracking(
        trackK: String,
        trackP: String,
        trackC: String,
        trackO: String,
        trackF: String,
        trackG: String,
        trackS: String
    ) {
        // Only the three ps_custom_adapter kinds are tracked; any other kind is logged and
        // dropped.
        when (trackK) {
            "ps_custom_adapter", "ps_custom_adapter_internal", "ps_custom_adapter_external" -> {
                var currentFlow: String
                // Maps the placement name to its flow: w2e reads the rewarded flow, and an unknown
                // name yields an empty flow, which the check below rejects.
                when (trackP) {
                    "banner" -> {
                        currentFlow = customAdapterUserData.customAdapterFlowForBanners
                    }

                    "interstitial" -> {
                        currentFlow = customAdapterUserData.customAdapterFlowForInterstitial
                    }

                    "w2e" -> {
                        currentFlow = customAdapterUserData.customAdapterFlowForRewarded
                    }

                    else -> {
                        Logger2.d(
                            "Debug:",
                            "mediation log: max: customAdapter: sendPSCustomAdapterTracking: adType: no match case found for: $trackP"
                        )
                        currentFlow = ""
                    }
                }

                // For example, trackP banner with the banner flow set to any value other than
                // external_flow returns here without tracking.
                if (currentFlow != "external_flow") {
                    return
                }

                // The sampling decision is asked by placement name, only after the flow check has
                // passed.
                if (!customAdapterUserData.getShouldTrackExternalFlow(trackP)) {
                    return
                }

                // Forwards all seven arguments unchanged and in their given order.
                TrackingManager.getInstance()
                    .track(trackK, trackP, trackC, trackO, trackF, trackG, trackS)
            }

            else -> {
                Logger2.d(
                    "Debug:",
                    "mediation log: max: customAdapter: sendPSCustomAdapterTracking: no match case found for: $trackK"
                )
            }
        }
    }

    /**
     * Built with whatever variants are stored at call time; if called before
     * loadCustomAdapterData, it passes -1 for each.
     */
    fun setCustomAdapterConfig(jsonObject: JsonObject) {
        customAdapterConfig =
            CustomAdapterConfig(jsonObject, userBnVariant, userItVariant, userVideoVariant)
    }

    /**
     * Also called from loadCustomAdapterData; changing it flips both userConsentStatus and
     * doNotSellStatus.
     */
    fun updateConsentStatus(isConsentStatus: Boolean) {
        consentGranted = isConsentStatus
    }
}
