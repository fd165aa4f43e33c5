package adapter.bidmachine

import ad.util.DeviceUtils as DeviceInfo
import android.app.Activity
import android.os.Bundle
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.mediation.customadapter.CustomAdapterManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Google Ad Manager banners, interstitials and rewarded ads for the external waterfall, through the
 * Google Mobile Ads SDK (the placement id is the Ad Manager ad unit path).
 */
class GamBannerAdapter(adUnitId: Int) : BaseNetworkAdapter(adUnitId, "GAM") {

    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null

    companion object {
        private val sdk = BannerNetworkSdk("gam", "GAM")
        private val initialized = AtomicBoolean(false)

        /**
         * Starts the Google Mobile Ads SDK once; GAM needs no app id from the config.
         */
        fun initialize() {
            try {
                val activity = ActivityHolder.getInstance().activity ?: return
                if (!sdk.beginStart()) {
                    return
                }
                MobileAds.initialize(activity.applicationContext) {
                    initialized.set(true)
                    sdk.onStartSucceeded()
                }
            } catch (e: Exception) {
                sdk.allowRetry()
                AdmonSdk.getInstance().admonConfig.logException(e)
            }
        }

        /**
         * The consent state of this moment goes with every request: no consent asks for
         * non-personalized ads, and do-not-sell for restricted data processing.
         */
        private fun buildRequest(): AdRequest {
            val extras = Bundle()
            if (!CustomAdapterManager.getInstance().getUserConsentStatus()) {
                extras.putString("npa", "1")
            }
            if (CustomAdapterManager.getInstance().getDoNotSellStatus()) {
                extras.putInt("rdp", 1)
            }
            return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        }
    }

    override fun isSdkReady(): Boolean = initialized.get()

    override fun loadBanner(activity: Activity, placementId: String) {
        val view = AdView(activity)
        view.setAdUnitId(placementId)
        // Tablets get a 728x90 leaderboard, phones a 320x50 banner.
        view.setAdSize(if (DeviceInfo.isTablet) AdSize.LEADERBOARD else AdSize.BANNER)
        view.setAdListener(BannerListener2())
        adView = view
        view.loadAd(buildRequest())
    }

    override fun releaseBanner() {
        adView?.destroy()
        adView = null
    }

    override fun loadFullScreen(activity: Activity, placementId: String, rewarded: Boolean) {
        if (rewarded) {
            RewardedAd.load(activity, placementId, buildRequest(), object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    onFullScreenLoaded()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) = onFullScreenLoadFailed(describeError(loadAdError))
            })
        } else {
            InterstitialAd.load(activity, placementId, buildRequest(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    onFullScreenLoaded()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) = onFullScreenLoadFailed(describeError(loadAdError))
            })
        }
    }

    /** A loaded ad shows once: it is dropped as it goes on screen. */
    override fun showFullScreen(activity: Activity): Boolean {
        interstitialAd?.let {
            interstitialAd = null
            it.fullScreenContentCallback = FullScreenListener()
            it.show(activity)
            return true
        }
        rewardedAd?.let {
            rewardedAd = null
            it.fullScreenContentCallback = FullScreenListener()
            it.show(activity) { onFullScreenRewarded() }
            return true
        }
        return false
    }

    override fun releaseFullScreen() {
        interstitialAd = null
        rewardedAd = null
    }

    // Maps the Google Mobile Ads error code: "NO_FILL (3: No fill.)".
    private fun describeError(error: LoadAdError): String {
        val reason = when (error.code) {
            AdRequest.ERROR_CODE_NO_FILL -> "NO_FILL"
            AdRequest.ERROR_CODE_NETWORK_ERROR -> "NO_CONNECTION"
            AdRequest.ERROR_CODE_INVALID_REQUEST -> "BAD_REQUEST"
            else -> "INTERNAL_ERROR"
        }
        return "$reason (${error.code}: ${error.message})"
    }

    private inner class BannerListener2 : AdListener() {
        override fun onAdLoaded() {
            onBannerLoaded("onAdLoaded", adView)
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            onBannerLoadFailed(describeError(loadAdError))
        }

        override fun onAdImpression() {
            onBannerDisplayed()
        }

        override fun onAdClicked() {
            onBannerClicked()
        }
    }

    private inner class FullScreenListener : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() = onFullScreenDisplayed()

        override fun onAdFailedToShowFullScreenContent(adError: AdError) = onFullScreenDisplayFailed(-5603)

        override fun onAdClicked() = onFullScreenClicked()

        override fun onAdDismissedFullScreenContent() = onFullScreenHidden()
    }
}
