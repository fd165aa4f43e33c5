package adunit

/**
 * The name part of the code uses for the app open unit; it is the same class as AppOpenAdUnit.
 */
typealias AdUnit3 = AppOpenAdUnit
