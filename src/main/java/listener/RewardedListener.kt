package listener

/**
 * What the external rewarded adapter reports back to the mediation that asked it for an ad (the
 * MAX and AdMob custom adapters hand these on). Error codes as for [InterstitialListener]. The
 * reward comes before the hidden event.
 */
interface RewardedListener {
    /** [extraInfo] holds the ad's extras (such as "creative_id"), or null when there are none. */
    fun onRewardedAdLoaded(extraInfo: Map<String, String>?)

    fun onRewardedAdLoadFailed(errorCode: Int)

    fun onRewardedAdDisplayed(extraInfo: Map<String, String>?)

    fun onRewardedAdDisplayFailed(errorCode: Int)

    fun onRewardedAdClicked()

    fun onRewardedAdHidden()

    fun onUserRewarded(amount: Int)
}
