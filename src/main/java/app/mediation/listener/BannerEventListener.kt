package app.mediation.listener

/**
 * What the external banner adapter reports back to the mediation that asked it for a banner (the
 * MAX custom adapter hands these on to MAX). Error codes are the adapter's own: 204 no fill or
 * below the floor, -5603 not ready, -5209 internal error, or the network's code.
 */
interface BannerEventListener {
    /** [adView] is the network's banner view; [extraInfo] its extras (such as "creative_id"), or null. */
    fun onAdViewAdLoaded(adView: Any, extraInfo: Map<String, String>?)

    fun onAdViewAdLoadFailed(errorCode: Int)

    fun onAdViewAdDisplayed()

    fun onAdViewAdDisplayFailed(errorCode: Int)

    fun onAdViewAdClicked()
}
