/*
 * Coordinates one interstitial and one rewarded ad unit behind a single flag set by the suspending
 * initialize. That method checks a feature switch and the current phase, builds both units with
 * one shared listener and the DecisionMaker, and sets the flag only when at least one unit reports
 * the user eligible. Each instance method other than initialize, and each listener callback except
 * the empty onSdkInitialized, returns early or false until the flag is true. The inner listener
 * maps ad unit ids back to AdUnit2 through the DecisionMaker and forwards load, display, click,
 * hide and reward events to it.
 */
package dalvavel

import config.AdUnitNames
import adunit.AdUnit2
import decision.DecisionMaker
import app.valvotia.HistoricalClient as Env
import app.admon2.AdmonSdk
import ad.util.Utils as AdUtils
import ad.util.CoroutineLauncher
import ad.util.Logger2
import `in`.mellavo.admon.util.tracking.TrackingManager
import units.InterstitialAdUnit
import units.RewardedAdUnit

class DalvaVelManager {
    companion object {
        /**
         * Shared by every instance; the inner listener's unqualified decisionMaker resolves here,
         * not to the initialize parameter.
         */
        lateinit var decisionMaker: DecisionMaker
        lateinit var dalvaVelTracking: DalvaVelTracker

        /**
         * Stays a no-op until initialize assigns the tracker. The tracker is assigned before the
         * phase check, so tracking works even when the manager never becomes initialized.
         */
        fun sendDalvaVelTracking(
            trackC: String,
            adType: Int,
            trackingData: Map<String, String>
        ) {
            if (::dalvaVelTracking.isInitialized) {
                dalvaVelTracking.sendDalvaVelTracking(trackC, adType, trackingData)
            }
        }
    }

    private var initialized: Boolean = false

    /**
     * Gives Java callers getIsInitialized() instead of the default isInitialized() accessor.
     */
    @get:JvmName("getIsInitialized")
    val isInitialized: Boolean
        get() = initialized
    lateinit var pbInterstitial : InterstitialAdUnit
    lateinit var pbRewarded : RewardedAdUnit


    /**
     * Marks the session flag on the matching unit only; an adType other than 1 or 3 is ignored.
     */
    fun adLoadedOtherSourcesCallback(adType : Int) {
        if (!isInitialized) {
            return
        }
        // 1 is interstitial, 3 is rewarded
        when (adType) {
            1 -> {
                pbInterstitial.setSessionAdLoadOtherSources(true)
            }
            3 -> {
                pbRewarded.setSessionAdLoadOtherSources(true)
            }
        }
    }

    fun checkReloadRequired() {
        // The flag is checked when the launched block runs, not when this method is called.
        CoroutineLauncher.launchDefault({
            if (!isInitialized) {
                return@launchDefault
            }
            pbInterstitial.checkReloadRequired()
            pbRewarded.checkReloadRequired()
        })
    }

    suspend fun initialize(
        decisionMaker: DecisionMaker,
        env: Env,
    ) {
        try {
            // Returning here leaves both companion fields unassigned, so sendDalvaVelTracking
            // keeps doing nothing.
            if (!AdmonSdk.getInstance().admonConfig.featureDalvaVelEnabled()) {
                Logger2.d(
                    "DalvaVel:",
                    " Feature not enabled in game, returning"
                )
                return
            }
            Logger2.d("DalvaVel:", " starting initialization.")
            // The Companion prefix is needed because the parameter of the same name shadows the
            // companion field.
            Companion.decisionMaker = decisionMaker
            dalvaVelTracking = DalvaVelTracker(decisionMaker)

            // pb is targeted in phase 0 only
            if (AdmonSdk.getInstance().applicationData.getCurrentPhase() > 0) {
                Logger2.d(
                    "DalvaVel:",
                    " limited adTypes phase greater than 0, returning.."
                )
                return
            }

            // One listener instance serves both units, so events from either unit reach the same
            // callbacks.
            val listener = DalvaVelAdListener()

            // Each unit gets its own try block, so a failure building the interstitial still lets
            // the rewarded unit be attempted.
            try {
                pbInterstitial = InterstitialAdUnit(listener, env, decisionMaker)
                pbInterstitial.initialize()
            } catch (e: Exception) {
                Logger2.e("DalvaVel:", "", e)
            }

            try {
                pbRewarded = RewardedAdUnit(listener, env, decisionMaker)
                pbRewarded.initialize()
            } catch (e: Exception) {
                Logger2.e("DalvaVel:", "", e)
            }

            // If the interstitial constructor threw, pbInterstitial is unassigned and reading it
            // throws here, so the outer catch leaves the flag false. When the interstitial is
            // eligible, && stops before pbRewarded is read.
            if (!pbInterstitial.isUserEligible && !pbRewarded.isUserEligible) {
                Logger2.d(
                    "DalvaVel:",
                    " user not eligible for any adType, returning.."
                )
                return
            }

            // mark it as initialised right away
            initialized = true
            Logger2.d(
                "DalvaVel:",
                " marking initialization complete: $initialized"
            )

            // Records the init event with the session number of the day as a string; the other
            // arguments are empty strings.
            TrackingManager.getInstance().track(
                "ad_tracking_pb",
                "",
                "code_init_callback",
                "",


                AdmonSdk.getInstance().applicationData.getSessionNumOfTheDay().toString(),
                "",
                ""
            )
            // Runs only after the flag is true, so the DecisionMaker is told of completion only
            // once the manager answers its queries.
            decisionMaker.dalvaVelInitComplete()
        } catch (e: Exception) {
            // Also undoes a flag already set to true when the tracking call or dalvaVelInitComplete
            // throws, so callers never see a half-finished start.
            initialized = false
            Logger2.e("DalvaVel:", "Exception occurred", e)
        }
    }

    fun isAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) {
            return false
        }
        // Names are compared exactly; any other name returns false.
        if (adUnitName == AdUnitNames.PB_INTERSTITIAL_AD_UNIT_NAME) {
            return pbInterstitial.isAdAvailable
        } else if (adUnitName == AdUnitNames.PB_REWARDED_AD_UNIT_NAME) {
            return pbRewarded.isAdAvailable
        }
        return false
    }

    fun isItEnabledForUser(): Boolean {
        if (!isInitialized) {
            return false
        }
        // Reflects interstitial eligibility only; rewarded eligibility comes from
        // isRvEnabledForUser.
        return pbInterstitial.isUserEligible
    }

    fun isRvEnabledForUser(): Boolean {
        if (!isInitialized) {
            return false
        }
        return pbRewarded.isUserEligible
    }

    fun onAppPause() {
        if (!isInitialized) {
            return
        }
        // Each unit receives the pause only if its user is eligible, so an ineligible unit never
        // sees lifecycle calls.
        if (pbInterstitial.isUserEligible) {
            pbInterstitial.onAppPaused()
        }
        if (pbRewarded.isUserEligible) {
            pbRewarded.onAppPaused()
        }
    }

    fun onAppResume() {
        if (!isInitialized) {
            return
        }
        // Mirrors onAppPause, so only eligible units get the resume.
        if (pbInterstitial.isUserEligible) {
            pbInterstitial.onAppResume()
        }
        if (pbRewarded.isUserEligible) {
            pbRewarded.onAppResume()
        }
    }

    fun showAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) {
            return false
        }
        Logger2.d("DalvaVel:", "sending show request to $adUnitName")
        // Returns whatever the unit's showRequest reports; unknown names return false without
        // sending a request.
        if (adUnitName == AdUnitNames.PB_INTERSTITIAL_AD_UNIT_NAME) {
            return pbInterstitial.showRequest()
        } else if (adUnitName == AdUnitNames.PB_REWARDED_AD_UNIT_NAME) {
            return pbRewarded.showRequest()
        }
        return false
    }

    inner class DalvaVelAdListener : DalvaVelListener {
        override fun onAdClicked(
            adUnitId: String,
            networkPlacement: String,
            adType : Int
        ) {
            if (!isInitialized) {
                return
            }
            // An id the DecisionMaker does not know ends the callback silently.
            val adUnit : AdUnit2 =
                decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            // The literal 3 is passed here and in every other forwarding callback, whatever adType
            // the callback received.
            decisionMaker.onAdClicked(3, adUnit.name)
        }

        override fun onAdDisplayFailed (
            adUnitId: String, networkPlacement: String, adType: Int,
            errorMessage : String
        ) {
            if (!isInitialized) {
                return
            }
            val adUnit : AdUnit2 =
                decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdDisplayFailed(3, adUnit.name, errorMessage)
            // After a failed display the unit's game placement is reset, as it is in onAdHidden
            // once the ad closes.
            adUnit.resetGamePlacement()
        }

        override fun onAdHidden (
            adUnitId: String, networkPlacement: String, adType: Int
        ) {
            if (!isInitialized) {
                return
            }
            val adUnit : AdUnit2 =
                decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdHidden(3, adUnit.name)
            adUnit.resetGamePlacement()
        }

        /**
         * Load failures are forwarded without resetting the game placement.
         */
        override fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String) {
            if (!isInitialized) {
                return
            }
            val adUnit : AdUnit2 =
                decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdLoadFailed(3, adUnit.name, errorMessage)
        }

        override fun onAdLoaded(adUnitId: String,
                                ecpm: Double, networkKey: String, networkPlacement: String, creativeId : String?, leftAdUnit : String?) {
            if (!isInitialized) {
                return
            }
            val adUnit : AdUnit2 =
                decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdLoaded(3, adUnit.name, ecpm)
        }

        /**
         * SDK initialization events are ignored.
         */
        override fun onSdkInitialized(network: String) {
        }

        override fun onUserRewarded(
            adUnitId: String,
            networkPlacement: String,
            placementId: Int
        ) {
            if (!isInitialized) {
                return
            }

            val adUnit : AdUnit2 =
                decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            // Reward events pass only the unit name, with no leading number.
            decisionMaker.onUserRewarded(adUnit.name)
        }

        override fun onAdDisplayed(
            adUnitId: String, revenue: Double, network: String,
            networkPlacement: String, adType: Int, ecpm: Double
        ) {
            if (!isInitialized) {
                return
            }

            val adUnit : AdUnit2 =
                decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return

            decisionMaker.onAdDisplayed(
                3,
                adUnit.name, ecpm
            )
            // Revenue goes to the DecisionMaker both as a Double and as a plain decimal string
            // from AdUtils.toNonScientificString, alongside the network name.
            decisionMaker.onRevenuePaid(
                3, adUnit.name,
                revenue, true,
                AdUtils.toNonScientificString(revenue), "",
                "", network
            )
        }
    }
}
