package addata

/**
 * What a mediator reports about the ad behind an event: the network that filled it, the
 * network's placement, the creative and (MAX) the waterfall. A missing value is kept as "".
 * The AdMob and MAX managers pass it between their controllers and on to the decision maker
 * (also imported as `AdData2` and `data.AdData`).
 */
class AdData(networkName: String?, networkPlacement: String?, creativeId: String?) {
    constructor() : this(null, null, null)

    var networkName: String = networkName ?: ""
    var networkPlacement: String = networkPlacement ?: ""
    var creativeId: String = creativeId ?: ""
    var waterfallName: String = ""

    override fun toString(): String =
        "AdData(networkName=$networkName, networkPlacement=$networkPlacement, creativeId=$creativeId, waterfallName=$waterfallName)"
}
