// Stand-in for the Google Mobile Ads ad loader (native ads and Ad Manager banners): a load fills
// once MobileAds is initialized and the ad unit id is not blank (else it fails with no fill), with
// an Ad Manager banner of the first size when banners are asked for, else a native ad. The
// banner's impression and paid event follow once it is attached to a window. Callbacks arrive on
// the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(final AdRequest request) {
        final Builder b = builder;
        if (b.bannerListener != null && b.bannerSizes.length > 0) {
            final AdManagerAdView view = new AdManagerAdView(b.context);
            view.setAdUnitId(b.adUnitId);
            view.setAdSize(b.bannerSizes[0]);
            view.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    b.bannerListener.onAdManagerAdViewLoaded(view);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    if (b.adListener != null) b.adListener.onAdFailedToLoad(error);
                }

                @Override
                public void onAdImpression() {
                    if (b.adListener != null) b.adListener.onAdImpression();
                }

                @Override
                public void onAdClicked() {
                    if (b.adListener != null) b.adListener.onAdClicked();
                }
            });
            view.loadAd(request);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!MobileAds.isInitialized() || b.adUnitId == null || b.adUnitId.trim().isEmpty()
                        || b.nativeListener == null) {
                    if (b.adListener != null) b.adListener.onAdFailedToLoad(LoadAdError.noFill("No fill."));
                    return;
                }
                b.nativeListener.onNativeAdLoaded(new NativeAd(b.adUnitId, ResponseInfo.forAdUnit(b.adUnitId)));
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private OnAdManagerAdViewLoadedListener bannerListener;
        private AdSize[] bannerSizes = new AdSize[0];
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            this.bannerListener = listener;
            this.bannerSizes = sizes;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
