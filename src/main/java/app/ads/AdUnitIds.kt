/*
 * Holds a mutable list of ad unit ID strings for each ad format, plus rvBackfillAdUnit; every list
 * starts empty.
 */
package app.ads

class AdUnitIds {
    var bannerAdUnit: MutableList<String> = mutableListOf()
    var interstitialAdUnit: MutableList<String> = mutableListOf()
    var rvBackfillAdUnit: MutableList<String> = mutableListOf()
    var videoAdUnit: MutableList<String> = mutableListOf()
    var appOpenAdUnit: MutableList<String> = mutableListOf()
}
