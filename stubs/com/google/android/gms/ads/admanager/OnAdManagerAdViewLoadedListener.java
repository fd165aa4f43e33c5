// Stand-in for the Google Ad Manager "banner loaded" listener of an AdLoader.
package com.google.android.gms.ads.admanager;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView adView);
}
