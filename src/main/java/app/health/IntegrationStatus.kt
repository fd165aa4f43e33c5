/*
 * Writes a readable dump of the ad SDK configuration to the debug log, and warns when listener
 * callbacks are unset. checkConfigIntegrationStatus fetches the config object once, then prints it
 * in sections: session values, mediation switches, and feature switches. printIntegrationLine
 * renders every Boolean switch in the same form. Nothing here is sent to a tracker, and nothing
 * changes state. Each getter is read at the moment of the dump, so the output shows the values at
 * call time. checkListenerIntegrationStatus is independent and only logs warnings.
 */
package app.health

import ad.util.Utils as AdUtils
import ad.util.Logger2
import app.admon2.AdmonSdk
import java.util.Arrays

object IntegrationStatus {
    /**
     * For ("Mediation Banner", true) the output is "    Mediation Banner -> INTEGRATED", and for
     * false it is "NOT INTEGRATED". The four-space indent lines these up with the indented
     * key/value lines under each section header.
     */
    fun printIntegrationLine(feature: String, status: Boolean) {
        if (status) {
            Logger2.d("", "    $feature -> INTEGRATED")
        } else {
            Logger2.d("", "    $feature -> NOT INTEGRATED")
        }
    }

    fun checkConfigIntegrationStatus() {
        Logger2.d("", "------------------------------------------------")
        Logger2.d("", "---------- Ads SDK Integration Status ----------")
        Logger2.d("", "------------------------------------------------")
        // The config is fetched once and reused for every line below, instead of being fetched
        // again from AdmonSdk for each value.
        val config = AdmonSdk.getInstance().getAdmonConfig()
        Logger2.d("", "---------------- Session Config ----------------")
        Logger2.d("", "------------------------------------------------")
        // Values are joined by string concatenation, so a null value would print as "null" and not
        // fail.
        Logger2.d("", "    Test Mode -> " + config.testMode())
        Logger2.d("", "    Has Consent -> " + config.hasConsent())
        Logger2.d("", "    Game Id -> " + config.gameId())
        Logger2.d("", "    Sync Id -> " + config.syncId())
        Logger2.d("", "    Tracking Id -> " + config.trackingId())
        Logger2.d("", "    User Hash Params -> " + config.userHashParams())
        Logger2.d("", "    Install TimeStamp -> " + config.installTimestamp())
        Logger2.d("", "    Purchase TimeStamp -> " + config.purchaseTimestamp())
        Logger2.d("", "    Subscriber Status -> " + config.isSubscriber())
        Logger2.d("", "    Total IAP Amount -> " + config.totalIAPAmount())
        Logger2.d("", "    Wallet Balance -> " + config.walletBalance())
        Logger2.d("", "    No Ads Status -> " + config.isUserNoAdsBuyer())
        // Amazon build, application id, EvtaVio UI config, DT build and force close are printed
        // only when AdUtils.isAndroid() is true. Dumps from other platforms will not have those
        // lines.
        if (AdUtils.isAndroid()) {
            Logger2.d("", "    Amazon Build -> " + config.amazonBuild())
        }
        Logger2.d("", "------------------------------------------------")
        Logger2.d("", "------------- Mediation Integration ------------")
        Logger2.d("", "------------------------------------------------")
        printIntegrationLine("Mediation Banner", config.mediationBannerEnabled())
        printIntegrationLine("Mediation Interstitial", config.mediationInterstitialEnabled())
        printIntegrationLine("Mediation RewardedVideo", config.mediationRewardedVideoEnabled())
        printIntegrationLine("Mediation AppOpen", config.mediationAppOpenEnabled())
        printIntegrationLine(
            "Banner Placement on Top",
            config.mediationBannerPlacementAtTop()
        )
        Logger2.d("", "------------------------------------------------")
        Logger2.d("", "-------------- Feature Integration -------------")
        Logger2.d("", "------------------------------------------------")
        // Each feature is printed as an unindented header. An indented "Feature Switch" line
        // follows, and sometimes indented detail lines, so a detail belongs to the nearest header
        // above it.
        Logger2.d("", "Ad Surfacing Banner Feature")
        printIntegrationLine("Feature Switch", config.featureAdSurfacingBannerEnabled())
        Logger2.d("", "Ad Surfacing Interstitial Feature")
        printIntegrationLine("Feature Switch", config.featureAdSurfacingInterstitialEnabled())
        Logger2.d("", "Ad Surfacing Video Feature")
        printIntegrationLine("Feature Switch", config.featureAdSurfacingVideoEnabled())
        Logger2.d("", "App Open Ads Feature")
        printIntegrationLine("Feature Switch", config.featureAppOpenEnabled())
        Logger2.d("", "Audio Ads Feature")
        printIntegrationLine("Feature Switch", config.featureAudioAdsEnabled())
        // These Android-only lines appear under the Audio Ads header, before the audio screen
        // lists.
        if (AdUtils.isAndroid()) {
            Logger2.d("", "    Application Id -> " + config.applicationId())
            Logger2.d(
                "",
                "    EvtaVio UI Config -> " + config.getEvtaVioUIConfig(-1)
            )
        }
        // Arrays.toString prints the elements as "[a, b]", "[]" for an empty array and "null" for
        // a null array.
        Logger2.d(
            "",
            "    Audio Trigger Screens -> " + Arrays.toString(config.getAudioTriggerScreens())
        )
        Logger2.d(
            "",
            "    Audio Continue Screens -> " + Arrays.toString(config.getAudioContinueScreens())
        )
        Logger2.d(
            "",
            "    Audio Discontinue Popups -> " + Arrays.toString(config.getAudioDiscontinuePopups())
        )
        Logger2.d("", "Confirmed Click Feature")
        printIntegrationLine("Feature Switch", config.featureConfirmedClickEnabled())
        // On other platforms the DT Build header and its three lines are omitted entirely, not
        // printed as false.
        if (AdUtils.isAndroid()) {
            Logger2.d("", "DT Build Feature")
            printIntegrationLine("Feature Switch", config.featureDTBuildEnabled())
            Logger2.d("", "    DT Build -> " + config.dtBuild())
            Logger2.d("", "    DT Build Number -> " + config.dtBuildNumber())
        }
        Logger2.d("", "Early Cohort Feature")
        printIntegrationLine("Feature Switch", config.featureEarlyCohortEnabled())
        // The whole Force Close section, header included, appears only on Android.
        if (AdUtils.isAndroid()) {
            Logger2.d("", "Force Close Feature")
            printIntegrationLine("Feature Switch", config.featureForceClose())
        }
        Logger2.d("", "IT Caching V3 Feature")
        printIntegrationLine("Feature Switch", config.featureITCachingV3Enabled())
        Logger2.d("", "    Country Code -> " + config.countryCode())
        Logger2.d("", "Limited AdTypes Init Feature")
        printIntegrationLine("Feature Switch", config.featureLimitedAdTypesInit())
        Logger2.d("", "    Country Code -> " + config.countryCode())
        Logger2.d("", "Memory Tracking Feature")
        printIntegrationLine("Feature Switch", config.featureMemoryTrackingEnabled())
        Logger2.d("", "Multiple Banner Caching Feature")
        printIntegrationLine("Feature Switch", config.featureMultipleBannerCachingEnabled())
        Logger2.d("", "Multi-Mediation Feature")
        printIntegrationLine("Feature Switch", config.featureBelvaVoEnabled())
        Logger2.d("", "Price Ceiling Banner Feature")
        printIntegrationLine("Feature Switch", config.featurePriceCeilingBannerEnabled())
        Logger2.d("", "DalvaVel Feature")
        printIntegrationLine("Feature Switch", config.featureDalvaVelEnabled())
        Logger2.d("", "Reduced Rewarded Video Feature")
        printIntegrationLine("Feature Switch", config.featureReducedRewardedVideoEnabled())
        Logger2.d("", "RV After Reward Feature")
        printIntegrationLine("Feature Switch", config.featureRVAfterReward())
        Logger2.d("", "RV Caching Feature")
        printIntegrationLine("Feature Switch", config.featureRVCachingEnabled())
        Logger2.d("", "RV Payer CoolDown Feature")
        printIntegrationLine("Feature Switch", config.featureRVCoolDownPayersEnabled())
        // The video limit is printed as a detail of the RV Payer CoolDown section.
        Logger2.d("", "    Video Limit -> " + config.getVideoLimit())
        Logger2.d("", "Selective Init Feature")
        printIntegrationLine("Feature Switch", config.featureSelectiveInitEnabled())
        Logger2.d("", "Sound Tracking Feature")
        printIntegrationLine("Feature Switch", config.featureSoundTracking())
        Logger2.d("", "UID Feature")
        printIntegrationLine("Feature Switch", config.featureUIDIntegration())
        // The user email is printed as a detail of the UID section.
        Logger2.d("", "    User Email -> " + config.userEmail())
        Logger2.d("", "Screen Transition Feature")
        printIntegrationLine("Feature Switch", config.featureScreenTransitionAdsEnabled())
        Logger2.d("", "Custom Adapter")
        printIntegrationLine("Feature Switch", config.featureCustomAdapterEnabled())
        Logger2.d("", "Banner Positioning Feature")
        printIntegrationLine("Feature Switch", config.featureBannerPositioningEnabled())
        Logger2.d("", "Word Master With Ads")
        printIntegrationLine("Feature Switch", config.featureTallaRaWithAdsEnabled())
        Logger2.d("", "No Ads Pricing")
        printIntegrationLine("Feature Switch", config.featureNoAdsPricingEnabled())
        Logger2.d("", "IT Ads Personalisation")
        printIntegrationLine("Feature Switch", config.featureItAdsPersonalisationEnabled())
        Logger2.d("", "------------------------------------------------")
    }

    /**
     * Each of the three listener getters is checked separately, so any combination of warnings can
     * appear. A missing callback only logs at warning level. Nothing is thrown or returned, so
     * callers continue either way.
     */
    fun checkListenerIntegrationStatus() {
        if (AdmonSdk.getInstance().getMediationListeners() == null) Logger2.w(
            "AdmonMediation:",
            "Mediation Callbacks not set - Use setCallbacks if required"
        )
        if (AdmonSdk.getInstance().getFeatureListeners() == null) Logger2.w(
            "AdmonMediation:",
            "Feature Callbacks not set - Use setCallbacks if required"
        )
        if (AdmonSdk.getInstance().getAudioMediationListeners() == null) Logger2.w(
            "AdmonMediation:",
            "Audio Mediation Callbacks not set - Use setCallbacks if required"
        )
    }
}
