package app.admon2

/**
 * The audio platform the SDK drives: Odeeo logo ads, Odeeo caching (rewarded audio-icon) ads,
 * Evtavio ads played directly, and Evtavio caching ads. EvtaVioOdeeoBridge implements it.
 */
interface EvtaVioOdeeoApi {
    fun odeeoInitialize(key: String, channelId: Int)
    fun odeeoShow()
    fun odeeoPauseAd()
    fun odeeoResumeAd()
    fun odeeoForceCloseAd()
    fun odeeoUpdateVariant(variant: Int)
    fun odeeoAdAvailable(): Boolean
    fun odeeoDestroyAd(destroy: Boolean): Boolean
    fun odeeoGrantConsent()
    fun odeeoRevokeConsent()

    fun odeeoCachingInitialize(key: String, channelId: Int)
    fun odeeoCachingPauseAd()
    fun odeeoCachingResumeAd()
    fun odeeoCachingForceCloseAd()
    fun odeeoCachingGrantConsent()
    fun odeeoCachingRevokeConsent()
    fun odeeoCachingIsInitialized(): Boolean

    fun evtaVioInitialize(key: String, debugMode: Boolean)
    fun evtaVioPauseAd()
    fun evtaVioResumeAd()
    fun evtaVioForceCloseAd()
    fun evtaVioShow(variant: Int): Boolean
    fun evtaVioUpdateAvailability()
    fun evtaVioIsAdAvailable(): Boolean
    fun evtaVioGetEstimatedCpm(): Float

    fun evtaVioCachingInitialize(key: String, debugMode: Boolean)
    fun evtaVioCachingPauseAd()
    fun evtaVioCachingResumeAd()
    fun evtaVioCachingForceCloseAd()
}
