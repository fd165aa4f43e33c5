// Stand-in for the Mintegral SDK native bid handler: a load from a bid token it handed out brings
// one campaign once the SDK is initialized, else fails; registering a view logs the impression,
// and a click on a registered view reaches the listener. Callbacks arrive on the main looper.
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBBidNativeHandler {
    private final Map<String, Object> properties;
    private NativeListener.NativeAdListener listener;
    private boolean impressionSent = false;
    private boolean released = false;

    public MBBidNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> map = new HashMap<>();
        map.put("placement_id", placementId);
        map.put("unit_id", unitId);
        return map;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void bidLoad(String token) {
        final boolean good = MBridgeSDK.isInitialized() && StandInBids.redeem(token);
        final String unitId = String.valueOf(properties.get("unit_id"));
        StandInBids.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (released || listener == null) {
                    return;
                }
                if (!good) {
                    listener.onAdLoadError("no fill");
                    return;
                }
                List<Campaign> campaigns = new ArrayList<>();
                campaigns.add(new Campaign("Stand-in app " + unitId, "Stand-in native ad", "Install", 4.5,
                        "", "", 0));
                listener.onAdLoaded(campaigns, 0);
            }
        });
    }

    public void registerView(View view, final Campaign campaign) {
        registerView(view, null, campaign);
    }

    public void registerView(View view, List<View> clickableViews, final Campaign campaign) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClick(campaign);
                    }
                }
            });
        }
        if (!impressionSent && listener != null) {
            impressionSent = true;
            final NativeListener.NativeAdListener current = listener;
            StandInBids.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    current.onLoggingImpression(0);
                }
            });
        }
    }

    public void bidRelease() {
        released = true;
        listener = null;
    }
}
