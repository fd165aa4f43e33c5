package app.bidmachine

import ad.bridge.AdBridge
import ad.util.Utils as AdUtils
import ad.util.Logger2
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONException
import org.json.JSONObject

class InMobiAdapter : AdNetwork {
    var itLoadedRevenue = 0.0
    var rvLoadedRevenue = 0.0

    @Volatile
    private var interstitialAd: InMobiInterstitial? = null

    @Volatile
    private var rewardedAd: InMobiInterstitial? = null

    private var interstitialListener: InMobiInterstitialCallback? = null
    private var rewardedListener: InMobiRewardedListener? = null

    var instanceRequestId = -1

    override fun getRequestId() = instanceRequestId

    /**
     * Returns true as soon as init has started. Success arrives later through onSdkInitialized. A
     * failed init only logs and never calls back.
     */
    override fun initialize(networkCallbacks: NetworkCallbacks): Boolean {
        return try {
            if (InMobiSdk.isSDKInitialized()) {
                Logger2.d("DalvaVel:", "Inmobi: already initialized")
                networkCallbacks.onSdkInitialized("im")
                true
            } else {
                Logger2.d("DalvaVel:", "Inmobi: initializing now")
                InMobiSdk.init(ActivityHolder.instance.activity, "YOUR_INMOBI_ACCOUNT_ID", createConsentJson(), object : SdkInitializationListener {
                    override fun onInitializationComplete(error: Error?) {
                        if (error != null) {
                            Logger2.d("DalvaVel:", "Inmobi: Initializing failed")
                        } else {
                            Logger2.d("DalvaVel:", "Inmobi: Initializing success")
                            networkCallbacks.onSdkInitialized("im")
                        }
                    }
                })
                true
            }
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
            false
        }
    }

    override fun isAdLoaded(adType: Int): Boolean {
        try {
            // While automation runs, readiness means an ad object exists and a nonzero revenue has
            // been recorded for it. Otherwise the SDK's isReady flag decides.
            return if (AdmonSdk.instance.isAutomationRunning) {
                when (adType)  {
                    1 -> {
                        interstitialAd != null && itLoadedRevenue != 0.0
                    }
                    3 -> {
                        rewardedAd != null && rvLoadedRevenue != 0.0
                    }
                    else -> false
                }
            } else {
                when (adType) {
                    1 -> {
                        interstitialAd?.isReady == true
                    }
                    3 -> {
                        rewardedAd?.isReady == true
                    }
                    else -> false
                }
            }
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
        return false
    }

    fun createConsentJson(): JSONObject {
        val consentObject = JSONObject()
        try {
            // The SDK gets the opposite flag from the consent value: without consent, do-not-sell
            // is set.
            val hasConsent = AdmonSdk.instance.admonConfig.hasConsent()
            consentObject.put("partner_gdpr_consent_available", hasConsent)
            InMobiPrivacyCompliance.setDoNotSell(!hasConsent)
        } catch (e: JSONException) {
            // If put fails, the object is returned without the consent key.
            Logger2.d("DalvaVel:", "external inmobi: failed to create consent JSON object: $e")
        }
        return consentObject
    }

    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun loadInterstitialAd(networkPlacementId: String, floor: Double, requestId: Int, networkCallbacks: NetworkCallbacks): Boolean {
        return try {
            if (!InMobiSdk.isSDKInitialized()) {
                Logger2.d("DalvaVel:", "Inmobi: interstitial: load: SDK not initialized, returning")
                return false
            }

            Logger2.d("DalvaVel:", "Inmobi: interstitial: load: sending load call.")
            // Interstitial and rewarded loads share this one id, so the latest load of either type
            // overwrites it.
            instanceRequestId = requestId
            InMobiSdk.setPartnerGDPRConsent(createConsentJson())
            val extra: MutableMap<String, String> = HashMap()
            // The floor is scaled by 1000 and sent as plain decimal text, e.g. 0.0025 becomes 2.5.
            extra["floor_price"] = AdUtils.toNonScientificString(floor * 1000)
            extra["auction_type"] = "2"

            // Blocks the caller until the UI-thread block below has created the ad and sent the
            // load. If this runs on the UI thread, runOnUiThread runs the block at once, so the
            // wait ends without a deadlock.
            runBlocking {
                suspendCancellableCoroutine<Unit> { cont ->
                    ActivityHolder.instance.activity?.runOnUiThread {
                        val listener = createInterstitialListener(networkPlacementId, networkCallbacks)
                        // The placement id must parse as a Long. A new ad replaces any earlier one
                        // without tearing it down.
                        interstitialAd = InMobiInterstitial(ActivityHolder.instance.activity!!, networkPlacementId.toLong(), listener)
                        interstitialAd!!.setExtras(extra)

                        // While automation runs, the bridge sends the load instead of the SDK's
                        // own load().
                        if (AdmonSdk.instance.isAutomationRunning) {
                            AdBridge.sendInMobiItLoadRequest(interstitialAd!!, listener)
                        } else {
                            interstitialAd!!.load()
                        }
                        cont.resume(Unit)
                    }
                }
            }
            true
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
            false
        }
    }

    override fun loadRewardedAd(networkPlacementId: String, floor: Double, requestId: Int, networkCallbacks: NetworkCallbacks): Boolean {
        return try {
            if (!InMobiSdk.isSDKInitialized()) {
                Logger2.d("DalvaVel:", "Inmobi: rewarded: load: SDK not initialized, returning")
                return false
            }

            Logger2.d("DalvaVel:", "Inmobi: rewarded: load: sending load call. with request floor $floor")
            instanceRequestId = requestId
            InMobiSdk.setPartnerGDPRConsent(createConsentJson())
            val extra: MutableMap<String, String> = HashMap()
            extra["floor_price"] = AdUtils.toNonScientificString(floor * 1000)
            extra["auction_type"] = "2"

            // Same blocking hand-off as the interstitial load. Rewarded ads also use the
            // InMobiInterstitial class.
            runBlocking {
                suspendCancellableCoroutine<Unit> { cont ->
                    ActivityHolder.instance.activity?.runOnUiThread {
                        val listener = createRewardedListener(networkPlacementId, networkCallbacks)
                        rewardedAd = InMobiInterstitial(ActivityHolder.instance.activity!!, networkPlacementId.toLong(), listener)
                        rewardedAd!!.setExtras(extra)

                        if (AdmonSdk.instance.isAutomationRunning) {
                            AdBridge.sendInMobiRvLoadRequest(rewardedAd!!, listener)
                        } else {
                            rewardedAd!!.load()
                        }
                        cont.resume(Unit)
                    }
                }
            }
            true
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
            false
        }
    }

    override fun showBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        var showCalled = false

        return try {
            if (!InMobiSdk.isSDKInitialized()) {
                Logger2.d("DalvaVel:", "Inmobi: interstitial: show: SDK not initialized, returning")
                return false
            }

            Logger2.d("DalvaVel:", "Inmobi: interstitial: show: sending show call.")

            // In this branch the bridge's return value is the result. If no ad has been loaded,
            // the !! throws and the catch returns false.
            if (AdmonSdk.instance.isAutomationRunning) {
                AdBridge.showInMobiItAd(interstitialAd!!)
            } else {
                runBlocking {
                    suspendCancellableCoroutine<Unit> { cont ->
                        ActivityHolder.instance.activity?.runOnUiThread {
                            val ad = interstitialAd
                            if (ad != null && ad.isReady) {
                                ad.show()
                                // Set on the UI thread and read only after runBlocking returns, so
                                // the result reflects whether show() was reached.
                                showCalled = true
                            }
                            cont.resume(Unit)
                        }
                    }
                }
                showCalled
            }
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
            false
        }
    }

    override fun showRewardedAd(networkPlacementId: String): Boolean {
        var showCalled = false

        return try {
            if (!InMobiSdk.isSDKInitialized()) {
                Logger2.d("DalvaVel:", "Inmobi: rewarded: show: SDK not initialized, returning")
                return false
            }

            Logger2.d("DalvaVel:", "Inmobi: rewarded: show: sending show call.")

            if (AdmonSdk.instance.isAutomationRunning) {
                AdBridge.showInMobiRvAd(rewardedAd!!)
            } else {
                runBlocking {
                    suspendCancellableCoroutine<Unit> { cont ->
                        ActivityHolder.instance.activity?.runOnUiThread {
                            val ad = rewardedAd
                            if (ad != null && ad.isReady) {
                                ad.show()
                                showCalled = true
                            }
                            cont.resume(Unit)
                        }
                    }
                }
                showCalled
            }
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
            false
        }
    }

    /**
     * Only checks that an ad object exists, not that it is ready. Type 1 is interstitial, 3 is
     * rewarded.
     */
    override fun isAdActive(adType: Int): Boolean = when (adType) {
        1 -> interstitialAd != null
        3 -> rewardedAd != null
        else -> false
    }

    /**
     * Any other ad type reports zero revenue.
     */
    override fun getRevenue(adType: Int): Double = when (adType) {
        1 -> itLoadedRevenue
        3 -> rvLoadedRevenue
        else -> 0.0
    }

    /**
     * Replaces the stored listener. Only the latest listener is detached by destroy.
     */
    fun createInterstitialListener(placementId: String, callbacks: NetworkCallbacks): InMobiInterstitialCallback {
        interstitialListener = InMobiInterstitialCallback(this, placementId)
        interstitialListener!!.callbacks = callbacks
        return interstitialListener!!
    }

    fun createRewardedListener(placementId: String, callbacks: NetworkCallbacks): InMobiRewardedListener {
        rewardedListener = InMobiRewardedListener(this, placementId)
        rewardedListener!!.callbacks = callbacks
        return rewardedListener!!
    }

    /**
     * Only logs. Nothing is reported to the network.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, price: Double) {
        Logger2.d("DalvaVel:", "Inmobi: sending loss notification for adType: $adType winnerNetwork: $winnerNetwork")
    }

    override fun destroy(adType: Int) {
        try {
            when (adType) {
                1 -> {
                    Logger2.d("DalvaVel:", "Inmobi: interstitial: Destroying Ad.")
                    // Detaches the callbacks before dropping the references, so this listener no
                    // longer holds them even if the ad still holds the listener.
                    interstitialListener?.callbacks = null
                    interstitialListener = null
                    interstitialAd = null
                    itLoadedRevenue = 0.0
                }
                3 -> {
                    Logger2.d("DalvaVel:", "Inmobi: rewarded: Destroying Ad.")
                    rewardedListener?.callbacks = null
                    rewardedListener = null
                    rewardedAd = null
                    rvLoadedRevenue = 0.0
                }
            }
            // Resets the request id for any adType, including ones that clear nothing.
            instanceRequestId = -1
        } catch (e: Exception) {
            Logger2.e("BelvaVo:", "Exception occurred", e)
        }
    }

    companion object {
        fun isInitialized() = InMobiSdk.isSDKInitialized()
    }
}
