package tech.jalvalor.cracklertbsdk.listeners

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.cracklertbsdk.data.AdDataBanner
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.error.AdError

/** Told once the Crackle RTB SDK is ready to load. */
@Keep
interface CrackleRtbSdkInitListener {
    fun onInitializationComplete()
}

/** The show events of an RTB full-screen ad (interstitial or rewarded). */
@Keep
interface CrackleRtbFullscreenShowListener {
    fun onAdDisplayed()
    fun onAdFailedToDisplay()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdHidden()
    fun onAdDismissed()
}

/** The events of an RTB interstitial: its load, then the show. */
@Keep
interface CrackleRtbInterstitialAdListener : CrackleRtbFullscreenShowListener {
    fun onAdLoadSucceeded(ad: AdDataInterstitial)
    fun onAdLoadFailed(adError: AdError)
}

/** The events of an RTB rewarded ad: its load, then the show and the reward. */
@Keep
interface CrackleRtbRewardedAdListener : CrackleRtbFullscreenShowListener {
    fun onAdLoadSucceeded(p: AdDataRewarded)
    fun onAdLoadFailed(error: AdError)
    fun onUserRewarded(rwd: CrackleReward)
}

/** The events of an interstitial played from markup the publisher passed in. */
@Keep
interface CrackleRtbInterstitialDirectAdListener {
    fun onAdLoadSucceeded()
    fun onAdLoadFailed(adError: AdError)
    fun onAdDisplayed()
    fun onAdFailedToDisplay()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdDismissed()
}

/** The events of an RTB banner view. */
@Keep
interface CrackleRtbBannerViewListener {
    fun onAdLoadSucceeded(ad: AdDataBanner)
    fun onAdLoadFailed(adError: AdError)
    fun onAdImpression()
    fun onAdClicked()
}
