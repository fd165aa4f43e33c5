// Stand-in for the Mintegral SDK object: init (success on the main looper for a non-blank app id,
// else failure) and the do-not-track setting.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    private static volatile boolean initialized = false;
    private boolean doNotTrack = false;

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(final Map<String, String> config, Context context, final SDKInitStatusListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String appId = config == null ? null : config.get("appId");
                if (appId == null || appId.trim().isEmpty()) {
                    listener.onInitFail("app id is blank");
                    return;
                }
                initialized = true;
                listener.onInitSuccess();
            }
        });
    }

    public void setDoNotTrackStatus(Context context, boolean status) {
        doNotTrack = status;
    }

    /** Whether init has succeeded; the stand-in's bids and loads need it. */
    public static boolean isInitialized() {
        return initialized;
    }
}
