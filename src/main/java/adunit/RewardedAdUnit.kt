package adunit

/**
 * A MAX rewarded video unit ("VIDEO_1", "VIDEO_2").
 */
class RewardedAdUnit(
    name: String,
    mediationAdType: Int,
    gamePlacement: Int,
    adUnitId: String,
    networkPlacement: String,
    mediationSource: Int,
) : AdUnit(name, mediationAdType, gamePlacement, adUnitId, networkPlacement, mediationSource)
