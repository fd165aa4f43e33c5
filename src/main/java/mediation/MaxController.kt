/*
 * Places and controls AppLovin MAX banner views for banner ad units, keeping one MaxAdView per ad
 * unit id inside the current activity's content frame. Callers register names and units through
 * the two public map setters, then call createAdView, which builds the view, sizes it and hooks it
 * to the shared event bridge. After that, load, setDynamicBids, show, hide, changePosition and
 * stopAutoRefresh find the view by ad unit id and report or log when none exists yet. View changes
 * are posted to the UI thread, and a single transparent overlay view is shared by all top-placed
 * banners.
 */
package mediation

import adunit.AdUnit
import adunit.BannerAdUnit
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import amazon.AmazonBidder
import ads.max.bridge.MaxAdEventBridge
import ad.util.Utils as AdUtils
import ad.util.Logger2 as Logger
import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import java.lang.ref.WeakReference

object MaxController {
    /**
     * Filled only through updateAdUnitIdToNameMap; getAdUnitForAdUnitId resolves an id to a unit
     * by going through this map and then nameToAdUnit.
     */
    private val adUnitIdToName = HashMap<String, String?>()
    private val nameToAdUnit = HashMap<String, BannerAdUnit?>()
    /**
     * One view per ad unit id, written only by updateAdUnitIdToViewMap; a missing entry is what
     * every public operation treats as "not created yet".
     */
    private val adUnitIdToView = HashMap<String, MaxAdView>()

    /**
     * Status bar height in pixels, captured by the window insets listener in createAdView; stays 0
     * until that listener fires, and it is never set below API 28.
     */
    private var topInset: Int = 0
    /**
     * Weak, so once the overlay is garbage collected the getter yields null and the next
     * top-placed attachAdView creates a fresh overlay.
     */
    private var overlayViewRef: WeakReference<View>? = null

    private val overlayView: View? get() = overlayViewRef?.get()


    /**
     * Rebuilds full-width layout params at the adaptive banner height and applies the same params
     * object to both the ad view and the overlay, so the overlay always covers the banner.
     */
    fun changePosition(adUnit: BannerAdUnit, showAtTop: Boolean) {
        getAdViewForAdUnitId(adUnit.adUnitId)
            ?.let {
            val activity = ActivityHolder.instance.getActivity()!!
            val adHeight =
                MaxAdFormat.BANNER.getAdaptiveSize(activity).height
            val heightPixels = AppLovinSdkUtils.dpToPx(activity, adHeight)
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels)

            if (showAtTop) {
                params.gravity = Gravity.TOP
                // Pushes the banner below the status bar; if the insets listener has not fired,
                // the margin is 0.
                params.topMargin = topInset
            } else {
                params.gravity = Gravity.BOTTOM
            }

                activity.runOnUiThread(Runnable {
                    applyLayoutParams(it, params)
                })


        } ?: Logger.w("Mediation: Max:", "MaxBanners: adView not present for banner in changePosition")
    }

    /**
     * Does nothing when a view already exists for the id, so repeated calls for the same unit keep
     * the first view.
     */
    fun createAdView(adUnit: BannerAdUnit, showAtTop: Boolean) {
        var maxAdView = getAdViewForAdUnitId(adUnit.adUnitId)
        if (maxAdView != null) {
            return
        }

        val activity = ActivityHolder.instance.getActivity()!!
        maxAdView = MaxAdView(
            adUnit.adUnitId, MaxAdViewConfiguration.builder()
                .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                .build()
        )

        maxAdView.setPlacement(adUnit.name)

        // The refresh-rate override applies only when the feature is enabled, the phase is at
        // least 2 and the rate is positive; for example, a rate of 30 sends "30".
        if (AdmonSdk.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            val currentPhase = AdmonSdk.instance.featureController.limitedAdTypesInit.currentPhase
            val bannerRefreshRate = AdmonSdk.instance.featureController.limitedAdTypesInit.bannerRefreshRate

            if (currentPhase >= 2) {
                if (bannerRefreshRate > 0) {
                    maxAdView.setExtraParameter("ad_refresh_seconds", bannerRefreshRate.toString())
                }
            }
        }

        maxAdView.setBackgroundColor(
            activity.getResources().getColor(
            android.R.color.transparent,
            activity.getTheme()
        ))

        val adHeight =
            MaxAdFormat.BANNER.getAdaptiveSize(activity).height
        val heightPixels = AppLovinSdkUtils.dpToPx(activity, adHeight)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPixels
        )

        // Gravity and the insets margin follow this config flag, while the showAtTop argument only
        // decides whether attachAdView sets up the overlay.
        val showAtTopFlag = AdmonSdk.instance.admonConfig.mediationBannerPlacementAtTop()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val rootView = activity.getWindow().decorView
            // Remember the top inset once, then stop listening
            rootView.setOnApplyWindowInsetsListener { _: View, insets: WindowInsets ->
                topInset = insets.systemWindowInsetTop
                if (showAtTopFlag) {
                    params.topMargin = topInset
                }
                activity.getWindow().decorView.setOnApplyWindowInsetsListener(null)
                insets
            }
        }

        if (showAtTopFlag) {
            params.gravity = Gravity.TOP
        } else {
            params.gravity = Gravity.BOTTOM
        }
        maxAdView.setLayoutParams(params)
        // Attachment is posted to the UI thread, so the view is registered in the map below before
        // it is in the hierarchy.
        activity.runOnUiThread(Runnable {
            attachAdView(activity, maxAdView, showAtTop, params)
        })

        // Set event bridge
        val bridge = MaxAdEventBridge.shared
        maxAdView.setRevenueListener(bridge)
        maxAdView.setListener(bridge)
        maxAdView.setAdReviewListener(bridge)
        maxAdView.setRequestListener(bridge)

        // Registering the view last means lookups return null for the unit until setup above has
        // finished.
        updateAdUnitIdToViewMap(adUnit.adUnitId, maxAdView)
    }


    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        var name = getNameForAdUnitId(adUnitId)
        if (name == null) {
            return null
        }

        return getAdUnitForName(name)
    }


    /**
     * A name registered with a null unit returns null, just like an unknown name.
     */
    fun getAdUnitForName(name: String): BannerAdUnit? {
        if (!nameToAdUnit.containsKey(name)){
            return null
        }
        return nameToAdUnit[name]
    }


    /**
     * Names are sorted first, so the choice does not depend on hash order. For example, with names
     * b and a, where a already has a view and b does not, this returns b's unit. The result is
     * re-resolved through adUnitIdToName, so a unit whose id is not registered there yields null.
     */
    fun getAdUnitWithNullAdView(): BannerAdUnit? {
        var adUnitId = ""
        var adUnit: BannerAdUnit? = null
        // first ad unit, by sorted name, whose ad view has not been created yet
        var names = getNameToAdUnitMap().keys.toMutableList()
        names.sort()

        for (nameKey in names) {
            adUnit = getAdUnitForName(nameKey)
            if (adUnit == null) {
                continue
            }
            if (getAdViewForAdUnitId(adUnit.adUnitId) == null) {
                adUnitId = adUnit.adUnitId
                break
            }
        }

        return getAdUnitForAdUnitId(adUnitId) as BannerAdUnit?
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        if (!adUnitIdToName.containsKey(adUnitId)){
            return null
        }
        return adUnitIdToName[adUnitId]
    }


    fun getNameToAdUnitMap() = nameToAdUnit


    /**
     * The result equals the number of entries in adUnitIdToView, that is, the number of views
     * createAdView has made.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        var sum = 0

        // Return created ad view count
        try {
            for (view in adUnitIdToView.entries) {
                sum++
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: Exception in calculating number of adUnits initialized", e)
        }

        return sum
    }


    /**
     * Returns false only when no view exists. Hiding also stops auto refresh, so a hidden banner
     * does not keep refreshing.
     */
    fun hide(adUnit: BannerAdUnit): Boolean {
        getAdViewForAdUnitId(adUnit.adUnitId)?.let { maxAdView ->
            val activity = ActivityHolder.instance.getActivity()!!
            activity.runOnUiThread(Runnable {
                hideAdView(maxAdView)
            })
        } ?: run {
            Logger.w("Mediation: Max:", "MaxBanners: adView not present for banner in hide")
            // Returns from hide itself, not only from the run block.
            return false
        }
        return true
    }



    fun hideOverlay() {
        val activity = ActivityHolder.instance.getActivity() ?: return
        activity.runOnUiThread(Runnable {
            hideOverlayView()
        })
    }


    /**
     * With isDTB the view is handed to AmazonBidder instead of calling loadAd here. The optional
     * refresh stop is posted to the UI thread after the load has been started.
     */
    fun load(adUnit: BannerAdUnit, isDTB: Boolean, doStopInOnLoad: Boolean): Boolean {
        getAdViewForAdUnitId(adUnit.adUnitId)?.let { maxAdView ->
            if (isDTB) {
                AmazonBidder.getAmazonBannerBids(maxAdView)
            } else {
                maxAdView.loadAd()
            }
            if (doStopInOnLoad) {
                val activity = ActivityHolder.instance.getActivity()!!
                activity.runOnUiThread(Runnable {
                    stopRefreshAfterLoad(maxAdView)
                })
            }
        } ?: run {
            Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in load ${adUnit.name}")
            return false
        }
        return true
    }


    private fun getAdViewForAdUnitId(adUnitId: String): MaxAdView? {
        if (!adUnitIdToView.containsKey(adUnitId)){
            return null
        }
        return adUnitIdToView[adUnitId]
    }

    /**
     * An empty ceiling becomes "1000.0" and an empty floor becomes "0.0"; a null value stays null
     * and is then filtered by AdUtils.isValidString. Each value passes only if that check accepts
     * it, and is sent under its own extra-parameter key.
     */
    fun setDynamicBids(adUnit: BannerAdUnit,cpmCeil: String?, cpmFloor: String?, disablePrecache: Boolean): Boolean {
        val maxAdView = getAdViewForAdUnitId(adUnit.adUnitId)
        if (maxAdView == null) {
            Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in set dynamic bids ${adUnit.name}")
            return false
        }

        val ceilValue = if (cpmCeil == "") "1000.0" else cpmCeil
        val floorValue = if (cpmFloor == "") "0.0" else cpmFloor

        if (AdUtils.isValidString(ceilValue)) {
            maxAdView.setExtraParameter("mCv4b", ceilValue)
        }
        if (AdUtils.isValidString(floorValue)) {
            maxAdView.setExtraParameter("jC7Fp", floorValue)
        }

        // The disable_precache parameter is only ever set here, never cleared.
        if(disablePrecache==true)
        maxAdView.setExtraParameter("disable_precache", "true")

        updateAdUnitIdToViewMap(adUnit.adUnitId, maxAdView)
        return true
    }


    /**
     * The posted runnables run in posting order on the main thread, so visibility is set before
     * refresh is stopped or started. With doStopInOnShow the banner stays visible on its current
     * ad.
     */
    fun show(adUnit: BannerAdUnit, doStopInOnShow: Boolean): Boolean {
        getAdViewForAdUnitId(adUnit.adUnitId)?.let { maxAdView ->
            var activity = ActivityHolder.instance.getActivity()!!
            activity.runOnUiThread(Runnable {
                showAdView(maxAdView)
            })

            if (doStopInOnShow) {
                activity = ActivityHolder.instance.getActivity()!!
                activity.runOnUiThread(Runnable {
                    stopRefreshAndShow(maxAdView)
                })
            } else {
                activity = ActivityHolder.instance.getActivity()!!
                activity.runOnUiThread(Runnable {
                    startRefresh(maxAdView)
                })
            }
        } ?: run {
            Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in show")
            return false
        }
        return true
    }


    fun showOverlay() {
        val activity = ActivityHolder.instance.getActivity() ?: return
        activity.runOnUiThread(Runnable {
            showOverlayView()
        })
    }


    fun stopAutoRefresh(adUnit: BannerAdUnit) {
        getAdViewForAdUnitId(adUnit.adUnitId)?.let { maxAdView ->
            var activity = ActivityHolder.instance.getActivity()!!
            activity.runOnUiThread(Runnable {
                stopRefreshInternal(maxAdView)
            })
        } ?: run {
            Logger.e("Mediation: Max:", "MaxBanners: adView not present for banner in stopAutoRefresh")
        }
    }



    /**
     * Returns quietly if the activity has no content view, leaving the ad view registered but
     * unattached.
     */
    private fun attachAdView(
        activity: Activity,
        maxAdView: MaxAdView,
        showAtTop: Boolean,
        params: FrameLayout.LayoutParams
    ) {
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The ad view is added before the overlay, so the overlay sits above it in z-order.
        rootView.addView(maxAdView)

        if (showAtTop) {
            val currentOverLayView = overlayView
            if (currentOverLayView == null) {
                // Top overlay, starts hidden
                val overlay = View(activity)
                overlay.setBackgroundColor(activity.getResources().getColor(
                    android.R.color.transparent,
                    activity.getTheme()
                ))
                // Clickable, so when shown it takes the touches that would otherwise reach the
                // banner underneath.
                overlay.isClickable = true
                // Hidden until showOverlay is called.
                overlay.visibility = View.GONE
                overlay.layoutParams = params
                rootView.addView(overlay)
                overlayViewRef = WeakReference(overlay)
            } else {
                currentOverLayView.layoutParams = params
                // Reparents an existing overlay to this activity's content view and moves it to
                // the top of the z-order. An overlay with no parent only gets the new params and
                // is not added.
                if (currentOverLayView.getParent() != null) {
                    //remove the view first and add it again
                    (currentOverLayView.getParent() as ViewGroup).removeView(currentOverLayView)
                    rootView.addView(currentOverLayView)
                }
            }
        }
    }

    private fun hideAdView(maxAdView: MaxAdView) {
        maxAdView.visibility = View.GONE
        maxAdView.stopAutoRefresh()
    }

    private fun hideOverlayView() {
        overlayView?.let {
            it.visibility = View.GONE
        }
    }

    private fun stopRefreshAfterLoad(maxAdView: MaxAdView) {
        maxAdView.stopAutoRefresh()
    }

    private fun showAdView(maxAdView: MaxAdView) {
        maxAdView.visibility = View.VISIBLE
    }

    private fun stopRefreshAndShow(maxAdView: MaxAdView) {
        maxAdView.stopAutoRefresh()
    }

    private fun startRefresh(maxAdView: MaxAdView) {
        maxAdView.startAutoRefresh()
    }

    private fun showOverlayView() {
        overlayView?.let {
            it.visibility = View.VISIBLE
        }
    }

    private fun stopRefreshInternal(maxAdView: MaxAdView) {
        maxAdView.stopAutoRefresh()
    }


    private fun applyLayoutParams(maxAdView: MaxAdView, params: FrameLayout.LayoutParams) {
        maxAdView.layoutParams = params
        overlayView?.let {
            it.layoutParams = params
        }
    }


    /**
     * Writes the entry, then reads it back; an error is logged if the stored name fails
     * AdUtils.isValidString or differs from the one given. The entry stays in the map either way.
     */
    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToName.put(adUnitId, name)
        var nameOfAdUnit = adUnitIdToName.get(adUnitId)
        if (!AdUtils.isValidString(nameOfAdUnit) || nameOfAdUnit != name) {
            Logger.e("Mediation: Max:", "MaxBanners: Banner updateAdUnitIdToNameMap could not write to map")
        }
    }

    /**
     * Passing a null unit stores it and then logs the error, because the read-back value is null.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: BannerAdUnit?) {
        nameToAdUnit.put(name, adUnit)
        var adUnitReturned = nameToAdUnit.get(name)
        if (adUnitReturned == null || adUnitReturned !== adUnit) {
            Logger.e("Mediation: Max:", "MaxBanners: Banner updateNameToAdUnitMap could not write to map")
        }
    }

    /**
     * Compares by identity, so only the exact instance given counts as written. setDynamicBids
     * calls this again with the same view, which leaves the map unchanged.
     */
    private fun updateAdUnitIdToViewMap(adUnitId: String, maxAdViewLocal: MaxAdView) {
        adUnitIdToView.put(adUnitId, maxAdViewLocal)
        var adView = adUnitIdToView.get(adUnitId)
        if (adView == null || adView !== maxAdViewLocal) {
            Logger.e("Mediation: Max:", "MaxBanners: Banner updateAdUnitIdToViewMap could not write to map")
        }
    }
}
