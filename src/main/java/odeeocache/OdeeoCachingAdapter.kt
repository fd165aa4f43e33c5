package odeeocache

import ad.util.Logger2
import ad.util.Utils as AdUtils
import adapter.MediationSource2Adapter
import app.admon2.ActivityHolder
import io.odeeo.sdk.OdeeoSDK

/**
 * The Odeeo SDK side of the caching (rewarded audio-icon) ads: starts the SDK and reports the
 * result to MediationSource2Adapter, which owns the ad units.
 */
object OdeeoCachingAdapter {
    private const val TAG = "Audio: Caching"
    private var odeeoInitialized = false
    private var initializing = false

    fun getIsOdeeoInitialized(): Boolean = odeeoInitialized

    /**
     * Does nothing while a start is running or after it succeeded. The channel id is only logged:
     * the caching ads take their positions per show.
     */
    fun initialize(key: String, channelId: Int) {
        Logger2.d(TAG, "OdeeoCachingAdapter: initialize channel $channelId")
        if (odeeoInitialized || initializing) return
        if (!AdUtils.isValidString(key)) {
            Logger2.d(TAG, "OdeeoCachingAdapter: initialize: key is not valid")
            return
        }
        if (OdeeoSDK.isInitialized()) {
            onInitialized(true)
            return
        }
        val activity = ActivityHolder.instance.activity
        if (activity == null) {
            Logger2.d(TAG, "OdeeoCachingAdapter: initialize: no activity")
            return
        }
        initializing = true
        OdeeoSDK.setInitializationListener(object : OdeeoSDK.InitializationListener {
            override fun onInitializationSucceed() {
                onInitialized(true)
            }

            override fun onInitializationFailed(errorParam: Int, error: String) {
                Logger2.d(TAG, "OdeeoCachingAdapter: initialization failed: $errorParam $error")
                onInitialized(false)
            }
        })
        OdeeoSDK.initialize(activity, key)
    }

    private fun onInitialized(success: Boolean) {
        initializing = false
        odeeoInitialized = success
        MediationSource2Adapter.onSdkInitialized(success)
    }

    fun pauseAd() {
        OdeeoSDK.onPause()
    }

    fun resumeAd() {
        OdeeoSDK.onResume()
    }

    fun forceCloseAd() {
        MediationSource2Adapter.forceClosePlayingAd()
    }

    fun grantConsent() {
        OdeeoSDK.setConsent(true)
    }

    fun revokeConsent() {
        OdeeoSDK.setConsent(false)
    }
}
