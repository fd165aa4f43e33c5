/*
 * Implements EvtaVioOdeeoApi with no state of its own by forwarding each call to one of four
 * singletons: OdeeoAdapter, OdeeoCachingAdapter, app.evtavio.EvtavioPlugin_Manager and
 * audio.evtavio.EvtavioManager. The import aliases swap the names, so EvtavioManager in this file
 * means EvtavioPlugin_Manager, while the class really named EvtavioManager is used as
 * EvtavioCachingManager. Every method but evtaVioUpdateAvailability delegates, and return values
 * come back unchanged. The caching variants expose only initialization, pause, resume and force
 * close, plus consent and an initialized check for Odeeo.
 */
package app.admon2

import ads.logo.OdeeoAdapter
import app.evtavio.EvtavioPlugin_Manager as EvtavioManager
import audio.evtavio.EvtavioManager as EvtavioCachingManager
import odeeocache.OdeeoCachingAdapter

class EvtaVioOdeeoBridge : EvtaVioOdeeoApi {

    // OdeeoAdapter bridges (logo ads)

    override fun odeeoInitialize(key: String, channelId: Int) {
        OdeeoAdapter.initialize(key, channelId)
    }

    override fun odeeoShow() {
        OdeeoAdapter.show()
    }

    override fun odeeoPauseAd() {
        OdeeoAdapter.pauseAd()
    }

    override fun odeeoResumeAd() {
        OdeeoAdapter.resumeAd()
    }

    override fun odeeoForceCloseAd() {
        OdeeoAdapter.forceCloseAd()
    }

    override fun odeeoUpdateVariant(variant: Int) {
        // The variant goes to updateLogoAds; the method name differs, but the Int is passed
        // unchanged.
        OdeeoAdapter.updateLogoAds(variant)
    }

    override fun odeeoAdAvailable(): Boolean =
        OdeeoAdapter.isAdAvailable

    /**
     * The destroy flag is forwarded, and the adapter's Boolean is returned as is.
     */
    override fun odeeoDestroyAd(destroy: Boolean): Boolean =
        OdeeoAdapter.destroy(destroy)

    override fun odeeoGrantConsent() {
        OdeeoAdapter.grantConsent()
    }

    override fun odeeoRevokeConsent() {
        OdeeoAdapter.revokeConsent()
    }

    // OdeeoCachingAdapter bridges

    override fun odeeoCachingInitialize(key: String, channelId: Int) {
        OdeeoCachingAdapter.initialize(key, channelId)
    }

    override fun odeeoCachingPauseAd() {
        OdeeoCachingAdapter.pauseAd()
    }

    override fun odeeoCachingResumeAd() {
        OdeeoCachingAdapter.resumeAd()
    }

    override fun odeeoCachingForceCloseAd() {
        OdeeoCachingAdapter.forceCloseAd()
    }

    override fun odeeoCachingGrantConsent() {
        OdeeoCachingAdapter.grantConsent()
    }

    override fun odeeoCachingRevokeConsent() {
        OdeeoCachingAdapter.revokeConsent()
    }

    /**
     * Read through getIsOdeeoInitialized, a function, while the non-caching adapter exposes
     * isAdAvailable as a property.
     */
    override fun odeeoCachingIsInitialized(): Boolean =
        OdeeoCachingAdapter.getIsOdeeoInitialized()

    // EvtavioManager bridges

    override fun evtaVioInitialize(key: String, debugMode: Boolean) {
        EvtavioManager.initialize(key, debugMode)
    }

    override fun evtaVioPauseAd() {
        EvtavioManager.pauseAd()
    }

    override fun evtaVioResumeAd() {
        EvtavioManager.resumeAd()
    }

    override fun evtaVioForceCloseAd() {
        EvtavioManager.forceCloseAd()
    }

    /**
     * The variant is passed through and show's Boolean is returned; availability is not checked
     * first here.
     */
    override fun evtaVioShow(variant: Int): Boolean =
        EvtavioManager.show(variant)

    /**
     * Nothing is refreshed here; callers read availability through evtaVioIsAdAvailable, which
     * queries EvtavioManager on every call.
     */
    override fun evtaVioUpdateAvailability() {
        // Intentionally empty.
    }

    override fun evtaVioIsAdAvailable(): Boolean =
        EvtavioManager.isAdAvailable()

    override fun evtaVioGetEstimatedCpm(): Float =
        EvtavioManager.getEstimatedCpm()

    // EvtavioCachingManager bridges

    override fun evtaVioCachingInitialize(key: String, debugMode: Boolean) {
        EvtavioCachingManager.initialize(key, debugMode)
    }

    override fun evtaVioCachingPauseAd() {
        EvtavioCachingManager.pauseAd()
    }

    override fun evtaVioCachingResumeAd() {
        EvtavioCachingManager.resumeAd()
    }

    override fun evtaVioCachingForceCloseAd() {
        EvtavioCachingManager.forceCloseAd()
    }
}
