package adunit

/**
 * The name part of the code uses for the generic ad unit; it is the same class as AdUnit.
 */
typealias AdUnit2 = AdUnit
