package units

import app.valvotia.HistoricalClient
import config.AdUnitNames
import dalvavel.DalvaVelListener
import decision.DecisionMaker

/**
 * The post-bid interstitial unit ("pb_it_adUnit").
 */
class InterstitialAdUnit(listener: DalvaVelListener, env: HistoricalClient, decisionMaker: DecisionMaker) :
    PostBidAdUnit(listener, env, decisionMaker, 1, AdUnitNames.PB_INTERSTITIAL_AD_UNIT_ID)
