// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): its entry point, with the
// auto-update setting the app sets and reads.
package com.digitalturbine.ignite.cl.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class IgniteServiceSdk {
    public static final IgniteServiceSdk INSTANCE = new IgniteServiceSdk();

    private IIgniteService service;
    private Boolean autoUpdateEnabled;

    private IgniteServiceSdk() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public synchronized IIgniteService init(Context context, String appId, boolean debug) {
        if (service == null) {
            service = new IIgniteService();
        }
        return service;
    }

    public synchronized IIgniteService instance() {
        if (service == null) {
            throw new IllegalStateException("IgniteServiceSdk.init was not called");
        }
        return service;
    }

    public synchronized Boolean getIsAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }

    public synchronized void setAutoUpdateEnabled(boolean enabled, boolean userConsented, String source, Bundle extras) {
        autoUpdateEnabled = enabled;
    }
}
