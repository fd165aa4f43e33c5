package app.admon2

/**
 * What the feature modules need from the platform: the UID2 identity SDK and the networks that
 * take its token, plus the platform's force-close view and action.
 */
interface UidApi {
    fun setUIDTokenInMobi()
    fun setUIDTokenMobileFuse()
    fun setUIDTokenAppLovin()
    fun initializeUID()
    fun updateUIDAdvertisingToken()
    fun getUIDToken(): String?
    fun createForceCloseXButtonView(xPercent: Double, yPercent: Double, countDownText: String): List<Any?>
    fun setConsentStatus(hasConsents: Boolean)
    fun forceCloseAd()
}
