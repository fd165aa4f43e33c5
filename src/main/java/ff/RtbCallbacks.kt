package ff

import android.view.ViewGroup
import android.webkit.WebView
import gf.BidLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialDirect
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdDataBanner
import tech.jalvalor.cracklertbsdk.data.AdDataInterstitial
import tech.jalvalor.cracklertbsdk.data.AdDataRewarded
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbFullscreenShowListener
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial
import tech.jalvalor.cracklertbsdk.vast.VastData
import yf.ErrorReporter

/*
 * The RTB ads' callbacks: bid answers (a full-screen bid carries VAST, a banner bid HTML), banner
 * rendering, and the show events of ShowInterstitial.
 */

/** The VAST of a bid, or the error its ad fails with (401 when there is nothing to play). */
private fun vastOf(response: BidResponse): Any {
    val vast = VastData.parse(response.adm ?: "") ?: return AdError(401, "No media file")
    if (vast.creative?.mediaFiles.isNullOrEmpty()) {
        ErrorReporter.reportError(vast.errorUrls, 401)
        return AdError(401, "No media file")
    }
    return vast
}

/** The bid answer for an RTB interstitial. */
class InterstitialLoadCallback(private val ad: CrackleRtbInterstitialAd) : BidLoader.Listener {
    override fun onBidResponse(response: BidResponse) {
        when (val vast = vastOf(response)) {
            is VastData -> {
                ad.bidResponse = response
                ad.vastData = vast
                ad.ready = true
                ad.loadedTimestamp = System.currentTimeMillis() / 1000
                ad.listener?.onAdLoadSucceeded(AdDataInterstitial(response.price ?: 0.0, response.cur ?: "USD"))
            }
            is AdError -> ad.listener?.onAdLoadFailed(vast)
        }
    }

    override fun onBidFailed(error: AdError) {
        ad.listener?.onAdLoadFailed(error)
    }
}

/** The bid answer for an RTB rewarded ad. */
class RewardedLoadCallback(private val ad: CrackleRtbRewardedAd) : BidLoader.Listener {
    override fun onBidResponse(response: BidResponse) {
        when (val vast = vastOf(response)) {
            is VastData -> {
                ad.bidResponse = response
                ad.vastData = vast
                ad.ready = true
                ad.loadedTimestamp = System.currentTimeMillis() / 1000
                ad.adListener?.onAdLoadSucceeded(AdDataRewarded(response.price ?: 0.0, response.cur ?: "USD"))
            }
            is AdError -> ad.adListener?.onAdLoadFailed(vast)
        }
    }

    override fun onBidFailed(error: AdError) {
        ad.adListener?.onAdLoadFailed(error)
    }
}

/**
 * The show of an RTB full-screen ad, told to the ad's listener as it stands at each event; the ad
 * is used up once it closed or failed.
 */
abstract class FullscreenShowCallback : ShowInterstitial.Callback {
    protected abstract val listener: CrackleRtbFullscreenShowListener?
    protected abstract val vastData: VastData?
    protected abstract fun usedUp()

    override fun onShown() {
        listener?.onAdDisplayed()
        listener?.onAdImpression()
        ErrorReporter.reportImpression(vastData?.impressionUrls ?: emptyList())
    }

    override fun onClicked() {
        listener?.onAdClicked()
    }

    override fun onCompleted() {}

    override fun onClosed() {
        usedUp()
        listener?.onAdHidden()
        listener?.onAdDismissed()
    }

    override fun onFailed() {
        usedUp()
        listener?.onAdFailedToDisplay()
    }
}

/** The show of an RTB interstitial. */
class InterstitialShowCallback(private val ad: CrackleRtbInterstitialAd) : FullscreenShowCallback() {
    override val listener get() = ad.listener
    override val vastData get() = ad.vastData
    override fun usedUp() { ad.ready = false }
}

/** The show of an RTB rewarded ad: the reward comes when the video has played to its end. */
class RewardedShowCallback(private val ad: CrackleRtbRewardedAd) : FullscreenShowCallback() {
    override val listener get() = ad.adListener
    override val vastData get() = ad.vastData
    override fun usedUp() { ad.ready = false }

    override fun onCompleted() {
        ad.adListener?.onUserRewarded(CrackleReward())
    }
}

/** The show of an interstitial played from markup the publisher passed in. */
class DirectShowCallback(private val ad: CrackleRtbInterstitialDirect) : ShowInterstitial.Callback {
    override fun onShown() {
        ad.listener?.onAdDisplayed()
        ad.listener?.onAdImpression()
        ErrorReporter.reportImpression(ad.vastData?.impressionUrls ?: emptyList())
    }

    override fun onClicked() {
        ad.listener?.onAdClicked()
    }

    override fun onCompleted() {}

    override fun onClosed() {
        ad.listener?.onAdDismissed()
    }

    override fun onFailed() {
        ad.listener?.onAdFailedToDisplay()
    }
}

/** Reads the markup a publisher passed in (called on the IO dispatcher) and reports the load. */
suspend fun loadDirect(ad: CrackleRtbInterstitialDirect, adm: String) {
    val vast = VastData.parse(adm)
    withContext(Dispatchers.Main) {
        if (vast == null) {
            ad.listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        } else {
            ad.vastData = vast
            ad.listener?.onAdLoadSucceeded()
        }
    }
}

/** The bid answer for an RTB banner: its HTML goes to the banner's renderer. */
class BannerLoadCallback(private val view: CrackleRtbBannerView) : BidLoader.Listener {
    override fun onBidResponse(response: BidResponse) {
        view.bidResponse = response
        val renderer = view.bidManager
        if (renderer == null) {
            view.listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
            return
        }
        renderer.onClick = { view.listener?.onAdClicked() }
        renderer.render(response.adm ?: "")
    }

    override fun onBidFailed(error: AdError) {
        view.listener?.onAdLoadFailed(error)
    }
}

/** A rendered RTB banner: it goes into the banner view, which reports its impression once shown. */
class BannerBidCallback(private val view: CrackleRtbBannerView) : (WebView) -> Unit {
    override fun invoke(webView: WebView) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        view.removeAllViews()
        view.addView(webView)
        val response = view.bidResponse
        view.listener?.onAdLoadSucceeded(
            AdDataBanner(response?.price ?: 0.0, response?.cur ?: "USD", response?.width ?: 0, response?.height ?: 0)
        )
        view.viewTracker.track(view) { view.listener?.onAdImpression() }
    }
}

/** A banner markup that could not be rendered. */
class BannerErrorCallback(private val view: CrackleRtbBannerView) : (AdError) -> Unit {
    override fun invoke(error: AdError) {
        view.listener?.onAdLoadFailed(error)
    }
}
