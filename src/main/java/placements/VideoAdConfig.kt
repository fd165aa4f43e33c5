package placements

/**
 * The MAX rewarded video ad unit config per variant (the "videos" array).
 */
class VideoAdConfig : PlacementAdConfig()
