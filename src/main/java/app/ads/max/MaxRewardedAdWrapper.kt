/*
 * Wraps one AppLovin MAX rewarded ad for a single ad unit name. Its listeners are built in init
 * from the owning RewardedAdManager and MaxAdsManager. The public load, show and destroy calls
 * post loadAd, showAd and destroyAd onto the UI thread of the activity held by ActivityHolder.
 * Loading always destroys the previous ad first, and both blocks are posted in order, so the old
 * instance is torn down before a new one is created. Readiness is read from the current ad, which
 * is null before the first load and after destroy.
 */
package app.ads.max

import adunit.AdUnit
import amazon.AmazonConfig
import amazon.AmazonRewardedBidder
import android.app.Activity
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import app.admon2.ActivityHolder
import ads.mediation.max.MaxAdsManager
import ads.mediation.max.MaxSdkManager
import ad.util.Logger2 as Logger

internal class MaxRewardedAdWrapper constructor(private val rewardedController:RewardedAdManager,private val maxAds: MaxAdsManager,  private val adUnitName: String) {
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * These have no initializer and are assigned once in init, then attached again to every new ad
     * instance that loadAd creates.
     */
    private var rewardedAdListener: MaxRewardedAdListener
    private var revenueListener: MaxAdRevenueListener
    /**
     * False when no ad exists yet or after destroy; otherwise it is the SDK's own ready flag.
     */
    val isRewardedAdLoaded: Boolean
        get() = rewardedAd?.isReady ?: false

    fun destroyRewardedAd() {
        Logger.d("BelvaVo:", "max: rewarded: destroyRewardedAd")
        try {
            // The catch below runs if no activity is held, because the !! throws, or if posting
            // itself fails. It then tears the ad down on the calling thread. Exceptions raised
            // inside the posted block are not caught here.
            ActivityHolder.getInstance().getActivity()!!.runOnUiThread {
                destroyAd(this@MaxRewardedAdWrapper)
            }
        } catch (ex: Exception) {
            Logger.d("BelvaVo:", "max: rewarded: Error during destroy, forcing cleanup: ${ex.message}")
            // Force cleanup even on error
            try {
                if (rewardedAd != null) {
                    rewardedAd!!.setListener(null)
                    rewardedAd!!.setRevenueListener(null)
                    rewardedAd!!.destroy()
                }
                rewardedAd = null
            } catch (innerEx: Exception) {
                Logger.d("BelvaVo:", "max: rewarded: Critical cleanup error: ${innerEx.message}")
                // Last resort - null the reference
                rewardedAd = null
            }
        }
    }

    /**
     * Returns true once destroy and load have been posted, not when an ad has loaded. Returns
     * false only if scheduling throws, for example when no activity is held.
     */
    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        try {
            // Clean up any existing ad first
            destroyRewardedAd()
            // Posted after the destroy. On the UI thread runOnUiThread runs at once, and from
            // other threads both blocks queue in order, so the old ad is gone before loadAd
            // replaces the reference.
            ActivityHolder.getInstance().getActivity()!!.runOnUiThread {
                loadAd(this, adUnit)
            }
        } catch (e: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", e)
            return false
        }
        return true
    }

    fun showRewardedAd(): Boolean {
        Logger.d("BelvaVo:", "max: rewarded: gotShowCall to rewarded: ${adUnitName}")
        // Readiness is checked on the caller's thread. True means the show was posted, not that
        // the ad has been displayed.
        if (rewardedAd != null && rewardedAd!!.isReady) {
            try {
                // The activity captured here is the same one passed to showAd inside the posted
                // block.
                val activity = ActivityHolder.getInstance().getActivity() ?: return false
                activity.runOnUiThread {
                    showAd(this@MaxRewardedAdWrapper, activity)
                }
            } catch (ex: Exception) {
                Logger.e("BelvaVo:", "Exception occurred", ex)
                return false
            }
            return true
        } else {
            return false
        }
    }

    fun loadAd(wrapper: MaxRewardedAdWrapper, adUnit: AdUnit) {
        try {
            wrapper.rewardedAd =
                MaxRewardedAd.getInstance(adUnit.adUnitId, ActivityHolder.getInstance().getActivity())
            wrapper.rewardedAd?.setListener(wrapper.rewardedAdListener)

            // The floor is compared as text, so only the exact string "0.0" skips it. A floor of
            // "0" or "0.00" is still set as an extra parameter.
            if (adUnit.cpmFloor != "0.0") {
                Logger.d("BelvaVo:", "max: loadRewardedAd: assigningFloorValue: ${adUnit.cpmFloor}")
                wrapper.rewardedAd?.setExtraParameter("jC7Fp", adUnit.cpmFloor)
            }

            wrapper.rewardedAd?.setRevenueListener(wrapper.revenueListener)
            // With Amazon rewarded ads enabled, the ad is handed to the bidder and loadAd is not
            // called here. Otherwise the ad loads straight away. The null check guards the !!
            // below.
            if (AmazonConfig.getInstance().isAmazonRVAdsEnabled && wrapper.rewardedAd != null) {
                Logger.d("BelvaVo:", "max: rewarded: APS enabled, loading APS bids: ${wrapper.adUnitName}")
                AmazonRewardedBidder.getInstance().getAmazonRewardedVideoBids(wrapper.rewardedAd!!)
            } else {
                wrapper.rewardedAd?.loadAd()
            }
        } catch (e: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", e)
        }
    }

    fun showAd(wrapper: MaxRewardedAdWrapper, activity: Activity) {
        try {
            Logger.d("BelvaVo:", "max: rewarded: showing rewarded ad")
            wrapper.rewardedAd?.showAd(wrapper.adUnitName,activity)
        } catch (e: Exception) {
            Logger.e("BelvaVo:", "Exception occurred", e)
        }
    }

    /**
     * Listeners are cleared before destroy. The reference is then nulled so that
     * isRewardedAdLoaded and showRewardedAd see no ad.
     */
    fun destroyAd(wrapper: MaxRewardedAdWrapper) {
        wrapper.rewardedAd?.let { rewardedAd ->
            rewardedAd.setListener(null)
            rewardedAd.setRevenueListener(null)
            rewardedAd.destroy()
        }
        wrapper.rewardedAd = null
    }

    /**
     * Runs after the property initializers. The ad listener is built from rewardedController and
     * the revenue listener from maxAds.
     */
    init {
        val maxSdkManager= MaxSdkManager
        rewardedAdListener = maxSdkManager.getRewardedAdListener(rewardedController)
        revenueListener = maxSdkManager.getRevenueListener(maxAds)
    }
}
