package app.adcallbacks

/**
 * The SDK's ad events for the host (AdmonSdk.mediationListeners): start-up, revenue, and the
 * displayed/clicked/hidden/display-failed events of each ad type.
 */
interface AdEventListener {
    fun onInitialized(s: String)
    fun onInitializationFailed()

    fun onAdRevenuePaid(
        vendor: String,
        adUnitId: String,
        network: String,
        networkPlacement: String,
        revenueDetails: String,
        adFormat: String,
        code: Int
    )

    fun onAdAvailabilityChanged(isAdAvailable: Boolean, isVideoAdAvailable: Boolean)

    fun onInterstitialAdDisplayed()
    fun onInterstitialAdClicked()
    fun onInterstitialAdHidden()
    fun onInterstitialAdDisplayFailed(adFormat: String)

    fun onRewardedVideoAdDisplayed()
    fun onRewardedVideoAdClicked()
    fun onRewardedVideoAdHidden(callback: Boolean, completionSummaryStatus: String)
    fun onRewardedVideoAdDisplayFailed(error: String)

    fun onBannerAdLoaded()
    fun onBannerAdClicked()
    fun onBannerAdExpanded()
    fun onBannerAdCollapsed()
    fun onBannerAdDisplayFailed(adFormat: String)

    fun onAppOpenAdDisplayed()
    fun onAppOpenAdClicked()
    fun onAppOpenAdHidden()
    fun onAppOpenAdDisplayFailed(s: String)

    fun onMidPuzzleAdDisplayed()
    fun onMidPuzzleAdClicked()
    fun onMidPuzzleAdHidden()
    fun onMidPuzzleAdDisplayFailed(s: String)

    fun onScreenTransitionAdDisplayed()
    fun onScreenTransitionAdClicked()
    fun onScreenTransitionAdHidden(code: Int)
    fun onScreenTransitionAdDisplayFailed(reason: String)

    fun onAdOnInactivityDisplayed()
    fun onAdOnInactivityClicked()
    fun onAdOnInactivityHidden()
    fun onAdOnInactivityDisplayFailed(s: String)
}
