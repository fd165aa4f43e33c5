package adunit

/**
 * A MAX app open unit ("APP_OPEN").
 */
class AppOpenAdUnit(
    name: String,
    mediationAdType: Int,
    gamePlacement: Int,
    adUnitId: String,
    networkPlacement: String,
    mediationSource: Int,
) : AdUnit(name, mediationAdType, gamePlacement, adUnitId, networkPlacement, mediationSource)
