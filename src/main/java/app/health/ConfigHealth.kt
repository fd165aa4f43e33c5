/*
 * Reports ad-config lifecycle events to the mediation health tracker. Each method writes one debug
 * log line and then calls trackHealth with an event name and four string fields, passing empty
 * strings for fields it does not use. Download success and failure share the "config_downloaded"
 * event and differ only in the first field, "true" or "false". checkConfigOpted packs the four ad
 * types into "@"-joined strings in a fixed order: banner, interstitial, video, app open.
 */
package app.health

import ad.util.Logger2
import app.ads.AdVariantSettings
import app.admon2.AdmonSdk

object ConfigHealth {

    fun checkConfigOpted(userConfig: AdVariantSettings) {
        Logger2.d("Health: Config:", "Config Opted")
        // The first part is converted with toString so that each + is string concatenation. The
        // four experiment keys follow the fixed order, so variants "a", "b", "c" and "d" give
        // "a@b@c@d". A null part would appear as the text "null".
        val experimentVariant = AdmonSdk.getInstance().getAdmonConfig().getExperimentVariant("admon_banner_max").toString() + "@" +
                AdmonSdk.getInstance().getAdmonConfig().getExperimentVariant("admon_inter_max") + "@" +
                AdmonSdk.getInstance().getAdmonConfig().getExperimentVariant("admon_w2e_max") + "@" +
                AdmonSdk.getInstance().getAdmonConfig().getExperimentVariant("admon_appopen_max")
        // Uses the same positional order as experimentVariant, so the nth "@" segment of each
        // string refers to the same ad type.
        val variant = userConfig.bannerVariant.toString() + "@" +
                userConfig.interstitialVariant + "@" +
                userConfig.videoVariant + "@" +
                userConfig.appOpenVariant
        val userType = userConfig.bannerUserType + "@" +
                userConfig.interstitialUserType + "@" +
                userConfig.videoUserType + "@" +
                userConfig.appOpenUserType
        // Fields are sent in this order: experiment variants, user variants, user types, and an
        // unused empty field.
        AdmonSdk.getInstance().getMediation().trackHealth(
            "config_opted",
            experimentVariant,
            variant,
            userType,
            ""
        )
    }

    fun checkRuntimeDownloadAttempt() {
        Logger2.d("Health: Config:", "Runtime Download Attempt")
        AdmonSdk.getInstance().getMediation().trackHealth(
            "config_download_attempt",
            "",
            "",
            "",
            ""
        )
    }

    fun checkRuntimeDownloadFailed(reason: String?) {
        Logger2.d("Health: Config:", "Runtime Download Failed")
        // A null reason is sent as "No Message", so the reason field is never empty on failure.
        AdmonSdk.getInstance().getMediation().trackHealth(
            "config_downloaded",
            "false",
            if (reason == null) "No Message" else reason,
            "",
            ""
        )
    }

    fun checkRuntimeDownloaded() {
        Logger2.d("Health: Config:", "Runtime Downloaded")
        AdmonSdk.getInstance().getMediation().trackHealth(
            "config_downloaded",
            "true",
            "",
            "",
            ""
        )
    }

    fun checkRuntimeLoaded() {
        Logger2.d("Health: Config:", "Runtime Loaded")
        AdmonSdk.getInstance().getMediation().trackHealth(
            "config_loaded",
            "",
            "",
            "",
            ""
        )
    }

    fun checkRuntimeSaved() {
        Logger2.d("Health: Config:", "Runtime Saved")
        AdmonSdk.getInstance().getMediation().trackHealth(
            "config_saved",
            "",
            "",
            "",
            ""
        )
    }

}
