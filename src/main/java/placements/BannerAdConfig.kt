package placements

/**
 * The MAX banner ad unit config per variant (the "banners" array).
 */
class BannerAdConfig : PlacementAdConfig()
