package ads.dalvavel

/**
 * The post-bid network model the networks' listener works on: DalvaVelNetwork.
 */
typealias AdInfo = DalvaVelNetwork
