/*
 * Receives the answer to the inventory request made on connect. On success it casts the response
 * to AppsPackagesResponse and stores its package list in InstallStateTracker. On error it records
 * an inventory_fail action with the error message, or an empty string when the message is null.
 * Start, scheduled and progress events are ignored.
 */
package app.facebook;

import com.digitalturbine.ignite.cl.aidl.client.callbacks.IResponseCallback;
import com.digitalturbine.ignite.cl.aidl.client.models.AppsPackagesResponse;
import com.digitalturbine.ignite.cl.aidl.client.models.Progress;
import com.digitalturbine.ignite.cl.aidl.client.models.Response;
import com.digitalturbine.ignite.cl.aidl.client.models.TaskInfo;

import app.store.InstallStateTracker;

import org.jetbrains.annotations.NotNull;

public class InventoryCallback implements IResponseCallback {
    @Override
    public void onStart(@NotNull TaskInfo taskInfo) {
    }

    @Override
    public void onScheduled(@NotNull TaskInfo taskInfo) {
    }

    @Override
    public void onProgress(@NotNull Progress progress) {
    }

    @Override
    public void onSuccess(@NotNull Response response) {
        // This callback is passed only to getInventory, so the cast expects AppsPackagesResponse.
        // Any other type would throw ClassCastException.
        this.onSuccess((AppsPackagesResponse) response);
    }

    @Override
    public void onError(@NotNull com.digitalturbine.ignite.cl.aidl.client.models.error.Error error) {
        String errMsg = error.getMessage();
        InstallStateTracker.trackStiActions("inventory_fail", "", "", errMsg == null ? "" : errMsg, "");
    }

    public void onSuccess(@NotNull AppsPackagesResponse appsPackagesResponse) {
        InstallStateTracker.setAvailablePackages(appsPackagesResponse.getPackages());
    }
}
