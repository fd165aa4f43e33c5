// Stand-in for the Chartboost SDK entry point: start with the app id and signature, data-use consent.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.DataUseConsent;

public class Chartboost {
    private static volatile boolean started = false;

    /** Completion arrives on the main looper (a null error means started); a blank id or signature fails. */
    public static void startWithAppId(Context context, final String appId, final String appSignature, final StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.trim().isEmpty() || appSignature == null || appSignature.trim().isEmpty()) {
                    callback.onStartCompleted(new StartError("Invalid credentials"));
                    return;
                }
                started = true;
                callback.onStartCompleted(null);
            }
        });
    }

    public static boolean isSdkStarted() {
        return started;
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
    }
}
