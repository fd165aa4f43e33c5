/*
 * Implements AdPlatformBridge with no state of its own: every method except bannerAdjustHeight
 * hands its arguments straight to one singleton and returns that singleton's result unchanged. SDK
 * lifecycle and consent go to MaxAdEventBridge, Amazon setup to AmazonBidder, banners to
 * MaxController under the alias MaxBannerManager, interstitials to MaxInterstitialManager, the
 * video methods to MaxRewardedManager and app open ads to AppOpenAdManager. The ad units, their
 * caches and their counters live in those managers, so separate instances of this class see and
 * change the same data. Any order the calls need is left to the managers, because this class
 * checks nothing.
 */
package app.admon2

import amazon.AmazonBidder
import ads.max.bridge.MaxAdEventBridge
import mediation.appopen.AppOpenAdManager
import mediation.MaxController as MaxBannerManager
import mediation.appopen.MaxInterstitialManager
import mediation.appopen.MaxRewardedManager
import adunit.AdUnit
import adunit.AppOpenAdUnit
import adunit.BannerAdUnit
import adunit.InterstitialAdUnit
import adunit.RewardedAdUnit

/**
 * Forwards [AdPlatformBridge] calls to the SDK bridge and the ad managers.
 */
class AdUnitBridge : AdPlatformBridge {

    // -- Global SDK lifecycle ------------------------------------------------

    override fun initialize(userIdToSet: List<String>?) {
        // The list, including null, goes to MaxAdEventBridge unchanged, and this class does no
        // validation of its own.
        MaxAdEventBridge.initialize(userIdToSet)
    }

    override fun showMediationDebugger() {
        MaxAdEventBridge.showMediationDebugger()
    }

    override fun initializeAmazon(appId: String) {
        // Amazon setup goes to AmazonBidder, not MaxAdEventBridge, so it is a separate entry point
        // with its own app id.
        AmazonBidder.initializeAmazon(appId)
    }

    override fun updateUserIdentifier(syncId: String) {
        MaxAdEventBridge.updateUserIdentifier(syncId)
    }

    // -- Consent -------------------------------------------------------------

    override fun grantConsent() {
        // Granting and revoking consent both write through MaxAdEventBridge, and hasUserConsent
        // below reads from that same object.
        MaxAdEventBridge.grantConsent()
    }

    override fun revokeConsent() {
        MaxAdEventBridge.revokeConsent()
    }

    override fun isDoNotSell(): Boolean {
        // Read as a property on MaxAdEventBridge, unlike hasUserConsent, which is a function call;
        // both are fetched again on every call.
        return MaxAdEventBridge.isDoNotSell
    }

    override fun hasUserConsent(): Boolean {
        return MaxAdEventBridge.hasUserConsent()
    }

    // -- Banner --------------------------------------------------------------

    override fun bannerCreateAdView(adUnit: BannerAdUnit, initiatedOnRemoteConfig: Boolean) {
        // MaxBannerManager is an import alias for mediation.MaxController, so every banner call in
        // this class lands on that object.
        MaxBannerManager.createAdView(adUnit, initiatedOnRemoteConfig)
    }

    override fun bannerLoad(adUnit: BannerAdUnit, initiatedOnRemoteConfig: Boolean, initializeAdObjOnNullAdView: Boolean): Boolean {
        // The Boolean from MaxController.load is returned unchanged; initializeAdObjOnNullAdView
        // is only passed along, and the manager decides its meaning.
        return MaxBannerManager.load(adUnit, initiatedOnRemoteConfig, initializeAdObjOnNullAdView)
    }

    override fun bannerShow(adUnit: BannerAdUnit, addToContainer: Boolean): Boolean {
        return MaxBannerManager.show(adUnit, addToContainer)
    }

    override fun bannerHide(adUnit: BannerAdUnit): Boolean {
        return MaxBannerManager.hide(adUnit)
    }

    /**
     * All seven parameters are ignored and nothing is forwarded, so the height, index, CPM,
     * network, waterfall and dynamic-mode values reported here have no effect on this platform.
     */
    override fun bannerAdjustHeight(
        adUnit: BannerAdUnit,
        height: Double,
        index: Int,
        loadedCpm: Double,
        networkName: String,
        waterfallName: String,
        isInDynamicMode: Boolean,
    ) {
        // No-op.
    }

    override fun bannerChangePosition(adUnit: BannerAdUnit, onTheTop: Boolean) {
        MaxBannerManager.changePosition(adUnit, onTheTop)
    }

    override fun bannerStopAutoRefresh(adUnit: BannerAdUnit) {
        MaxBannerManager.stopAutoRefresh(adUnit)
    }

    override fun bannerShowOverlay() {
        MaxBannerManager.showOverlay()
    }

    override fun bannerHideOverlay() {
        MaxBannerManager.hideOverlay()
    }

    override fun bannerSetDynamicBids(
        adUnit: BannerAdUnit,
        bidPrice: String?,
        loadedNetworkName: String?,
        isEnabled: Boolean,
    ): Boolean {
        // bidPrice and loadedNetworkName may be null and are passed on as they are; the result is
        // the manager's Boolean.
        return MaxBannerManager.setDynamicBids(adUnit, bidPrice, loadedNetworkName, isEnabled)
    }

    // -- Interstitial --------------------------------------------------------

    /** Returns the names of the initialized interstitial placements. */
    override fun getInterstitialInitializedPlacementNames(): List<String> {
        return MaxInterstitialManager.getInitializedPlacementNames()
    }

    override fun interstitialCreateAdObj(adUnit: InterstitialAdUnit) {
        MaxInterstitialManager.createAdObj(adUnit)
    }

    override fun interstitialIsReady(adUnit: InterstitialAdUnit): Boolean {
        return MaxInterstitialManager.isReady(adUnit)
    }

    override fun interstitialSetDynamicBids(
        adUnit: InterstitialAdUnit,
        bidPrice: String?,
        loadedNetworkName: String?,
        isEnabled: Boolean,
    ): Boolean {
        return MaxInterstitialManager.setDynamicBids(adUnit, bidPrice, loadedNetworkName, isEnabled)
    }

    override fun interstitialLoad(adUnit: InterstitialAdUnit, isRetry: Boolean): Boolean {
        // isRetry is forwarded unchanged, and this class keeps no retry count of its own.
        return MaxInterstitialManager.load(adUnit, isRetry)
    }

    override fun interstitialShow(adUnit: InterstitialAdUnit): Boolean {
        return MaxInterstitialManager.show(adUnit)
    }

    override fun interstitialDestroy(adUnit: InterstitialAdUnit) {
        // Destroy returns nothing here; whether the unit also leaves the name and id maps is up to
        // MaxInterstitialManager.
        MaxInterstitialManager.destroy(adUnit)
    }

    // -- Video ---------------------------------------------------------------

    override fun videoCreateAdObj(adUnit: RewardedAdUnit) {
        // The video methods all target MaxRewardedManager, so video here means rewarded ads;
        // unlike interstitials, they have no dynamic-bid method in this class.
        MaxRewardedManager.createAdObj(adUnit)
    }

    override fun videoIsReady(adUnit: RewardedAdUnit): Boolean {
        return MaxRewardedManager.isReady(adUnit)
    }

    override fun videoLoad(adUnit: RewardedAdUnit, isRetry: Boolean): Boolean {
        return MaxRewardedManager.load(adUnit, isRetry)
    }

    override fun videoShow(adUnit: RewardedAdUnit): Boolean {
        return MaxRewardedManager.show(adUnit)
    }

    override fun videoDestroy(adUnit: RewardedAdUnit) {
        MaxRewardedManager.destroy(adUnit)
    }

    // -- App Open ------------------------------------------------------------

    override fun appOpenCreateAdObj(adUnit: AppOpenAdUnit) {
        // App open ads have a narrower surface than the other formats: load takes no retry flag
        // and there is no destroy method.
        AppOpenAdManager.createAdObj(adUnit)
    }

    override fun appOpenIsReady(adUnit: AppOpenAdUnit): Boolean {
        return AppOpenAdManager.isReady(adUnit)
    }

    override fun appOpenLoad(adUnit: AppOpenAdUnit): Boolean {
        return AppOpenAdManager.load(adUnit)
    }

    override fun appOpenShow(adUnit: AppOpenAdUnit): Boolean {
        return AppOpenAdManager.show(adUnit)
    }

    // -- Cache maps (banner) -------------------------------------------------

    override fun updateBannerAdUnitIdToNameMap(adUnitId: String, name: String) {
        // Each format keeps two lookups in its manager: ad unit id to name, set here, and name to
        // ad unit, set by the next method. The getters below read these back by id or by name.
        MaxBannerManager.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateBannerNameToAdUnitMap(name: String, adUnit: BannerAdUnit?) {
        // The ad unit may be null, and null is forwarded as is rather than skipped.
        MaxBannerManager.updateNameToAdUnitMap(name, adUnit)
    }

    override fun getBannerAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Returns the base AdUnit type, not BannerAdUnit, so callers must cast if they need banner
        // members.
        return MaxBannerManager.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getBannerNameForAdUnitId(adUnitId: String): String? {
        return MaxBannerManager.getNameForAdUnitId(adUnitId)
    }

    override fun getBannerAdUnitForName(name: String): BannerAdUnit? {
        return MaxBannerManager.getAdUnitForName(name)
    }

    override fun getBannerAdUnitWithNullAdView(): BannerAdUnit? {
        return MaxBannerManager.getAdUnitWithNullAdView()
    }

    override fun getBannerNameToAdUnitMap(): HashMap<String, BannerAdUnit?> {
        // The banner map comes through a getter function, while the interstitial, video and app
        // open maps are read as manager properties; none is copied here.
        return MaxBannerManager.getNameToAdUnitMap()
    }

    /**
     * Counter read from MaxController; video and app open have no counterpart to it in this class.
     */
    override fun getBannerNumberOfAdUnitsInitialised(): Int {
        return MaxBannerManager.getNumberOfAdUnitsInitialised()
    }

    // -- Cache maps (interstitial) -------------------------------------------

    override fun updateInterstitialAdUnitIdToNameMap(adUnitId: String, name: String) {
        MaxInterstitialManager.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateInterstitialNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit?) {
        MaxInterstitialManager.updateNameToAdUnitMap(name, adUnit)
    }

    override fun getInterstitialAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return MaxInterstitialManager.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getInterstitialNameForAdUnitId(adUnitId: String): String? {
        return MaxInterstitialManager.getNameForAdUnitId(adUnitId)
    }

    override fun getInterstitialAdUnitForName(name: String): InterstitialAdUnit? {
        return MaxInterstitialManager.getAdUnitForName(name)
    }

    override fun getInterstitialAdUnitWithNullAdObj(): InterstitialAdUnit? {
        return MaxInterstitialManager.getAdUnitWithNullAdObj()
    }

    override fun getInterstitialAdUnitWithLastInitializedAdObj(): InterstitialAdUnit? {
        return MaxInterstitialManager.getAdUnitWithLastInitializedAdObj()
    }

    override fun getInterstitialNameToAdUnitMap(): HashMap<String, InterstitialAdUnit?> {
        return MaxInterstitialManager.nameToAdUnitMap
    }

    override fun getInterstitialNumberOfAdUnitsInitialised(): Int {
        // Read as a property, whereas the banner count above comes from a function call.
        return MaxInterstitialManager.numberOfAdUnitsInitialised
    }

    // -- Cache maps (video) --------------------------------------------------

    override fun updateVideoAdUnitIdToNameMap(adUnitId: String, name: String) {
        MaxRewardedManager.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateVideoNameToAdUnitMap(name: String, adUnit: RewardedAdUnit?) {
        MaxRewardedManager.updateNameToAdUnitMap(name, adUnit)
    }

    override fun getVideoAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return MaxRewardedManager.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getVideoNameForAdUnitId(adUnitId: String): String? {
        return MaxRewardedManager.getNameForAdUnitId(adUnitId)
    }

    override fun getVideoAdUnitForName(name: String): RewardedAdUnit? {
        return MaxRewardedManager.getAdUnitForName(name)
    }

    override fun getVideoNameToAdUnitMap(): HashMap<String, RewardedAdUnit?> {
        return MaxRewardedManager.nameToAdUnitMap
    }

    // -- Cache maps (app open) -----------------------------------------------

    override fun updateAppOpenAdUnitIdToNameMap(adUnitId: String, name: String) {
        AppOpenAdManager.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateAppOpenNameToAdUnitMap(name: String, adUnit: AppOpenAdUnit?) {
        AppOpenAdManager.updateNameToAdUnitMap(name, adUnit)
    }

    override fun getAppOpenAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AppOpenAdManager.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getAppOpenAdUnitForName(name: String): AppOpenAdUnit? {
        return AppOpenAdManager.getAdUnitForName(name)
    }

    override fun getAppOpenNameForAdUnitId(adUnitId: String): String? {
        return AppOpenAdManager.getNameForAdUnitId(adUnitId)
    }

    override fun getAppOpenNameToAdUnitMap(): HashMap<String, AppOpenAdUnit?> {
        return AppOpenAdManager.nameToAdUnitMap
    }
}
