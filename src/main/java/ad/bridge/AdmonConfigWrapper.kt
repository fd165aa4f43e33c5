/*
 * Wraps a host AdSettings and answers every setting by forwarding to it, except for five values
 * that automation can override: country code, experiment variants, runtime strings, purchase
 * timestamp and user email. For each of those five, if the SDK singleton reports that automation
 * is running, the wrapper first reads AutomationManager's primitive user data under a key. A
 * non-empty value from there wins, and an empty one falls through to the host settings. The check
 * runs on every call and nothing is cached, so new automation data takes effect on the next read.
 */
package ad.bridge

import ad.util.Utils as AdUtils
import app.admon2.AdSettings
import app.config.UiConfig
import app.admon2.AdmonSdk as SdkSingleton

/**
 * Subclasses AdSettings so it can stand wherever the SDK expects settings. The public admonConfig
 * is the host instance that every non-overridden setting comes from.
 */
class AdmonConfigWrapper(val admonConfig: AdSettings) : AdSettings() {
    override fun amazonBuild(): Boolean {
        return admonConfig.amazonBuild()
    }

    override fun applicationId(): String {
        return admonConfig.applicationId()
    }

    /**
     * Together with testMode, this gates AutomationController.initialize. The local automation
     * server only starts when both are true.
     */
    override fun automationEnabled(): Boolean {
        return admonConfig.automationEnabled()
    }

    override fun canShowXPromoAds(): Boolean {
        return admonConfig.canShowXPromoAds()
    }

    override fun countryCode(): String {
        // Automation can only override this value while the SDK reports automation running.
        // Otherwise the lookup is skipped and the host country code is returned.
        if(SdkSingleton.getInstance().isAutomationRunning()){
            val value = AutomationManager.getInstance().getPrimitiveUserData("countryCode")
            // An empty string means no override was set. For example, "" falls through to the host
            // value, while "DE" is returned as is.
            if(value.isNotEmpty())return value
        }
        return admonConfig.countryCode()
    }

    override fun dtBuild(): Boolean {
        return admonConfig.dtBuild()
    }

    override fun dtBuildNumber(): Int {
        return admonConfig.dtBuildNumber()
    }

    override fun featureAdSurfacingBannerEnabled(): Boolean {
        return admonConfig.featureAdSurfacingBannerEnabled()
    }

    override fun featureAdSurfacingInterstitialEnabled(): Boolean {
        return admonConfig.featureAdSurfacingInterstitialEnabled()
    }

    override fun featureAdSurfacingVideoEnabled(): Boolean {
        return admonConfig.featureAdSurfacingVideoEnabled()
    }

    override fun featureAppOpenEnabled(): Boolean {
        return admonConfig.featureAppOpenEnabled()
    }

    override fun featureAudioAdsEnabled(): Boolean {
        return admonConfig.featureAudioAdsEnabled()
    }

    override fun featureDTBuildEnabled(): Boolean {
        return admonConfig.featureDTBuildEnabled()
    }

    override fun featureEarlyCohortEnabled(): Boolean {
        return admonConfig.featureEarlyCohortEnabled()
    }

    override fun featureForceClose(): Boolean {
        return admonConfig.featureForceClose()
    }

    override fun featureITCachingV3Enabled(): Boolean {
        return admonConfig.featureITCachingV3Enabled()
    }

    override fun featureLimitedAdTypesInit(): Boolean {
        return admonConfig.featureLimitedAdTypesInit()
    }

    override fun featureBelvaVoEnabled(): Boolean {
        return admonConfig.featureBelvaVoEnabled()
    }

    override fun featureMultipleBannerCachingEnabled(): Boolean {
        return admonConfig.featureMultipleBannerCachingEnabled()
    }

    override fun featureDalvaVelEnabled(): Boolean {
        return admonConfig.featureDalvaVelEnabled()
    }

    override fun featurePriceCeilingBannerEnabled(): Boolean {
        return admonConfig.featurePriceCeilingBannerEnabled()
    }

    override fun featureRVAfterReward(): Boolean {
        return admonConfig.featureRVAfterReward()
    }

    override fun featureRVCachingEnabled(): Boolean {
        return admonConfig.featureRVCachingEnabled()
    }

    override fun featureRVCoolDownPayersEnabled(): Boolean {
        return admonConfig.featureRVCoolDownPayersEnabled()
    }

    override fun featureReducedRewardedVideoEnabled(): Boolean {
        return admonConfig.featureReducedRewardedVideoEnabled()
    }

    override fun featureSelectiveInitEnabled(): Boolean {
        return admonConfig.featureSelectiveInitEnabled()
    }

    override fun featureSoundTracking(): Boolean {
        return admonConfig.featureSoundTracking()
    }

    override fun featureUIDIntegration(): Boolean {
        return admonConfig.featureUIDIntegration()
    }

    override fun gameId(): Int {
        return admonConfig.gameId()
    }

    override fun getAudioContinueScreens(): Array<String> {
        return admonConfig.getAudioContinueScreens()
    }

    override fun getAudioDiscontinuePopups(): Array<String> {
        return admonConfig.getAudioDiscontinuePopups()
    }

    override fun getAudioTriggerScreens(): Array<String> {
        return admonConfig.getAudioTriggerScreens()
    }

    /**
     * The experiment key doubles as the automation user-data key. For example, key "k" with user
     * data "3" returns 3 without asking the host settings.
     */
    override fun getExperimentVariant(key: String): Int {
        val sdkSingleton: SdkSingleton = SdkSingleton.getInstance()
        if (sdkSingleton.isAutomationRunning()) {
            val value = AutomationManager.getInstance().getPrimitiveUserData(key)
            if(value.isNotEmpty()){
               // Integer.parseInt throws NumberFormatException for text such as "abc" or "1.5".
               // Nothing here catches it, so it reaches the caller.
               return Integer.parseInt(AutomationManager.getInstance().getPrimitiveUserData(key))
            }
        }
        // Reached when automation is off or holds no value for this key.
        return admonConfig.getExperimentVariant(key)

    }
    override fun getGameStatusToShowAppOpen(): Boolean {
        return admonConfig.getGameStatusToShowAppOpen()
    }

    override fun getRuntime(key: String): String {
        val sdkSingleton: SdkSingleton = SdkSingleton.getInstance()
        // Uses the same override rule as getExperimentVariant, but returns the string unparsed.
        if(sdkSingleton.isAutomationRunning()){
            val value = AutomationManager.getInstance().getPrimitiveUserData(key)
            if(value.isNotEmpty()){
                return AutomationManager.getInstance().getPrimitiveUserData(key)
            }
        }
        // The host's settings give null for a key they don't hold (AdmonBridge's do); the features
        // read "" as a missing runtime and leave themselves off.
        return admonConfig.getRuntime(key) ?: ""
    }
    override fun getVideoLimit(): Int {
        return admonConfig.getVideoLimit()
    }

    override fun hasConsent(): Boolean {
        return admonConfig.hasConsent()
    }

    override fun installSource(): String {
        return admonConfig.installSource()
    }

    override fun installTimestamp(): Long {
        return admonConfig.installTimestamp()
    }

    override fun isSubscriber(): Boolean {
        return admonConfig.isSubscriber()
    }

    override fun logException(e: Exception) {
        admonConfig.logException(e)
    }

    override fun mediationAppOpenEnabled(): Boolean {
        return admonConfig.mediationAppOpenEnabled()
    }

    override fun mediationBannerEnabled(): Boolean {
        return admonConfig.mediationBannerEnabled()
    }

    override fun mediationBannerPlacementAtTop(): Boolean {
        return admonConfig.mediationBannerPlacementAtTop()
    }

    override fun mediationInterstitialEnabled(): Boolean {
        return admonConfig.mediationInterstitialEnabled()
    }

    override fun mediationRewardedVideoEnabled(): Boolean {
        return admonConfig.mediationRewardedVideoEnabled()
    }

    override fun purchaseTimestamp(): Long {
        // Automation reads "isPayer" here and maps it to a timestamp. "1" yields AdUtils' midnight
        // timestamp, any other non-empty value such as "0" yields 0, and an empty value falls
        // through to the host timestamp.
        if(SdkSingleton.getInstance().isAutomationRunning())
        {
            val value = AutomationManager.getInstance().getPrimitiveUserData("isPayer")
            if(value.isNotEmpty()){
               // This is an exact string match, so "true" or " 1" count as non-payer and return 0.
               if(AutomationManager.getInstance().getPrimitiveUserData("isPayer").equals("1"))
                   return AdUtils.getMidnightTimestamp()
                else return 0
            }
        }
       // Only reached when automation is off or "isPayer" is empty.
       return admonConfig.purchaseTimestamp()
    }

    override fun syncId(): String {
        return admonConfig.syncId()
    }

    override fun testMode(): Boolean {
        return admonConfig.testMode()
    }

    override fun totalIAPAmount(): Double {
        return admonConfig.totalIAPAmount()
    }

    override fun trackCounter(
        k: String,
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String,
        co: String,
        oid: String
    ) {
       // The host's trackCounter returns Unit, so the return passes nothing back.
       return admonConfig.trackCounter(k,p,c,o,f,g,s,co,oid)
    }

    override fun trackingId(): String {
        return admonConfig.trackingId()
    }

    override fun userEmail(): String {
        // A non-empty automation "userEmail" replaces the host email. An empty one leaves the host
        // email in place.
        if(SdkSingleton.getInstance().isAutomationRunning()){
            val value = AutomationManager.getInstance().getPrimitiveUserData("userEmail")
            if(value.isNotEmpty()){
                return AutomationManager.getInstance().getPrimitiveUserData("userEmail")
            }
        }

        return admonConfig.userEmail()
    }

    override fun userHashParams(): String {
        return admonConfig.userHashParams()
    }

    override fun walletBalance(): Int {
        return admonConfig.walletBalance()
    }

    // The settings below pass through unchanged as well

    override fun isUserNoAdsBuyer(): Boolean {
        return admonConfig.isUserNoAdsBuyer()
    }

    /**
     * AutomationController.initialize passes this port to AutomationHttpServer, which listens on
     * it at the loopback address.
     */
    override fun automationServerPort(): Int {
        return admonConfig.automationServerPort()
    }

    override fun trackingServerUrl(): String {
        return admonConfig.trackingServerUrl()
    }

    override fun isGameOnFlutterActivity(): Boolean {
        return admonConfig.isGameOnFlutterActivity()
    }

    override fun getXButtonPositionFromTop(): Int {
        return admonConfig.getXButtonPositionFromTop()
    }

    /**
     * The UiConfig is passed through nullable, so callers must handle a null for an unknown
     * configId.
     */
    override fun getEvtaVioUIConfig(configId: Int): UiConfig? {
        return admonConfig.getEvtaVioUIConfig(configId)
    }

    override fun featureMemoryTrackingEnabled(): Boolean {
        return admonConfig.featureMemoryTrackingEnabled()
    }

    override fun featureTallaRaWithAdsEnabled(): Boolean {
        return admonConfig.featureTallaRaWithAdsEnabled()
    }

    override fun featureNoAdsPricingEnabled(): Boolean {
        return admonConfig.featureNoAdsPricingEnabled()
    }

    override fun featureScreenTransitionAdsEnabled(): Boolean {
        return admonConfig.featureScreenTransitionAdsEnabled()
    }

    override fun featureItAdsPersonalisationEnabled(): Boolean {
        return admonConfig.featureItAdsPersonalisationEnabled()
    }

    override fun featureAdsOnInactivityEnabled(): Boolean {
        return admonConfig.featureAdsOnInactivityEnabled()
    }

    override fun featureConfirmedClickEnabled(): Boolean {
        return admonConfig.featureConfirmedClickEnabled()
    }

    override fun featureCustomAdapterEnabled(): Boolean {
        return admonConfig.featureCustomAdapterEnabled()
    }

    override fun featureBannerPositioningEnabled(): Boolean {
        return admonConfig.featureBannerPositioningEnabled()
    }
}
