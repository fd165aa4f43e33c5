package admob

/**
 * Told when the Google Mobile Ads SDK has finished initializing.
 */
interface AdmobInitCallback {
    fun onInitialized()
}
