/*
 * Wraps one Google Mobile Ads RewardedAd for a single ad unit name and reports its life cycle to
 * RewardedController. A load builds a request and starts RewardedAd.load on the UI thread; the
 * lazily built load callback then stores the ad, attaches the full-screen callback and paid
 * listener, and marks it loaded. A show is accepted only while an ad is loaded and not yet shown.
 * Dismissal, show failure and load failure go through destroyRewardedAd, which detaches listeners
 * and resets every flag before the next load.
 */
package ads.admob.rewarded

import adunit.AdUnit
import ad.util.Logger2 as Logger
import admob.AdmobFunctionality
import android.app.Activity
import app.admon2.ActivityHolder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedModel(private val rewardedController: RewardedController, private val adUnitName: String) {
    /**
     * Written by SDK callbacks and cleanup, and read in showRewardedAd before its work is posted
     * to the UI thread.
     */
    @Volatile
    private var rewardedAd: RewardedAd? = null

    /**
     * Set only in onAdLoaded and cleared by destroyRewardedAd; the controller checks it through
     * isRewardedAdLoaded before showing.
     */
    private var rewardedAdLoaded: Boolean = false
    /**
     * Set when a show is posted and again when the ad is on screen; reset by a new load or by
     * destroyRewardedAd.
     */
    private var rewardShown: Boolean = false

    /**
     * Built lazily by their getters and dropped in destroyRewardedAd, so each load gets fresh
     * listener objects.
     */
    private var loadCallback: RewardedAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null
    private var paidEventListener: OnPaidEventListener? = null

    /**
     * Detaches the ad on the UI thread through clearAd; if no activity is held, checkNotNull
     * throws and the same detach runs on the current thread instead. The resets after the try run
     * in every case, at once, while clearAd may still be queued when called off the UI thread.
     */
    private fun destroyRewardedAd() {
        Logger.d(LOG_TAG, "admob: rewarded: destroyRewardedAd")
        try {
            val activity = ActivityHolder.getInstance().activity
            checkNotNull(activity)
            activity.runOnUiThread {
                clearAd()
            }
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "admob: rewarded: Error during destroy, forcing cleanup", e)
            try {
                rewardedAd?.let { ad ->
                    ad.fullScreenContentCallback = null
                    ad.onPaidEventListener = null
                }
                rewardedAd = null
            } catch (e: Exception) {
                Logger.e(LOG_TAG, "admob: rewarded: Critical cleanup error: " + e.message)
            }
        }

        loadCallback = null
        fullScreenCallback = null
        paidEventListener = null
        rewardedAdLoaded = false
        rewardShown = false
        System.gc()
    }

    /**
     * Dismissal and show failure destroy the ad before telling the controller, so
     * isRewardedAdLoaded is already false when the manager hears of it.
     */
    private fun getFullScreenCallback(): FullScreenContentCallback {
        if (fullScreenCallback == null) {
            fullScreenCallback =
                object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        Logger.d(LOG_TAG, "admob: rewarded: onAdClicked")
                        rewardedController.onAdClicked(adUnitName)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Logger.d(LOG_TAG, "admob: rewarded: onAdDismissedFullScreenContent")
                        destroyRewardedAd()
                        rewardedController.onAdClosed(adUnitName)
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Logger.d(
                            LOG_TAG, "admob: rewarded: onAdFailedToShowFullScreenContent: " +
                                    adError.message
                        )
                        destroyRewardedAd()
                        rewardedController.onAdDisplayFailed(adUnitName, adError.message)
                    }

                    override fun onAdImpression() {
                        Logger.d(LOG_TAG, "admob: rewarded: onAdImpression")
                        // rewardedAd can be null once cleared, so getAdInfoFromAdObj may receive
                        // null here.
                        val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                        rewardedController.onAdImpression(adUnitName, adInfo)
                    }

                    override fun onAdShowedFullScreenContent() {
                        Logger.d(LOG_TAG, "admob: rewarded: onAdShowedFullScreenContent")
                        rewardShown = true
                        val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                        rewardedController.onAdOpened(adUnitName, adInfo)
                    }
                }
        }

        return fullScreenCallback!!
    }

    /**
     * The ad is stored and its listeners attached before the controller is told, so a show
     * requested from onAdLoaded finds it ready.
     */
    private fun getLoadCallback(): RewardedAdLoadCallback {
        if (loadCallback == null) {
            loadCallback =
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Logger.d(LOG_TAG, "admob: rewarded: onAdFailedToLoad: " +
                                adUnitName + " error: " + loadAdError.message)
                        destroyRewardedAd()
                        rewardedController.onAdFailedToLoad(adUnitName, loadAdError.message)
                    }

                    override fun onAdLoaded(ad: RewardedAd) {
                        Logger.d(LOG_TAG, "admob: rewarded: onAdLoaded")
                        rewardedAd = ad
                        rewardedAdLoaded = true
                        // A new ad may be shown once, so an earlier show mark is cleared.
                        rewardShown = false
                        rewardedAd?.fullScreenContentCallback = getFullScreenCallback()

                        val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                        rewardedAd?.setOnPaidEventListener(getPaidEventListener())
                        rewardedController.onAdLoaded(adUnitName, adInfo)
                        System.gc()
                    }
                }
        }
        return loadCallback!!
    }

    private fun getPaidEventListener(): OnPaidEventListener {
        if (paidEventListener == null) {
            paidEventListener =
                OnPaidEventListener { adValue: AdValue ->
                    Logger.d(LOG_TAG, "adRevenueReceived for rewarded")
                    val adInfo = AdmobFunctionality
                        .getAdInfoFromAdObj(rewardedAd?.responseInfo)
                    Logger.d(
                        LOG_TAG, "adRevenueReceived value:" +
                                adValue.valueMicros + " " +
                                adValue.currencyCode + " " +
                                adValue.precisionType
                    )
                    // valueMicros counts millionths of the currency unit; for example, 25000
                    // becomes 0.025.
                    val adRevenue = adValue.valueMicros.toDouble() / 1000000
                    rewardedController.onRevenuePaid(adUnitName, adRevenue, adInfo)
                }
        }
        return paidEventListener!!
    }

    val isRewardedAdLoaded: Boolean
        get() = rewardedAdLoaded

    /**
     * True only means the load was posted; false when no activity is held, the unit is null, or
     * posting throws, which also destroys the current ad.
     */
    fun loadRewardedAd(adUnit: AdUnit?): Boolean {
        try {
            val activity = ActivityHolder.getInstance().activity
            if (activity == null) {
                return false
            }
            if (adUnit == null) {
                val tag = "admob: rewarded: adUnitId is empty, returning. : $adUnitName"
                Logger.d(LOG_TAG, tag)
                return false
            }
            activity.runOnUiThread { loadAdOnUiThread(adUnit, activity) }
        } catch (e: Exception) {
            destroyRewardedAd()
            val tag = "admob: rewarded: error - " + e.message
            Logger.d(LOG_TAG, tag)
            return false
        }
        return true
    }

    fun showRewardedAd(): Boolean {
        val tag = "admob: rewarded: gotShowCall to rewarded: $adUnitName"
        Logger.d(LOG_TAG, tag)
        // Only an ad delivered through onAdLoaded can be shown; a second show before a reload
        // is refused once the first show has been posted.
        if (rewardedAd != null && rewardedAdLoaded && !rewardShown) {
            try {
                val activity = ActivityHolder.getInstance().activity ?: return false
                rewardShown = true
                activity.runOnUiThread { showAdOnUiThread(activity) }
                return true
            } catch (e: java.lang.Exception) {
                val tag1 = "admob: rewarded: gotShowCall to rewarded: exception " + e
                Logger.d(LOG_TAG, tag1)
                destroyRewardedAd()
                return false
            }
        }
        return false
    }

    private fun clearAd() {
        rewardedAd?.let { ad ->
            ad.fullScreenContentCallback = null
            ad.onPaidEventListener = null
        }
        rewardedAd = null
    }

    /**
     * destroyRewardedAd runs after the request is built and nulls the load callback, so
     * getLoadCallback creates a new one for this load.
     */
    private fun loadAdOnUiThread(adUnit: AdUnit, activity: Activity) {
        val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(
            adUnit.cpmFloor, adUnitName
        )
            .build()
        destroyRewardedAd()
        RewardedAd.load(activity, adUnit.adUnitId, adRequest, this.getLoadCallback())
    }

    /**
     * If show throws, the ad is destroyed and no controller callback is made from here.
     */
    private fun showAdOnUiThread(activity: Activity) {
        try {
            System.gc()
            Logger.d(LOG_TAG, "admob: rewarded: showing rewarded ad")
            rewardedAd?.show(activity) { rewardItem: RewardItem ->
                onRewardEarned(
                    rewardItem
                )
            }
            rewardShown = true
        } catch (e: Exception) {
            Logger.d(LOG_TAG, "admob: rewarded: gotShowCall to rewarded: exception: $e")
            destroyRewardedAd()
        }
    }

    /**
     * Invoked by the reward listener passed to show; amount and type reach the controller as
     * given.
     */
    private fun onRewardEarned(rewardItem: RewardItem) {
        val tag = "admob: rewarded: user earned reward: " +
                rewardItem.amount + " " + rewardItem.type
        Logger.d(LOG_TAG, tag)
        rewardedController.onUserEarnedReward(adUnitName, rewardItem.amount, rewardItem.type)
    }
}
