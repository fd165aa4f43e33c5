package units

import app.valvotia.HistoricalClient
import config.AdUnitNames
import dalvavel.DalvaVelListener
import decision.DecisionMaker

/**
 * The post-bid rewarded video unit ("pb_rv_adUnit").
 */
class RewardedAdUnit(listener: DalvaVelListener, env: HistoricalClient, decisionMaker: DecisionMaker) :
    PostBidAdUnit(listener, env, decisionMaker, 3, AdUnitNames.PB_REWARDED_AD_UNIT_ID)
