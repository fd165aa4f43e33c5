// Stand-in for the Mintegral SDK media view base.
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.mbridge.msdk.out.Campaign;

public class BaseMBMediaView extends FrameLayout {
    private Campaign campaign;

    public BaseMBMediaView(Context context) {
        super(context);
    }

    public void setNativeAd(Campaign campaign) {
        this.campaign = campaign;
    }
}
