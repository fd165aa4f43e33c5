package mediation.max

import app.mediation.model.PlacementInfo

/**
 * The external flow's waterfall for this user: per format, the placements to load, highest CPM
 * first (picked from the custom-adapter config by the user's gradual variants).
 */
class AdapterConfig(
    val bannerConfig: List<PlacementInfo>,
    val interstitialConfig: List<PlacementInfo>,
    val videoConfig: List<PlacementInfo>
) {
    override fun toString(): String {
        return "banner=$bannerConfig, interstitial=$interstitialConfig, video=$videoConfig"
    }
}
