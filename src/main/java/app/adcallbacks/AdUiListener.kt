package app.adcallbacks

/**
 * What the SDK's features ask of the game's UI (AdmonSdk.featureListeners): break screens,
 * toasters, reward data and the game-side checks.
 */
interface AdUiListener {
    fun showScreenTransitionAdBreakScreen(first: Int, second: Int, s: String)
    fun rvAfterRewardData(s: String)
    fun rvCoolDownPayersData(s: String)
    fun showAdOnInactivityToaster(first: Int, second: Int)
    fun showAudioAdToasterOnStart(s: Int, t: Int)
    fun showAudioAdToasterOnEnd(s: Int)
    fun updateAudioAdsGameSideRuntime(s: String)
    fun onMysteryBoxSessionUpdated(s: String)
    fun showXPromoAd()
    fun isGameSpecificAudioTriggerFail(): Boolean
}
