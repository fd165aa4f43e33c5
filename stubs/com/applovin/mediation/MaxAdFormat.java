// Stand-in for the AppLovin MAX ad formats with their labels and the adaptive banner size.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN", 0, 0);

    private final String label;
    private final int width;
    private final int height;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    public AppLovinSdkUtils.Size getSize() {
        return new AppLovinSdkUtils.Size(width, height);
    }

    /** Screen width in dp and the format's fixed height (50 dp for a banner). */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int screenWidthDp = Math.round(context.getResources().getDisplayMetrics().widthPixels / density);
        return new AppLovinSdkUtils.Size(screenWidthDp, height);
    }

    @Override
    public String toString() {
        return "MaxAdFormat{" + label + "}";
    }
}
