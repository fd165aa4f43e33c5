/*
 * Wraps the Google Mobile Ads SDK for the AdMob layer. Each instance starts the SDK on a
 * background coroutine and records when initialization completes. The companion helpers hold the
 * user consent flag, build ad requests carrying the CPM floor and consent extras, turn a
 * ResponseInfo into AdData, and create or find the single tagged banner container on the current
 * activity. setConsentStatus has to run before requests are built for the consent extras to apply.
 * SDK startup, the banner container and the debugger all need a current activity from
 * ActivityHolder.
 */
package admob

import app.admon2.ActivityHolder
import ad.util.CoroutineLauncher
import ad.util.Logger2
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import addata.AdData
import app.admon2.AdmonSdk

class AdmobFunctionality {
    companion object {
        /**
         * Serialises lookups of the shared banner container across threads.
         */
        private val lock = Any()
        /**
         * Defaults to true, so no restriction extras are added until consent is set to false.
         */
        var userConsentStatus = true

        private fun logInspectorError(e: AdInspectorError?) {
            Logger2.d(
                "BelvaVo:",
                "error in opening mediation debugger: $e"
            )
        }

        fun createSharedBannerContainer(context: Activity, contentView: ViewGroup): FrameLayout {
            // Create a shared banner container
            val bannerContainer = FrameLayout(context)
            val bannerLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // The placement is read from the app config when the container is created, so a later
            // config change does not move an existing container.
            val isTopBanner: Boolean =
                AdmonSdk.getInstance().getAdmonConfig().mediationBannerPlacementAtTop()
            bannerLayoutParams.gravity = if (isTopBanner) Gravity.TOP else Gravity.BOTTOM
            bannerContainer.layoutParams = bannerLayoutParams
            // Stays hidden until something makes it visible, so an empty container takes no space
            // in the layout.
            bannerContainer.visibility = View.GONE  // Initially hidden
            // getSharedBannerContainer finds the container by this exact tag, so both strings must
            // stay identical.
            bannerContainer.setTag("admob_banner_container")
            // Adding a view changes the view hierarchy, so this must run on the UI thread;
            // getSharedBannerContainer calls it through runOnUiThread.
            contentView.addView(bannerContainer)
            Logger2.d(
                "BelvaVo:",
                "banner: AdmobFunctionality: shared banner container created with tag"
            )
            return bannerContainer
        }

        fun createAdRequestWithConsentParams(
            cpmFloor: String,
            adUnitName: String,
        ): AdRequest.Builder {
            // Build new ad request
            val builder = AdRequest.Builder()
            val extras = Bundle()

            // Convert cpm floor to rusd format
            val rusdFloor = (cpmFloor.toDouble() * 100).toInt()
            Logger2.d(
                "BelvaVo:",
                "assigning floorValue $rusdFloor to adUnit: $adUnitName"
            )
            extras.putString("rusd", rusdFloor.toString())

            // Add consent data
            if (!userConsentStatus) {
                extras.putString("npa", "1")
            }
            if (!userConsentStatus) {
                extras.putInt("rdp", 1)
            }

            // Add network extras
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            return builder
        }

        fun getAdInfoFromAdObj(adobj: ResponseInfo?): AdData {
            var adData = AdData()
            // A null response yields a default AdData; otherwise the adapter-derived fields can
            // still be null when no adapter response was loaded.
            return if (adobj != null) {
                adData = AdData(
                    adobj.loadedAdapterResponseInfo?.adSourceName,
                    adobj.responseId,
                    adobj.loadedAdapterResponseInfo?.adSourceInstanceId
                )
                adData
            } else
                adData
        }

        fun getSharedBannerContainer(): FrameLayout? {
            // Without a current activity there is no content view to search, so this returns null.
            val context = ActivityHolder.getInstance().getActivity() ?: return null
            return synchronized(lock) {
                val contentView = context.findViewById<View>(android.R.id.content) as ViewGroup
                var bannerContainer: FrameLayout? =
                    contentView.findViewWithTag("admob_banner_container")
                if (bannerContainer == null) {
                    context.runOnUiThread {
                        // Recreate the banner container if it wasn't found
                        bannerContainer = createSharedBannerContainer(context, contentView)
                    }
                }
                bannerContainer
            }
        }

        fun setConsentStatus(consentStatus: Boolean) {
            userConsentStatus = consentStatus
        }
    }

    /**
     * Set once the start is scheduled and never reset, so later calls to initializeGoogleSdk do
     * not start the SDK again and their callbacks are never invoked.
     */
    var sdkInitStarted = false
    /**
     * Becomes true only inside the SDK completion callback; until then getInitializationStatus
     * reports false.
     */
    var isAdmobInitialized = false

    fun getInitializationStatus(): Boolean {
        return isAdmobInitialized
    }

    fun initializeGoogleSdk(admobInitCallback: AdmobInitCallback): Boolean {
        Logger2.d("BelvaVo:", "Initializing admobSdk")
        val activity = ActivityHolder.getInstance().getActivity() ?: return false
        // The method returns true as soon as the coroutine is launched, before the SDK has
        // finished starting.
        CoroutineLauncher.launchIO {
            if (!sdkInitStarted) {
                sdkInitStarted = true
                Logger2.d("BelvaVo:", "Initializing admobSdk 2")
                MobileAds.initialize(activity) { status ->
                    Logger2.d(
                        "BelvaVo:",
                        "admobSdk Init complete, sending Init complete callback"
                    )
                    isAdmobInitialized = true
                    status.adapterStatusMap.forEach { (key, value) ->
                        Logger2.d(
                            "BelvaVo:",
                            "Adapter: $key, Status: ${value.initializationState}"
                        )
                    }
                    admobInitCallback.onInitialized()
                }
            }
        }
        return true
    }

    fun showMediationDebugger() {
        val activity = ActivityHolder.getInstance().getActivity()
        // Requires a current activity, because the non-null assertion throws if ActivityHolder has
        // none; inspector errors are only logged.
        MobileAds.openAdInspector(activity!!) { error ->
            logInspectorError(error)
        }
    }
}
