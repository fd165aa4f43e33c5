// Stand-in for the AppLovin MAX SDK entry point: one instance per process, settings, initialization and the mediation debugger.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private boolean initialized = false;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("No context specified");
        }
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    /** The instance created by an earlier getInstance call, or null; ad objects without a context use it. */
    static synchronized AppLovinSdk currentInstance() {
        return instance;
    }

    public static Context applicationContext() {
        AppLovinSdk sdk = currentInstance();
        return sdk == null ? null : sdk.context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (listener != null) {
                    listener.onSdkInitialized(new AppLovinSdkConfiguration());
                }
            }
        });
    }

    public void showMediationDebugger() {
    }

    /** True when the SDK from any getInstance call has finished initializing. */
    public static boolean isSdkInitialized() {
        AppLovinSdk sdk = currentInstance();
        return sdk != null && sdk.initialized;
    }
}
