/*
 * Holds one placement config per ad format and fills them from a JSON object: parseJson reads the
 * banners, interstitials, videos and appOpen keys in that order and hands each array to that
 * placement's own parseJson.
 */
package app.ads

import app.json.JsonUtils
import kotlinx.serialization.json.JsonObject
import placements.AppOpenAdConfig
import placements.BannerAdConfig
import placements.InterstitialAdConfig
import placements.VideoAdConfig

class AdConfig {
   val bannerConfig = BannerAdConfig()
   val interstitialConfig = InterstitialAdConfig()
   val videoConfig = VideoAdConfig()
   val appOpenConfig = AppOpenAdConfig()

    @Throws(NullPointerException::class)
    fun parseJson(config: JsonObject) {
        // A missing key gives null and !! throws, so placements parsed earlier keep their new data
        // while later ones are never reached.
        bannerConfig.parseJson(config["banners"]?.let { JsonUtils.getJsonArray(it) }!!)
        interstitialConfig.parseJson(config["interstitials"]?.let { JsonUtils.getJsonArray(it) }!!)
        videoConfig.parseJson(config["videos"]?.let { JsonUtils.getJsonArray(it) }!!)
        appOpenConfig.parseJson(config["appOpen"]?.let { JsonUtils.getJsonArray(it) }!!)
    }
}
