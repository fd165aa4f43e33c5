package belvavo

import ad.util.Logger2
import adunit.AdUnit

/**
 * The banner of multi mediation: the banner units of both mediators, the one in view and whether
 * the game wants a banner on screen. A show puts the best loaded unit (highest revenue) in view;
 * a unit that loads later while the game wants a banner takes over when it pays more.
 */
class BelvaVoBannerController(private val decisionMaker: BelvaVoDecisionMaker) : BelvaVoAdTypeController(2) {
    /** The unit whose banner is on screen, "" for none. */
    @Volatile
    var adUnitNameInView: String = ""

    /** The game asked for a banner and has not hidden it since. */
    @Volatile
    private var bannerRequested: Boolean = false

    @Synchronized
    fun showBanner(): Boolean {
        bannerRequested = true
        val best = decisionMaker.getBestLoadedAdUnit(this) ?: run {
            Logger2.d(TAG, "banner: no banner loaded to show")
            return false
        }
        if (best.name == adUnitNameInView) return true
        return showAdUnit(best)
    }

    /**
     * Takes the banner in view off the screen; hiddenByGame also stops later loads from showing
     * one. False when none was in view.
     */
    @Synchronized
    fun hideBanner(hiddenByGame: Boolean): Boolean {
        if (hiddenByGame) bannerRequested = false
        val name = adUnitNameInView
        if (name.isEmpty()) return false
        adUnitNameInView = ""
        val adUnit = decisionMaker.getAdUnitForAdUnitName(name) ?: return false
        Logger2.d(TAG, "banner: hiding $name")
        return decisionMaker.hideBannerOnMediator(adUnit)
    }

    /** A banner unit loaded: it goes on screen when the game wants a banner and it pays more. */
    @Synchronized
    fun onBannerLoaded(adUnit: AdUnit) {
        if (!bannerRequested || adUnit.name == adUnitNameInView) return
        val inView = decisionMaker.getAdUnitForAdUnitName(adUnitNameInView)
        if (inView == null || !inView.loaded || adUnit.revenue > inView.revenue) showAdUnit(adUnit)
    }

    /** The unit in view could not stay on screen. */
    @Synchronized
    fun onBannerFailed(adUnitName: String) {
        if (adUnitName == adUnitNameInView) adUnitNameInView = ""
    }

    private fun showAdUnit(adUnit: AdUnit): Boolean {
        val previous = decisionMaker.getAdUnitForAdUnitName(adUnitNameInView)
        val shown = decisionMaker.showOnMediator(adUnit)
        Logger2.d(TAG, "banner: show ${adUnit.name}: $shown")
        if (shown) {
            // The new banner has taken the shared container; the previous one stops as well.
            if (previous != null && previous.name != adUnit.name) decisionMaker.hideBannerOnMediator(previous)
            adUnitNameInView = adUnit.name
        }
        return shown
    }
}
