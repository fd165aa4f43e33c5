package uid

import ad.util.Logger2
import ad.util.Utils as AdUtils
import app.admon2.AdmonSdk
import app.health.FeatureHealth
import app.health.FeatureRuntime
import `in`.mellavo.admon.util.tracking.TrackingManager

private const val TAG = "Feature:"

/**
 * UID2 identity for the ad networks. Runs the identity SDK through the feature platform
 * (UidTokenBridge → app.admon.settings.UidIntegration): initialise, then get the advertising token
 * (the stored one, or a new one from the user's hashed email); the platform reports each step back
 * here. Once the process is complete, setUidTokenToNetworks hands the token to the networks the
 * runtime switches on, before each ad load.
 */
class UidIntegration {
    private var featureEnabled = false
    private var initialized = false
    private var processComplete = false
    private var tokenReceived = false
    /** The token last handed to the networks, so an unchanged token is not pushed again. */
    private var tokenSetToNetworks: String? = null
    private var inMobiSwitch = false
    private var mobileFuseSwitch = false
    private var appLovinSwitch = false
    private var identityStatus = ""

    /**
     * Experiment "admon_uid_integration" picks runtime "admon_uid_integration_var1/var2",
     * "inMobi:mobileFuse:appLovin" with 1 for each network that gets the token (e.g. "1:0:1").
     */
    suspend fun initialize() {
        if (initialized) return
        initialized = true
        val runtime = FeatureRuntime.forVariant("admon_uid_integration") ?: run {
            Logger2.d(TAG, "UIDIntegration: feature in control")
            return
        }
        val loaded = loadRuntime(runtime)
        FeatureHealth.checkRuntime("UIDIntegration", loaded, runtime, "${flag(inMobiSwitch)}:${flag(mobileFuseSwitch)}:${flag(appLovinSwitch)}")
        if (!loaded) return
        featureEnabled = true
        try {
            AdmonSdk.getInstance().featureController.featurePlatform.initializeUID()
        } catch (e: Exception) {
            Logger2.e(TAG, "UIDIntegration: could not initialise the identity SDK", e)
            track("init_failed", e.javaClass.simpleName)
            featureEnabled = false
        }
    }

    private fun loadRuntime(runtime: String): Boolean {
        if (!AdUtils.isValidString(runtime)) return false
        val parts = runtime.split(":")
        if (parts.size < 3) return false
        inMobiSwitch = parts[0] == "1"
        mobileFuseSwitch = parts[1] == "1"
        appLovinSwitch = parts[2] == "1"
        return true
    }

    /** The identity SDK is ready: ask for the advertising token. */
    fun onInitialized() {
        if (!featureEnabled) return
        Logger2.d(TAG, "UIDIntegration: identity SDK initialised")
        try {
            AdmonSdk.getInstance().featureController.featurePlatform.updateUIDAdvertisingToken()
        } catch (e: Exception) {
            Logger2.e(TAG, "UIDIntegration: could not update the advertising token", e)
            onProcessComplete()
        }
    }

    fun onGenerateIdentitySuccess(status: String) {
        identityStatus = status
        track("generate_identity_success", status)
    }

    fun onGenerateIdentityFailure(error: String) {
        track("generate_identity_failure", error)
    }

    fun onAdvertisingTokenSuccess() {
        tokenReceived = true
        track("token_success", identityStatus)
    }

    fun onAdvertisingTokenFailure() {
        tokenReceived = false
        track("token_failure", identityStatus)
    }

    /** The identity process ended (with or without a token): the networks may now get it. */
    fun onProcessComplete() {
        processComplete = true
        Logger2.d(TAG, "UIDIntegration: process complete, token received $tokenReceived")
        setUidTokenToNetworks()
    }

    /**
     * Hands the current token to the enabled networks. Does nothing before the process is complete,
     * without a token, or when the networks already have this token.
     */
    fun setUidTokenToNetworks() {
        if (!featureEnabled || !processComplete) return
        val platform = AdmonSdk.getInstance().featureController.featurePlatform
        val token = try {
            platform.getUIDToken()
        } catch (e: Exception) {
            null
        }
        if (!AdUtils.isValidString(token) || token == tokenSetToNetworks) return
        val networks = ArrayList<String>()
        if (inMobiSwitch && setToken("inmobi") { platform.setUIDTokenInMobi() }) networks.add("inmobi")
        if (mobileFuseSwitch && setToken("mobilefuse") { platform.setUIDTokenMobileFuse() }) networks.add("mobilefuse")
        if (appLovinSwitch && setToken("applovin") { platform.setUIDTokenAppLovin() }) networks.add("applovin")
        tokenSetToNetworks = token
        track("token_set", networks.joinToString("@"))
    }

    private fun setToken(network: String, setter: () -> Unit): Boolean {
        return try {
            setter()
            true
        } catch (e: Exception) {
            Logger2.e(TAG, "UIDIntegration: could not set the token for $network", e)
            false
        }
    }

    private fun track(event: String, value: String) {
        TrackingManager.instance.track("ad_tracking_max", "uid2", event, value, "", "", "")
    }

    private fun flag(on: Boolean) = if (on) "1" else "0"
}
