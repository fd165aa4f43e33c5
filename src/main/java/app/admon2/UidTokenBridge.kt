/*
 * Implements UidApi by forwarding token setup, refresh and reads to UidIntegration and force close
 * to ForceCloseController; the view factory returns an empty list and setConsentStatus ignores its
 * flag.
 */
package app.admon2

import app.admon.settings.ForceCloseController
import app.admon.settings.UidIntegration

class UidTokenBridge : UidApi {

    override fun setUIDTokenInMobi() {
        UidIntegration.setTokenInMobi()
    }

    override fun setUIDTokenMobileFuse() {
        UidIntegration.setTokenMobileFuse()
    }

    override fun setUIDTokenAppLovin() {
        UidIntegration.setTokenAppLovin()
    }

    override fun initializeUID() {
        UidIntegration.initialize()
    }

    override fun updateUIDAdvertisingToken() {
        UidIntegration.updateAdvertisingToken()
    }

    override fun getUIDToken(): String? {
        return UidIntegration.token
    }

    /**
     * Position and countdown text are ignored; callers get a list with zero elements and must not
     * index into it.
     */
    override fun createForceCloseXButtonView(
        xPercent: Double,
        yPercent: Double,
        countDownText: String,
    ): List<Any?> {
        // No native view is created on this platform.
        return emptyList()
    }

    override fun setConsentStatus(hasConsents: Boolean) {
        // Intentionally empty.
    }

    override fun forceCloseAd() {
        ForceCloseController.forceCloseAd()
    }
}
