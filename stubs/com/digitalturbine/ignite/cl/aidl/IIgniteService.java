// Stand-in for the DT Ignite service SDK (com.digitalturbine.ignite, which no registry serves): the service handle.
// There is no Ignite service on this device: connecting reports a disconnect, and every request
// ends in the callback's onError.
package com.digitalturbine.ignite.cl.aidl;

import android.os.Bundle;

import com.digitalturbine.ignite.cl.aidl.client.callbacks.IConnectionCallback;
import com.digitalturbine.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.digitalturbine.ignite.cl.aidl.client.common.RequestConfig;
import com.digitalturbine.ignite.cl.aidl.client.models.error.Error;
import com.digitalturbine.ignite.cl.aidl.client.models.error.InstallationError;

public class IIgniteService {
    static final String UNAVAILABLE = "Ignite service is not installed on this device";

    IIgniteService() {
    }

    public void connect(IConnectionCallback callback) {
        IgniteServiceSdk.post(() -> callback.onDisconnected(UNAVAILABLE));
    }

    public void disconnect(IConnectionCallback callback) {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void getInventory(IResponseCallback callback, Bundle params, Bundle extras) {
        IgniteServiceSdk.post(() -> callback.onError(new Error(UNAVAILABLE)));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void install(String taskId, IResponseCallback callback, RequestConfig config) {
        IgniteServiceSdk.post(() -> callback.onError(new InstallationError(taskId, null, UNAVAILABLE)));
    }

    public void cancelTask(String taskId, Bundle extras) {
    }
}
