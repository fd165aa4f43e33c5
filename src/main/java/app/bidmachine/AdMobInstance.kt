package app.bidmachine

import ad.util.Logger2
import ad.util.Utils as AdUtils
import admob.AdmobAdsManager
import admob.AdmobFunctionality
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * The AdMob post-bid network ("am"): one interstitial (ad type 1) and one rewarded (3) AdMob ad,
 * requested with the floor as the AdMob floor extra. AdMob tells no price on load, so a loaded ad
 * is worth its floor; the impression is reported with the value of its paid event. In automation
 * mode a configured CPM ("PB_IT_Admob" / "PB_RV_Admob") replaces both. Events carry the request id
 * of the latest load; AdMob has no loss notice, so a loss is only logged.
 */
class AdMobInstance : AdNetwork {
    @Volatile
    private var interstitialAd: InterstitialAd? = null

    @Volatile
    private var rewardedAd: RewardedAd? = null

    var itLoadedRevenue: Double = 0.0
    var rvLoadedRevenue: Double = 0.0

    /** Shared by both ad types, like the other post-bid networks: the latest load wins. */
    var instanceRequestId: Int = -1

    private var itCallbacks: NetworkCallbacks? = null
    private var rvCallbacks: NetworkCallbacks? = null
    private var userRewarded = false

    override fun getRequestId(): Int = instanceRequestId

    override fun initialize(networkCallbacks: NetworkCallbacks): Boolean {
        return try {
            if (isInitialized()) {
                networkCallbacks.onSdkInitialized("am")
                return true
            }
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            Logger2.d(TAG, "Admob: initializing now")
            MobileAds.initialize(activity) {
                Logger2.d(TAG, "Admob: initializing success")
                sdkInitialized = true
                networkCallbacks.onSdkInitialized("am")
            }
            true
        } catch (e: Exception) {
            Logger2.e(TAG, "Exception occurred", e)
            false
        }
    }

    private fun automationRevenue(adType: Int): Double? {
        if (!AdmonSdk.instance.isAutomationRunning) return null
        val cpm = AdmonSdk.getInstance().getDalvaVelAdUnitCpm(if (adType == 1) "PB_IT_Admob" else "PB_RV_Admob")
        return if (cpm.isNotEmpty()) cpm.toDouble() / 1000 else null
    }

    override fun isAdLoaded(adType: Int): Boolean = when (adType) {
        1 -> interstitialAd != null && (!AdmonSdk.instance.isAutomationRunning || itLoadedRevenue != 0.0)
        3 -> rewardedAd != null && (!AdmonSdk.instance.isAutomationRunning || rvLoadedRevenue != 0.0)
        else -> false
    }

    override fun isAdActive(adType: Int): Boolean = isAdLoaded(adType)

    override fun getRevenue(adType: Int): Double = when (adType) {
        1 -> itLoadedRevenue
        3 -> rvLoadedRevenue
        else -> 0.0
    }

    override fun loadBannerAd(networkPlacementId: String): Boolean = false

    override fun showBannerAd(networkPlacementId: String): Boolean = false

    override fun loadInterstitialAd(networkPlacementId: String, floorPrice: Double, requestId: Int, networkCallbacks: NetworkCallbacks): Boolean {
        return try {
            if (!isInitialized()) return false
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            instanceRequestId = requestId
            itCallbacks = networkCallbacks
            // The floor is per impression; the AdMob extra takes it as CPM.
            val request = AdmobFunctionality.createAdRequestWithConsentParams(
                AdUtils.toNonScientificString(floorPrice * 1000), "PB_IT_Admob"
            ).build()
            activity.runOnUiThread {
                InterstitialAd.load(activity, networkPlacementId, request, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        itLoadedRevenue = automationRevenue(1) ?: floorPrice
                        ad.fullScreenContentCallback = fullScreenCallback(1, networkPlacementId)
                        ad.setOnPaidEventListener { value ->
                            itLoadedRevenue = automationRevenue(1) ?: (value.valueMicros.toDouble() / 1000000)
                            itCallbacks?.onAdDisplayed(networkPlacementId, itLoadedRevenue, "admob", instanceRequestId)
                        }
                        itCallbacks?.onAdLoaded(networkPlacementId, itLoadedRevenue, "am", ad.responseInfo?.responseId)
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        itCallbacks?.onAdLoadFailed(networkPlacementId, "am", loadAdError.message, instanceRequestId)
                    }
                })
            }
            true
        } catch (e: Exception) {
            Logger2.e(TAG, "Exception occurred", e)
            false
        }
    }

    override fun loadRewardedAd(networkPlacementId: String, floorPrice: Double, requestId: Int, networkCallbacks: NetworkCallbacks): Boolean {
        return try {
            if (!isInitialized()) return false
            val activity = ActivityHolder.getInstance().getActivity() ?: return false
            instanceRequestId = requestId
            rvCallbacks = networkCallbacks
            val request = AdmobFunctionality.createAdRequestWithConsentParams(
                AdUtils.toNonScientificString(floorPrice * 1000), "PB_RV_Admob"
            ).build()
            activity.runOnUiThread {
                RewardedAd.load(activity, networkPlacementId, request, object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        rvLoadedRevenue = automationRevenue(3) ?: floorPrice
                        ad.fullScreenContentCallback = fullScreenCallback(3, networkPlacementId)
                        ad.setOnPaidEventListener { value ->
                            rvLoadedRevenue = automationRevenue(3) ?: (value.valueMicros.toDouble() / 1000000)
                            rvCallbacks?.onAdDisplayed(networkPlacementId, rvLoadedRevenue, "admob", instanceRequestId)
                        }
                        rvCallbacks?.onAdLoaded(networkPlacementId, rvLoadedRevenue, "am", ad.responseInfo?.responseId)
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        rvCallbacks?.onAdLoadFailed(networkPlacementId, "am", loadAdError.message, instanceRequestId)
                    }
                })
            }
            true
        } catch (e: Exception) {
            Logger2.e(TAG, "Exception occurred", e)
            false
        }
    }

    /** Full-screen events of the type's ad; the reward goes out right before the hide. */
    private fun fullScreenCallback(adType: Int, networkPlacementId: String) = object : FullScreenContentCallback() {
        private fun callbacks() = if (adType == 1) itCallbacks else rvCallbacks

        override fun onAdClicked() {
            callbacks()?.onAdClicked(networkPlacementId, instanceRequestId)
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            val cb = callbacks()
            val requestId = instanceRequestId
            destroy(adType)
            cb?.onAdDisplayFailed(networkPlacementId, requestId, adError.message)
        }

        override fun onAdDismissedFullScreenContent() {
            val cb = callbacks()
            val requestId = instanceRequestId
            if (adType == 3 && userRewarded) cb?.onUserRewarded(networkPlacementId, requestId)
            userRewarded = false
            if (adType == 1) itLoadedRevenue = 0.0 else rvLoadedRevenue = 0.0
            cb?.onAdHidden(networkPlacementId, requestId)
        }
    }

    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        val ad = interstitialAd ?: return false
        val activity = ActivityHolder.getInstance().getActivity() ?: return false
        activity.runOnUiThread { ad.show(activity) }
        return true
    }

    override fun showRewardedAd(networkPlacementId: String): Boolean {
        val ad = rewardedAd ?: return false
        val activity = ActivityHolder.getInstance().getActivity() ?: return false
        userRewarded = false
        activity.runOnUiThread { ad.show(activity) { userRewarded = true } }
        return true
    }

    override fun sendLossNotif(adType: Int, winnerNetwork: String, secondPrice: Double) {
        Logger2.d(TAG, "Admob: loss for adType: $adType winnerNetwork: $winnerNetwork")
    }

    override fun destroy(adType: Int) {
        when (adType) {
            1 -> {
                interstitialAd?.fullScreenContentCallback = null
                interstitialAd?.onPaidEventListener = null
                interstitialAd = null
                itLoadedRevenue = 0.0
                itCallbacks = null
            }
            3 -> {
                rewardedAd?.fullScreenContentCallback = null
                rewardedAd?.onPaidEventListener = null
                rewardedAd = null
                rvLoadedRevenue = 0.0
                rvCallbacks = null
            }
        }
        instanceRequestId = -1
    }

    companion object {
        private const val TAG = "DalvaVel:"

        @Volatile
        private var sdkInitialized = false

        /** Google Mobile Ads is up: started here, or by the AdMob mediator. */
        fun isInitialized(): Boolean =
            sdkInitialized || AdmobAdsManager.getAdmobFunctionality().getInitializationStatus()
    }
}
