package ad.adapter

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRegistry
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.AdDataBanner
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbBannerViewListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbSdkInitListener

/*
 * The Crackle RTB SDK's answers, as SSP "10" (SspAdapter) passes them on: the init, the loads
 * (the loaded ad goes into the shared cache at the bid's price) and the banner's events.
 */

/** Tells SspAdapter's init caller that the RTB SDK is up. */
class Utils(private val onInit: () -> Unit) : CrackleRtbSdkInitListener {
    override fun onInitializationComplete() = onInit()
}

/** The load of an RTB interstitial: cached and reported through loadRtbInterstitial. */
internal class RtbInterstitialAdCallback(
    private val onRevenue: (Double) -> Unit,
    private val listener: CrackleAdListener,
    private val rtbInterstitialAd: CrackleRtbInterstitialAd,
    private val context: Context,
    private val errorFactory: SspAdapter,
    private val timeout: Int,
    private val tag: String,
) : CrackleRtbInterstitialAdListener {
    override fun onAdLoadSucceeded(ad: AdDataInterstitial) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            loadRtbInterstitial(ad, context, errorFactory, rtbInterstitialAd, timeout, tag, onRevenue, listener)
        }
    }

    override fun onAdLoadFailed(adError: AdError) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdDisplayed() {}
    override fun onAdFailedToDisplay() {}
    override fun onAdDismissed() {}
    override fun onAdImpression() {}
    override fun onAdClicked() {}
    override fun onAdHidden() {}
}

/** The load of an RTB rewarded ad: cached and reported through RewardedAdLoadAction. */
internal class RtbRewardedListener(
    private val listener: CrackleAdListener,
    private val context: Context,
    private val adapter: SspAdapter,
    private val rewardedAd: CrackleRtbRewardedAd,
    private val cacheTimeout: Int,
    private val adUnitId: String,
    private val revenue: (Double) -> Unit,
) : CrackleRtbRewardedAdListener {
    override fun onAdLoadSucceeded(p: AdDataRewarded) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            RewardedAdLoadAction(p, context, adapter, rewardedAd, cacheTimeout, adUnitId, revenue, listener).run()
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            listener.onAdFailedToLoad(AdsError(error.code, error.message))
        }
    }

    override fun onUserRewarded(rwd: CrackleReward) {}
    override fun onAdHidden() {}
    override fun onAdImpression() {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
    override fun onAdDisplayed() {}
    override fun onAdFailedToDisplay() {}
}

/**
 * The events of an RTB banner: loaded, it is cached as SSP "10" in the first requested format
 * (for 55 s unless cacheTimeout says otherwise) at the bid's price, which is also reported per
 * impression (cpm / 1000); clicks and the impression go on to the caller.
 */
internal class RtbBannerListener(
    private val listener: CrackleAdViewAdListener,
    private val impression: () -> Unit,
    private val bannerView: CrackleRtbBannerView,
    private val context: Context,
    private val adapter: SspAdapter,
    private val sizes: List<AdFormat>,
    private val cacheTimeout: Int,
    private val adUnitId: String,
    private val revenue: (Double) -> Unit,
) : CrackleRtbBannerViewListener {
    override fun onAdLoadSucceeded(ad: AdDataBanner) {
        AdRegistry.cacheAd(
            context.applicationContext,
            adapter.getName(),
            sizes.firstOrNull() ?: AdFormat.B(),
            listOf(bannerView),
            if (cacheTimeout <= 0) 55 else cacheTimeout,
            adUnitId,
            CrackleAd(ad.cpm, ad.width, ad.height)
        )
        revenue(ad.cpm / 1000.0)
        listener.onAdLoaded(ad.cpm)
    }

    override fun onAdLoadFailed(adError: AdError) {
        listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        impression()
    }
}

/** Tears an RTB banner down (called with the cached banner view) and takes it off the screen. */
internal class AnalyticsTracker(private val ad: Any) {
    fun destroy() {
        (ad as? CrackleRtbBannerView)?.let {
            it.destroy()
            (it.parent as? ViewGroup)?.removeView(it)
        }
    }
}

/**
 * Shows a cached RTB interstitial: a ready ad gets the show listener and is shown; anything else
 * fails the show.
 */
internal class ShowInterstitialTask(
    private val ad: Any,
    private val activity: Activity,
    private val listener: CrackleAdListener,
    private val adapter: SspAdapter,
    private val onImpression: () -> Unit,
) {
    suspend fun show() {
        val interstitial = ad as? CrackleRtbInterstitialAd
        if (interstitial != null && interstitial.isReady()) {
            interstitial.setListener(RtbInterstitialEventListener(listener, adapter, onImpression))
            interstitial.show(activity)
        } else {
            withContext(Dispatchers.Main) { listener.onAdFailedToShow(adapter.createInternalError()) }
        }
    }
}

/**
 * Shows a cached RTB rewarded ad: a ready ad gets the show and reward listener and is shown;
 * anything else fails the show.
 */
internal class UserProfile(
    private val ad: Any,
    private val activity: Activity,
    private val listener: CrackleAdListener,
    private val adapter: SspAdapter,
    private val onImpression: () -> Unit,
    private val rewardListener: CrackleUserRewardListener,
) {
    suspend fun show() {
        val rewarded = ad as? CrackleRtbRewardedAd
        if (rewarded != null && rewarded.isReady()) {
            rewarded.setListener(RtbRewardedAdListener(listener, adapter, onImpression, rewardListener))
            rewarded.show(activity)
        } else {
            withContext(Dispatchers.Main) { listener.onAdFailedToShow(adapter.createInternalError()) }
        }
    }
}
