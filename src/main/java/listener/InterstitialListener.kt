package listener

/**
 * What the external interstitial adapter reports back to the mediation that asked it for an ad
 * (the MAX custom adapter hands these on to MAX). Error codes: 204 no fill or below the floor,
 * -5602 nothing to show, -5603 not ready, -5001 no activity, -5209 internal error, or the
 * network's code.
 */
interface InterstitialListener {
    /** [extraInfo] holds the ad's extras (such as "creative_id"), or null when there are none. */
    fun onInterstitialAdLoaded(extraInfo: Map<String, String>?)

    fun onInterstitialAdLoadFailed(errorCode: Int)

    fun onInterstitialAdDisplayed(extraInfo: Map<String, String>?)

    fun onInterstitialAdDisplayFailed(errorCode: Int)

    fun onInterstitialAdClicked()

    fun onInterstitialAdHidden()
}
