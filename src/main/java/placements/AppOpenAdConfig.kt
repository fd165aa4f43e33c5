package placements

/**
 * The MAX app open ad unit config per variant (the "appOpen" array).
 */
class AppOpenAdConfig : PlacementAdConfig()
