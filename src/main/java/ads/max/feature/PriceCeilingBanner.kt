package ads.max.feature

import ad.util.Logger2
import ad.util.Utils as AdUtils
import ads.max.feature.MaxFeatureRuntime.string
import app.admon2.AdmonSdk
import app.health.FeatureHealth

/**
 * Banner price ceiling: banner requests carry a CPM ceiling (and, once enough banners are loaded,
 * a floor). On with featurePriceCeilingBannerEnabled and the runtime "admon_price_ceiling_banner":
 * {"ceil": "5.0", "floor": "0.5"}.
 */
class PriceCeilingBanner {
    var isFeatureEnabled: Boolean = false
        private set

    var cpmCeilToSet: String = ""
        private set

    var cpmFloorToSet: String = ""
        private set

    fun initialize() {
        val enabled = AdmonSdk.instance.admonConfig.featurePriceCeilingBannerEnabled()
        val config = if (enabled) MaxFeatureRuntime.load(NAME, RUNTIME_KEY) else null
        if (config != null) {
            cpmCeilToSet = config.string("ceil", "")
            cpmFloorToSet = config.string("floor", "")
        }
        isFeatureEnabled = config != null && (AdUtils.isValidString(cpmCeilToSet) || AdUtils.isValidString(cpmFloorToSet))
        FeatureHealth.checkEligibility(NAME, isFeatureEnabled, "feature_switch", enabled.toString())
        Logger2.d(MaxFeatureRuntime.TAG, "$NAME: enabled $isFeatureEnabled, ceil $cpmCeilToSet floor $cpmFloorToSet")
    }

    companion object {
        private const val NAME = "PriceCeilingBanner"
        private const val RUNTIME_KEY = "admon_price_ceiling_banner"
    }
}
