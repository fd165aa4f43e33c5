/*
 * Wraps one Odeeo audio icon ad unit. initLogoAds picks the staging or production placement id
 * from the SDK's test mode, builds the AdUnit on the current activity and places it through
 * LogoPositioner. showAd posts display to the UI thread, and destroyAd removes and releases the
 * unit and clears the flag so initLogoAds can run again. adUnit and _isInitialized are the shared
 * state. updateLogoAds and forceCloseAd dereference adUnit with !!, so they need a prior
 * successful initLogoAds.
 */
package ads.logo

import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import ad.util.Utils as AdUtils
import ad.util.AppKeyProvider
import ad.util.Logger2
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit

class LogoAdManager {
    private var adUnit: AdUnit? = null

    private var _isInitialized = false
    /**
     * Java callers see this getter as getIsInitialized() rather than isInitialized().
     */
    @get:JvmName("getIsInitialized")
    val isInitialized: Boolean
        get() = _isInitialized

    fun destroyAd(): Boolean {
        if (adUnit == null) {
            return false
        }
        Logger2.d("Audio:", "Odeeo: destroyAd (logo)")
        try {
            adUnit!!.removeAd()
            adUnit!!.release()
            adUnit = null
            _isInitialized = false
            // True only when both removeAd and release finish; if either throws, adUnit is kept
            // and false is returned.
            return true
        } catch (e: Exception) {
            Logger2.e("Audio:", "Odeeo: exception while destroying ad", e)
        }
        return false
    }

    private val logoPositioner = LogoPositioner()

    fun forceCloseAd() {
        Logger2.d("Audio:", "Odeeo: forceCloseAd (logo)")
        adUnit!!.removeAd()
    }

    fun initLogoAds(listener: AdListener?, x: Int, y: Int) {
        // Repeat calls do nothing until destroyAd resets the flag.
        if (_isInitialized) {
            return
        }
        val audioIconPlacementId: String
        if (AdmonSdk.getInstance().getAdmonConfig().testMode()) {
            audioIconPlacementId = AppKeyProvider.odeeoPlacementIdStaging()
        } else {
            audioIconPlacementId = AppKeyProvider.odeeoPlacementIdProd()
        }
        if (!AdUtils.isValidString(audioIconPlacementId)) {
            return
        }

        val activity = ActivityHolder.getInstance().getActivity()
        if (activity == null) {
            return
        }

        _isInitialized = true

        adUnit= AdUnit(
            activity!!, AdUnit.PlacementType.AudioIconAd, listener,
            audioIconPlacementId
        )
        logoPositioner.setLogoPosition(adUnit!!, x,y)
    }

    fun isAdAvailable(): Boolean {
        return if (adUnit == null) false else adUnit!!.isAdAvailable()
    }

    fun showAd() {
        val activity = ActivityHolder.getInstance().getActivity()
        if (activity != null) {
            // adUnit is checked again inside the Runnable, because destroyAd may have cleared it
            // before the UI thread runs this.
            activity.runOnUiThread(Runnable {
                if (adUnit != null) {
                    adUnit!!.showAd()
                }
            })
        }
    }

    fun updateLogoAds(x: Int, y: Int) {
        logoPositioner.setLogoPosition(adUnit!!, x,y)
    }
}
