/*
 * Adapts a rewarded ad for Google Mobile Ads mediation by passing loading and showing to the ECA
 * event manager that PsAdmobCustomAdapter holds. loadAd runs first. It reads the "label" and
 * "parameter" server parameters, makes sure a manager exists, and hands the manager a listener
 * built from this ad and the load callback. showAd reads the same two parameters again and asks
 * the manager to show the ad under RewardedAdListener.adType. Load problems reach the callback as
 * codes 1 to 3, while show problems are only logged.
 */
package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.content.Context
import ad.util.Logger2
import app.admon2.AdmonSdk
import listener.RewardedAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration

/**
 * A wrapper class for a rewarded ad that implements the MediationRewardedAd interface from the
 * Google Mobile Ads SDK.
 */
class AdMobRewardedAd(private val adConfiguration: MediationRewardedAdConfiguration,
                      private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    /**
     * Loads a rewarded ad through the ECA event manager and calls `onFailure()` on the
     * configuration's callback when the load cannot be started.
     */
    fun loadAd() {
        try {
            Logger2.d("customAdapter: ", "AdMob Rewarded: loadAd started")

            // A missing key becomes an empty string, so only the ad unit check below stops the
            // load, and an empty label is passed on unchanged.
            val label = adConfiguration.serverParameters.getString("label") ?: ""
            val adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""
            Logger2.d("customAdapter: ", "AdMob Rewarded: Server params - Label: $label, AdUnit: $adUnitId")

            // Ensure the adUnitId is not empty
            if (adUnitId.isEmpty()) {
                Logger2.d("customAdapter: ", "AdMob Rewarded: Invalid ad unit ID")
                // Returning here keeps an empty ad unit from ever reaching the manager.
                callback.onFailure(AdError(1, "Invalid ad unit ID", "ADMON"))
                return
            }

            var ecaManager = PsAdmobCustomAdapter.getEcaEventManager()
            if(ecaManager == null) {
                Logger2.d("customAdapter: ", "AdMob Rewarded: ECA manager not initialized, initializing now")
                // Initializes with the configuration's context and then reads the manager again,
                // because it may still be null afterwards.
                PsAdmobCustomAdapter.initializeEventManager(adConfiguration.context)
                ecaManager = PsAdmobCustomAdapter.getEcaEventManager()
            }
            
            if (ecaManager == null) {
                Logger2.d("customAdapter: ", "AdMob Rewarded: Failed to initialize ECA manager")
                callback.onFailure(AdError(2, "ECA Event Manager not available", "ADMON"))
                return
            }
            
            // The same callback that receives the failures in this method is given to the
            // listener.
            val listener = RewardedAdListener.getRewardedAdListener( this,callback)
            Logger2.d("customAdapter: ", "AdMob Rewarded: Calling ECA loadRewardedAd")
            ecaManager.loadRewardedAd(listener, label,adUnitId)
            
        } catch (e: Exception) {
            // Any exception, including one from initialization or from the manager, ends as
            // failure code 3, so the load callback still gets a result.
            Logger2.d("customAdapter: ", "AdMob Rewarded: Exception in loadAd: ${e.message}")
            AdmonSdk.getInstance().getAdmonConfig().logException(e)
            callback.onFailure(AdError(3, "Exception loading ad: ${e.message}", "ADMON"))
        }
    }

    override fun showAd(context: Context) {
        try {
            Logger2.d("customAdapter: ", "AdMob Rewarded: showAd called")
            
            // Get ECA event manager
            val ecaManager = PsAdmobCustomAdapter.getEcaEventManager()
            // Without a manager the show request is dropped, and nothing is reported to any
            // callback.
            if (ecaManager == null) {
                Logger2.d("customAdapter: ", "AdMob Rewarded: ECA manager not available for show")
                return
            }
            
            // Get the label and ad unit ID used when loading
            val label = adConfiguration.serverParameters.getString("label") ?: ""
            // These are the same keys and empty defaults as in loadAd, so the show request names
            // the same label and ad unit pair that was loaded.
            val adUnitId = adConfiguration.serverParameters.getString("parameter") ?: ""
            
            Logger2.d("customAdapter: ", "AdMob Rewarded: Calling ECA showRewardedAd")
            ecaManager.showRewardedAd(RewardedAdListener.adType,label,adUnitId)
            
        } catch (e: Exception) {
            // The exception is only logged here and passed to logException, and the method then
            // returns normally.
            Logger2.d("customAdapter: ", "AdMob Rewarded: Exception in showAd: ${e.message}")
            AdmonSdk.getInstance().getAdmonConfig().logException(e)
        }
    }
    }
