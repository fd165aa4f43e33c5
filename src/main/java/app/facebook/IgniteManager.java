/*
 * Manages requests to the Ignite service SDK once a connection exists. The connect handler sets
 * the shared isConnected flag, copies it into InstallStateTracker and then asks for the app
 * inventory. The disconnect handler clears the flag and records an ignite_fail action with the
 * reason. The inventory, install and cancel methods return without doing anything while
 * isConnected is false. Inventory and install results arrive on a new InventoryCallback or
 * InstallTaskCallback object, not as return values. Any exception from the SDK goes to
 * ExceptionLogger instead of propagating.
 */
package app.facebook;

import android.os.Bundle;

import com.digitalturbine.ignite.cl.aidl.IgniteServiceSdk;
import com.digitalturbine.ignite.cl.aidl.client.common.RequestConfig;

import app.store.InstallStateTracker;

public class IgniteManager {

    /**
     * Static and unsynchronized. Only the two connection handlers write it, and every request
     * method below reads it as a gate.
     */
    public static boolean isConnected = false;

    // --- Connection lifecycle ---

    public static void handleIgniteConnected() {
        isConnected = true;
        InstallStateTracker.setIgniteConnectionStatus(true);
        // Inventory is fetched only after the flag is set, because fetchInventory returns early
        // while isConnected is false.
        fetchInventory();
    }

    public static void handleIgniteDisconnected(String reason) {
        isConnected = false;
        InstallStateTracker.setIgniteConnectionStatus(false);
        InstallStateTracker.trackStiActions("ignite_fail", "", "", reason, "");
    }

    // --- Inventory ---

    public static void fetchInventory() {
        if (!isConnected) return;
        try {
            InventoryCallback callback = new InventoryCallback();
            IgniteServiceSdk igniteServiceSdk = IgniteServiceSdk.INSTANCE;
            igniteServiceSdk.instance().getInventory(callback, new Bundle(), new Bundle());
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    // --- Install / Cancel ---

    public static void attemptInstall(String tpId) {
        if (!isConnected) {
            return;
        }
        try {
            InstallTaskCallback installCallback = new InstallTaskCallback();
            IgniteServiceSdk igniteServiceSdk = IgniteServiceSdk.INSTANCE;
            igniteServiceSdk.instance().install(tpId, installCallback, new RequestConfig());
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public static void cancelTask(String tpId) {
        if (!isConnected) return;
        try {
            IgniteServiceSdk igniteServiceSdk = IgniteServiceSdk.INSTANCE;
            igniteServiceSdk.instance().cancelTask(tpId, new Bundle());
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }
}
