package model

import adapter.bidmachine.AdNetworkAdapter
import app.mediation.model.PlacementInfo

/**
 * One request of the external waterfall: the placement and the network adapter that loads it (the
 * rewarded adapter calls the same pair RequestPair).
 */
typealias AdUnitInfo = Pair<PlacementInfo?, AdNetworkAdapter?>
