/*
 * Puts a cached ad's view into this ad view, then schedules a refresh, counts a show for the ad
 * unit and may report the load with its bid price. Errors while attaching the view or counting the
 * show are logged, and the later steps still run; retryOnFail is cleared last.
 */
package ads.loader

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import ads.fullscreen.AdConfig
import ads.fullscreen.loadIntoGroup
import ads.fullscreen.CachedAd
import ads.fullscreen.ErrorLogger
import ads.fullscreen.calculateBidPrice
import util.stackTraceLines as trim
import tech.jalvalor.core_sdk.ads.CrackleRelativeAdView
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.UserAdUnitData
import tech.jalvalor.core_sdk.core.AdRegistry

suspend fun CrackleRelativeAdView.addAdViewAction(cacheAd: CachedAd, adUnit: AdUnitInfo) {
	try {
		this.removeAllViews()
		val adViewAd = (cacheAd.content as? List<*>)?.firstOrNull() as? ViewGroup
		val adView = if (adViewAd != null) {
			val parent = adViewAd.parent as? ViewGroup
			// Android rejects a child that already has a parent, so the view is detached before
			// addView.
			parent?.removeView(adViewAd)
			if (AdConfig.features.enabled) {
				cacheAd.sspId.takeIf { it != "3" && it != "14" && it != "10" }?.let {
					this.loadIntoGroup(this.context, it)
				}
			}


			// Existing RelativeLayout params are kept and this view's gravity is set to center;
			// any other params are replaced by wrap-content FrameLayout params with center
			// gravity.
			val layoutParams =
				(this.layoutParams as? RelativeLayout.LayoutParams)?.also { setGravity(Gravity.CENTER) } ?: FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				).apply { gravity = Gravity.CENTER }

			this.layoutParams = layoutParams


			adViewAd
		} else RelativeLayout(this.context)
		this.addView(adView)
	} catch (th: Throwable) {
		ErrorLogger.log(th.trim(10).joinToString("\n"), "ADD_AD_VIEW_EXCEPTION")
	}

    this.scheduleRefresh()

	if (!this.floorPriceSet.get()) {
		try {
			val adUnitData =
					AdConfig.userData.adUnits.find { it.adUnitId == adUnit.id }

			if (adUnitData != null) {
				adUnitData.run {
					showsCount++
				}
			} else {
				AdConfig.userData.adUnits.add(UserAdUnitData(adUnit.id, showsCount = 1L))
			}
		} catch (e: Throwable) {
			ErrorLogger.log(e.trim(10).joinToString("\n"), "AD_RET_BAN_REL_MEDIATION_EXCEPTION")
		}
	}


    if(this.retryOnFail.get() || AdRegistry.key.isEmpty()) {
        this.listener?.onAdLoaded(cacheAd.calculateBidPrice(this.currentPrice))
    }

    this.retryOnFail.set(false)
}
