package ads.max.bridge

/**
 * The name the placement adapters use for the ad info the bridge builds; the same class as AdInfo.
 */
typealias MaxAd2 = AdInfo
