package hf

import tech.jalvalor.cracklertbsdk.format.AdSize

/** A banner bid request: the ad unit, its floor (CPM) and the sizes it may fill. */
data class BidParams(val adUnitId: String, val floorPrice: Double, val sizes: List<AdSize>)

/** A full-screen bid request: the ad unit and its floor (CPM). */
data class InterstitialParams(val adUnitId: String, val floorPrice: Double)
