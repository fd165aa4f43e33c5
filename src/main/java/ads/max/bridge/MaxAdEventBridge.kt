/*
 * Adapts AppLovin MAX callbacks into calls on the Admon SDK's MAX controller, and wraps the MAX
 * SDK setup and privacy settings. One object acts as every MAX listener. Each callback looks up
 * the controller from the single mediation decision maker, turns any MaxAd into an AdInfo and
 * forwards it. If the decision maker or its controller is null when a callback fires, the !!
 * throws. initialize needs a held activity, and its completion tells the controller that the SDK
 * is ready.
 */
package ads.max.bridge

import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import ad.util.Utils as AdUtils
import ad.util.AppKeyProvider
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRequestListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration

object MaxAdEventBridge : MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener,
    MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {

    /**
     * Read once, when the object is first touched, and reused for every initialize call.
     */
    private val maxAppKey = AppKeyProvider.maxAppKey()

    /** The bridge itself, as the listener the MAX ad objects get. */
    val shared: MaxAdEventBridge
        get() = this

    /**
     * Each handler fetches the controller again on every call rather than caching it, so a
     * controller that has been replaced since the last event is still reached.
     */
    override fun onAdClicked(maxAd: MaxAd) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController
        maxController!!.onAdClicked(maxAd.toAdInfo())
    }

    override fun onAdCollapsed(maxAd: MaxAd) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController
        maxController!!.onAdCollapsed(maxAd.toAdInfo())
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onAdDisplayFailed(maxAd.toAdInfo(), error.message)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onAdDisplayed(maxAd.toAdInfo())
    }

    override fun onAdExpanded(maxAd: MaxAd) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onAdExpanded(maxAd.toAdInfo())
    }

    override fun onAdHidden(maxAd: MaxAd) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onAdHidden(maxAd.toAdInfo())
    }

    /**
     * A failed load carries no MaxAd, so only the ad unit id, the error message and the waterfall
     * name go on; the waterfall name is null when the error has no waterfall.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onAdLoadFailed(adUnitId, error.message, error.waterfall?.name)
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onAdLoaded(maxAd.toAdInfo())
    }

    override fun onAdRequestStarted(adUnitId: String) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onAdRequestStarted(adUnitId)
    }

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onAdRevenuePaid(maxAd.toAdInfo())
    }

    override fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAd) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onCreativeIdGenerated(creativeId, maxAd.toAdInfo())
    }

    /**
     * The MaxReward is not forwarded; the controller gets only the ad's info.
     */
    override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onUserRewarded(maxAd.toAdInfo())
    }

    /**
     * Copies the MaxAd's fields into AdInfo. A null networkPlacement becomes an empty string, and
     * the size is widened to Double. revenuePrecision holds whatever the ad returns for the
     * "encrypted_cpm" key.
     */
    private fun MaxAd.toAdInfo(): AdInfo {
        // Falls back to the configured ad unit name when the ad carries no placement
        val name = if (this.placement.isNullOrEmpty()) {
            // For example, an ad with a null placement whose ad unit id maps to a configured unit
            // named "home" gets placement "home". With no such unit it gets an empty string.
            AdmonSdk.SdkSingleton.instance.mediation.getAdUnitForAdUnitId(this.adUnitId)?.name ?: ""
        } else {
            this.placement
        }
        return AdInfo(
            format = this.format.label,
            adUnitId = this.adUnitId,
            networkName = this.networkName,

            networkPlacement = this.networkPlacement ?: "",
            placement = name,
            waterfallName = this.waterfall?.name,

            revenue = this.revenue,
            revenuePrecision = this.getAdValue("encrypted_cpm"),

            width = this.size.width.toDouble(),
            height = this.size.height.toDouble(),

            adReviewCreativeId = this.adReviewCreativeId
        )
    }

/**
 * Reads the consent flag straight from AppLovin's privacy settings; nothing is cached here.
 */
fun hasUserConsent(): Boolean {
            return AppLovinPrivacySettings.hasUserConsent()
}

val isDoNotSell: Boolean
get() {
            return AppLovinPrivacySettings.isDoNotSell()
}

/**
 * Writes syncId only when the SDK's current user identifier fails AdUtils.isValidString. An
 * identifier that already passes is kept, so repeated calls with new ids do not overwrite it.
 */
fun updateUserIdentifier(syncId: String) {
    if (!AdUtils.isValidString(
            AppLovinSdk.getInstance(ActivityHolder.instance.activity)
                .settings
                .userIdentifier
        )
    )
    {
        AppLovinSdk.getInstance(ActivityHolder.instance.activity)
            .settings.userIdentifier = syncId
    }

    }

    /**
     * Consent and do-not-sell are always set together and in opposite states, so the two flags
     * never disagree after this call or revokeConsent.
     */
    fun grantConsent() {
        AppLovinPrivacySettings.setHasUserConsent(true)
        AppLovinPrivacySettings.setDoNotSell(false)
    }

    fun revokeConsent() {
        AppLovinPrivacySettings.setHasUserConsent(false)
        AppLovinPrivacySettings.setDoNotSell(true)
    }

    /**
     * Opens AppLovin's mediation debugger through the SDK instance tied to the held activity.
     */
    fun showMediationDebugger() {
        AppLovinSdk.getInstance(ActivityHolder.instance.activity).showMediationDebugger()
    }

    /**
     * Runs from the SDK's initialization callback and tells the controller that MAX is ready to
     * load ads.
     */
    private fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
        val maxController =
            AdmonSdk.SdkSingleton.instance.mediation.singleMediationDecisionMaker!!.maxController!!
        maxController.onInitialized()
    }

    /**
     * Verbose logging and the creative debugger both follow the Admon test-mode flag. Both are set
     * before initialize so they apply from SDK start. The !! on the activity throws if no activity
     * is held.
     */
    fun initialize(maxAdUnitIds: List<String>?) {
        AppLovinSdk.getInstance(ActivityHolder.instance.activity!!)
            .settings
            .setVerboseLogging(AdmonSdk.SdkSingleton.instance.admonConfig.testMode())
        AppLovinSdk.getInstance(ActivityHolder.instance.activity!!)
            .settings
            .setCreativeDebuggerEnabled(AdmonSdk.SdkSingleton.instance.admonConfig.testMode())

        // A null or empty list builds a configuration without ad unit ids. Any other list is
        // passed through with setAdUnitIds.
        val builder =
            if (null == maxAdUnitIds || maxAdUnitIds.isEmpty()) {
                AppLovinSdkInitializationConfiguration.builder(
                    maxAppKey
                ).setMediationProvider("max").build()
            } else {
                AppLovinSdkInitializationConfiguration.builder(
                    maxAppKey
                ).setMediationProvider("max").setAdUnitIds(maxAdUnitIds).build()
            }
        // The completion lambda is the only path to onSdkInitialized, so the controller hears of
        // readiness only after this call finishes.
        AppLovinSdk.getInstance(ActivityHolder.instance.activity!!).initialize(builder) { sdkConfiguration ->
            onSdkInitialized(
                sdkConfiguration
            )
        }
    }
}
