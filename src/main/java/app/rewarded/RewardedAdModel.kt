/*
 * Wraps a single SDK AdUnit for one ad unit name, creating it on load and showing it on request,
 * while a listener built in init turns SDK callbacks into controller calls. The controller must
 * call loadAudioAd before any show, availability or close call: until then adUnit is null, and
 * those paths either throw or return false. The listener keeps expectedCpm in step with the ad's
 * lifecycle. It sets the value from the eCPM when an ad becomes available and clears it on close
 * or show failure. Showing moves to the UI thread and applies the logo position only when it
 * differs from the last one applied.
 */
package app.rewarded

import adunit.AdUnit2
import ad.util.Logger2
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import adapter.MediationSource2Adapter
import odeeo.OdeeoLogoHelper
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData

class RewardedAdModel(
    private val controller: RewardedAdController,
    ads: MediationSource2Adapter,
    private val adUnitName: String
) {
    /**
     * Created once in init and handed to every AdUnit that loadAudioAd builds, so reloads keep
     * delivering to the same callbacks.
     */
    var listener: AdListener? = null
    var adUnit: AdUnit? = null
    /**
     * Last logo position applied to the current AdUnit. -1 means none has been applied yet, so the
     * next show always sets it.
     */
    private var logoPosition: Int = -1
    /**
     * Cached eCPM returned by getExpectedCPM. It is 0.0 until an ad becomes available, and it
     * returns to 0.0 after the ad closes or fails to show.
     */
    private var expectedCpm: Double = 0.0

    init {

        listener = object : AdListener {
            // A true status reports a loaded ad together with its eCPM; a false status is reported
            // upward as a load failure.
            override fun onAvailabilityChanged(status: Boolean, adData: AdData) {
                Logger2.d(TAG, "OdeeoRewardedModel.android onAvailabilityChanged status = $status")
                if (status) {
                    expectedCpm = adData.getECPM()
                    controller.onAdLoaded(adUnitName, adData.getECPM())
                } else {
                    controller.onAdLoadFailed(adUnitName)
                }
            }

            override fun onClick() {
                Logger2.d(TAG, " OdeeoRewardedModel: onClick:")
                controller.onAdClicked(adUnitName)
            }

            override fun onClose(adResultData: AdUnit.CloseReason) {
                controller.onAdClosed(adUnitName)
                expectedCpm = 0.0
            }

            override fun onImpression(data: ImpressionData) {
                // The payable amount from the impression data is passed on as the revenue figure.
                controller.onAdRevenuePaid(adUnitName, data.getPayableAmount())
                Logger2.d(TAG, " OdeeoRewardedModel: ImpressionData: cpm = ${data.getPayableAmount()}")
            }

            // Of the callbacks from here on, only pause, show and show failure reach the
            // controller; mute, resume, reward and popup events are only logged.
            override fun onMute(isMuted: Boolean) {
                Logger2.d(TAG, " OdeeoRewardedModel: onMute:")
            }

            override fun onPause(reason: AdUnit.StateChangeReason) {
                Logger2.d(TAG, " OdeeoRewardedModel: OnPause: reason = $reason")
                controller.onAdPaused(adUnitName, reason.toString())
            }

            override fun onResume(reason: AdUnit.StateChangeReason) {
                Logger2.d(TAG, " OdeeoRewardedModel: onResume: reason = $reason")
            }

            override fun onReward(value: Float) {
                Logger2.d(TAG, " OdeeoRewardedModel: onReward: value = $value")
            }

            override fun onRewardedPopupAppear() {
                Logger2.d(TAG, " OdeeoRewardedModel: onRewardedPopupAppear:")
            }

            override fun onRewardedPopupClosed(reason: AdUnit.CloseReason) {
                Logger2.d(TAG, " OdeeoRewardedModel: onRewardedPopupClosed:")
            }

            override fun onShow() {
                controller.onAdStarted(adUnitName)
            }

            override fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, error: String?) {
                controller.onAdViewFailed(adUnitName)
                expectedCpm = 0.0
            }
        }
    }

    fun forceCloseAd() {
        Logger2.d(TAG, " OdeeoRewardedModel.Android: forceCloseAd adUnitName = $adUnitName")
        adUnit!!.removeAd()
    }

    fun getExpectedCPM(): Double {
        return expectedCpm
    }

    fun isAudioAdAvailable(): Boolean {
        // Throws instead of returning false when no AdUnit exists yet, and the controller's catch
        // turns that into false.
        return adUnit?.isAdAvailable()!!
    }

    fun isAudioPlaying(): Boolean {
        return adUnit?.isPlaying()!!
    }

    /**
     * Each call replaces adUnit with a fresh SDK unit built on the currently held activity. It
     * also resets logoPosition so the new unit gets its logo set on first show. A null activity
     * throws, and the method then returns false.
     */
    fun loadAudioAd(adUnit2: AdUnit2?): Boolean {
        if (adUnit2 == null) {
            Logger2.d(TAG, "OdeeoRewardedModel.android: loadAudioAd: adUnit is null")
            return false
        }
        return try {
            Logger2.d(TAG,"OdeeoRewardedModel.android trying to create")
            adUnit = AdUnit(
                ActivityHolder.instance.activity!!,
                AdUnit.PlacementType.RewardedAudioIconAd,
                listener!!,
                adUnit2.adUnitId
            )
            logoPosition = -1
            Logger2.d(TAG,"OdeeoRewardedModel.android adunit created")
            true
        } catch (ex: Exception) {
            Logger2.d(TAG,"OdeeoRewardedModel.android loadAudioAd: error = $ex")
            admonConfig().logException(ex)
            false
        }
    }

    /**
     * Returns true once the show is handed to the UI thread. The actual show happens later and is
     * reported through onShow or onShowFailed, while exceptions are logged by showWithLogo.
     */
    fun showAudioAd(uiVariant: Int): Boolean {
        Logger2.d(TAG,"OdeeoRewardedModel.android showAudioAd")
        if (adUnit == null || adUnit?.isAdAvailable() == false) {
            Logger2.d(TAG,"OdeeoRewardedModel.android showAudioAd either adunit is null or ad not available returning")
            return false
        }
        ActivityHolder.instance.activity?.runOnUiThread {
            // uiVariant is used as the logo position here.
            showWithLogo(this, uiVariant)
        }
        return true
    }

    private fun admonConfig() = AdmonSdk.SdkSingleton.instance.admonConfig

    companion object {
        private const val TAG = "Audio: Caching"

        // Applies the logo position only when it changed, then shows the ad
        private fun showWithLogo(self: RewardedAdModel, logoPosition: Int) {
            try {
                // For example, after a load sets -1, a show with variant 2 sets the logo and
                // stores 2. A second show with 2 goes straight to showAd, while a show with 1 sets
                // the logo again.
                if (self.logoPosition != logoPosition) {
                    OdeeoLogoHelper.setLogoPosition(
                        self.adUnit!!,
                        AdmonSdk.SdkSingleton.instance.admonConfig.gameId(),
                        logoPosition
                    )
                    self.logoPosition = logoPosition
                }
                self.adUnit?.showAd()
            } catch (e: Exception) {
                AdmonSdk.SdkSingleton.instance.admonConfig.logException(e)
            }
        }
    }
}
