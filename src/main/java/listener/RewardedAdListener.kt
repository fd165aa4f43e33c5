package listener

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Hands the external rewarded adapter's answers on to AdMob for one custom-event rewarded ad: the
 * load result to AdMob's load callback (which gives the ad's event callback on success), then the
 * show events to that event callback. Error codes go on as AdError in the "ADMON" domain.
 */
class RewardedAdListener private constructor(
    private val rewardedAd: MediationRewardedAd,
    private val loadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : RewardedListener {

    @Volatile
    private var adCallback: MediationRewardedAdCallback? = null

    companion object {
        /** The ad type these listeners serve (3, rewarded), under which the event manager keeps them. */
        const val adType = 3

        fun getRewardedAdListener(
            rewardedAd: MediationRewardedAd,
            loadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
        ): RewardedAdListener = RewardedAdListener(rewardedAd, loadCallback)
    }

    override fun onRewardedAdLoaded(extraInfo: Map<String, String>?) {
        adCallback = loadCallback.onSuccess(rewardedAd)
    }

    override fun onRewardedAdLoadFailed(errorCode: Int) {
        loadCallback.onFailure(AdError(errorCode, "External rewarded ad failed to load", "ADMON"))
    }

    override fun onRewardedAdDisplayed(extraInfo: Map<String, String>?) {
        adCallback?.onAdOpened()
        adCallback?.onVideoStart()
        adCallback?.reportAdImpression()
    }

    override fun onRewardedAdDisplayFailed(errorCode: Int) {
        adCallback?.onAdFailedToShow(AdError(errorCode, "External rewarded ad failed to show", "ADMON"))
    }

    override fun onRewardedAdClicked() {
        adCallback?.reportAdClicked()
    }

    override fun onRewardedAdHidden() {
        adCallback?.onAdClosed()
    }

    override fun onUserRewarded(amount: Int) {
        adCallback?.onVideoComplete()
        adCallback?.onUserEarnedReward(object : RewardItem {
            override fun getAmount(): Int = amount

            override fun getType(): String = ""
        })
    }
}
