package ads.max.feature

import ad.util.Logger2
import ads.max.feature.MaxFeatureRuntime.strings
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import java.util.Locale

/**
 * Confirmed click: a transparent overlay over the banner takes the first tap, so a banner click
 * needs a deliberate second one. On with featureConfirmedClickEnabled and the runtime
 * "admon_confirmed_click": {"networks": ["google admob"], "adUnits": ["<id>"]}, where an empty or
 * missing list means all networks or all ad units.
 */
class ConfirmedClick {
    var isFeatureEnabled: Boolean = false
        private set

    private var networks: List<String> = emptyList()
    private var adUnitIds: List<String> = emptyList()

    /** Whether the overlay goes over a banner of this network and ad unit. */
    fun isBannerOverlayActive(networkName: String, adUnitId: String): Boolean {
        if (!isFeatureEnabled) return false
        val networkMatches = networks.isEmpty() || networks.contains(networkName.lowercase(Locale.ROOT))
        val adUnitMatches = adUnitIds.isEmpty() || adUnitIds.contains(adUnitId)
        return networkMatches && adUnitMatches
    }

    fun initialize() {
        val enabled = AdmonSdk.instance.admonConfig.featureConfirmedClickEnabled()
        val config = if (enabled) MaxFeatureRuntime.load(NAME, RUNTIME_KEY) else null
        if (config != null) {
            networks = config.strings("networks").map { it.lowercase(Locale.ROOT) }
            adUnitIds = config.strings("adUnits")
        }
        isFeatureEnabled = config != null
        FeatureHealth.checkEligibility(NAME, isFeatureEnabled, "feature_switch", enabled.toString())
        Logger2.d(MaxFeatureRuntime.TAG, "$NAME: enabled $isFeatureEnabled, networks $networks")
    }

    companion object {
        private const val NAME = "ConfirmedClick"
        private const val RUNTIME_KEY = "admon_confirmed_click"
    }
}
