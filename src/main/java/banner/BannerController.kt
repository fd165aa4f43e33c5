package banner

import ad.util.Logger2
import admob.AdmobAdsManager
import adunit.AdUnit
import decision.DecisionMaker
import ad.util.Utils as AdUtils
import ads.max.bridge.AdInfo
import adunit.BannerAdUnit
import app.admon2.AdPlatformBridge
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import feature.banner.BannerPosition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.random.Random

private const val TAG = "Feature:"

/**
 * The banner feature: banner positioning (BannerPosition's tracking fraction and flexible bottom
 * padding, loaded by experiment variant and reloaded when the runtime config updates), the sampling
 * of banner request tracking, and the padding the game gets in the session data ("bp").
 */
class BannerController() {
    val bannerPosition = BannerPosition()
    private var positioningVariant = 0

    /** Decides, per banner request, whether its request tracking is sent (a trackingFraction share). */
    val bannerRequestTrackingFraction = RequestTrackingFraction()

    inner class RequestTrackingFraction {
        fun shouldFireTracking(): Boolean = Random.nextDouble() < bannerPosition.trackingFraction
    }

    fun initialize() {
        loadRuntime()
    }

    suspend fun onRuntimeUpdated() {
        loadRuntime()
    }

    /**
     * Experiment "admon_banner_positioning": variant 1 reads runtime "admon_banner_positioning_var1"
     * (the tracking fraction), variant 2 "admon_banner_positioning_var2" (fraction and padding).
     * Without the feature flag, or in control, the defaults stay.
     */
    private fun loadRuntime() {
        try {
            val adConfig = AdmonSdk.getInstance().admonConfig
            if (!adConfig.featureBannerPositioningEnabled()) return
            positioningVariant = adConfig.getExperimentVariant("admon_banner_positioning")
            val loaded = when (positioningVariant) {
                1 -> adConfig.getRuntime("admon_banner_positioning_var1").let {
                    val ok = bannerPosition.loadRuntimeVar1(it)
                    FeatureHealth.checkRuntime("BannerPositioning", ok, it, bannerPosition.toString())
                    ok
                }
                2 -> adConfig.getRuntime("admon_banner_positioning_var2").let {
                    val ok = bannerPosition.loadRuntimeVar2(it)
                    FeatureHealth.checkRuntime("BannerPositioning", ok, it, bannerPosition.toString())
                    ok
                }
                else -> false
            }
            if (!loaded) positioningVariant = 0
        } catch (e: Exception) {
            Logger2.e(TAG, "BannerController: could not load the banner positioning runtime", e)
        }
    }

    /**
     * MAX banner positioning for a loaded banner: with the feature on, the platform fits the
     * banner to the loaded ad's height (with the unit's number among the banner units, its CPM and
     * network, in flexible mode for variant 2), and a trackingFraction share of loads is tracked.
     */
    fun handleBannerPositionOnAdLoad(platform: AdPlatformBridge, adUnit: BannerAdUnit, ad: AdInfo) {
        if (positioningVariant == 0) return
        platform.bannerAdjustHeight(
            adUnit, ad.adHeight, bannerIndex(adUnit), ad.revenue * 1000.0, ad.networkName,
            ad.waterfallName ?: "", positioningVariant == 2
        )
        if (bannerRequestTrackingFraction.shouldFireTracking()) {
            AdmonSdk.getInstance().mediation.trackAd(
                "banner", "position", "${ad.adWidth}@${ad.adHeight}", positioningVariant.toString(),
                ad.networkName, adUnit.adUnitId + "@" + adUnit.name
            )
        }
    }

    /** After a position change the banner is fitted again to its last loaded ad. */
    fun handleBannerPositionOnChange(platform: AdPlatformBridge, adUnit: BannerAdUnit) {
        if (positioningVariant == 0) return
        platform.bannerAdjustHeight(
            adUnit, adUnit.lastLoadedAdHeight, bannerIndex(adUnit), adUnit.cpm, adUnit.loadedNetwork,
            "", positioningVariant == 2
        )
    }

    /** "banner_2" is unit 2; the single "BANNER" unit is 0. */
    private fun bannerIndex(adUnit: BannerAdUnit): Int = adUnit.name.substringAfterLast('_', "0").toIntOrNull() ?: 0

    // -- AdMob mediator banners (multi mediation) ---------------------------------------------

    /** The AdMob ads manager whose banners this instance loads and shows (multi mediation only). */
    private var admobAds: AdmobAdsManager? = null
    private var decisionMaker: DecisionMaker? = null
    private val admobBanners = mutableMapOf<String, AdmobBannerModel>()

    /** The AdMob mediator's banner controller: one AdMob banner per ad unit name. */
    constructor(admobAds: AdmobAdsManager, decisionMaker: DecisionMaker) : this() {
        this.admobAds = admobAds
        this.decisionMaker = decisionMaker
    }

    /** Loads the unit's AdMob banner at its floor; true once the load is posted. */
    fun loadBannerAd(adUnit: AdUnit): Boolean {
        val ads = admobAds ?: return false
        val model = synchronized(admobBanners) { admobBanners.getOrPut(adUnit.name) { AdmobBannerModel(ads, adUnit.name) } }
        return model.loadBannerAd(adUnit)
    }

    /** Shows the unit's banner when it has loaded one. */
    fun showAd(adUnit: AdUnit): Boolean {
        val model = synchronized(admobBanners) { admobBanners[adUnit.name] } ?: return false
        if (!model.isBannerLoaded()) return false
        Logger2.d("BelvaVo:", "admob: banner: showAd: ${adUnit.name}")
        return model.showBannerAd()
    }

    /** Takes the unit's banner off the screen; false for a unit that never loaded one. */
    fun hideBannerAd(adUnitName: String): Boolean {
        val model = synchronized(admobBanners) { admobBanners[adUnitName] } ?: return false
        model.hideBannerAd()
        return true
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (positioningVariant != 2) return data
        val sessionMap = data.toMutableMap()
        sessionMap["bp"] = buildJsonObject {
            put("fbp", JsonPrimitive(AdUtils.toNonScientificString(bannerPosition.flexiBottomPadding)))
        }
        return JsonObject(sessionMap)
    }
}
