package adunit

/**
 * A MAX banner unit. Besides the common state it keeps the scheduling flags of the multiple
 * banner rotation and the ceiling that was in force when the last impression was paid.
 */
class BannerAdUnit(
    name: String,
    mediationAdType: Int,
    gamePlacement: Int,
    adUnitId: String,
    networkPlacement: String,
    mediationSource: Int,
) : AdUnit(name, mediationAdType, gamePlacement, adUnitId, networkPlacement, mediationSource) {

    /** A reload timer is pending for this unit. */
    var loadScheduled: Boolean = false

    /** A refresh (show) timer is pending for this unit. */
    var showScheduled: Boolean = false

    var cpmCeilPostImpression: String = "0.0"
}
