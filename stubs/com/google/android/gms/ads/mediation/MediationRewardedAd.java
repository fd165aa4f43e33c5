// Stand-in for the Google Mobile Ads custom-event rewarded ad that an adapter hands back.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
