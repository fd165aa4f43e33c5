package app.store;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.facebook.Analytics;
import bridge.FlutterBridge;

/**
 * The state of the partner installs that go through the DT Ignite service: whether the service is
 * connected, which packages it offers, and each package's last install status (-1 started or
 * scheduled, the progress phase while it runs, 2 installed, 3 failed). Each change goes to Dart
 * (route "native"); each install action is counted.
 */
public class InstallStateTracker {
    public static boolean igniteConnected = false;
    public static List<String> availablePackages = new ArrayList<>();
    public static final Map<String, Integer> lastStatus = new HashMap<>();

    public static void setIgniteConnectionStatus(boolean connected) {
        igniteConnected = connected;
        send("igniteConnectionStatus", "connected", connected);
    }

    public static void setAvailablePackages(List<String> packages) {
        availablePackages = packages == null ? new ArrayList<>() : new ArrayList<>(packages);
        send("igniteAvailablePackages", "packages", new JSONArray(availablePackages));
    }

    /** Counts one install action (download_start, install_success, download_fail, ...) of a package. */
    public static void trackStiActions(String action, String level2, String level3, String message, String packageName) {
        Analytics.trackCounterNative("ignite_sti", action, level2, level3, message, packageName, "", "1", "");
    }

    public static synchronized void updateInstallState(String taskId, String packageName, int status, int progress) {
        lastStatus.put(packageName, status);
        try {
            JSONObject data = new JSONObject();
            data.put("route", "native");
            data.put("action", "updateInstallState");
            data.put("taskId", taskId);
            data.put("packageName", packageName);
            data.put("status", status);
            data.put("progress", progress);
            FlutterBridge.sendDataToFlutterModule(data.toString(), false);
        } catch (Exception e) {
            Log.d("solitaireassociation", "ignite: install state not sent " + e);
        }
    }

    /** The last status recorded for the package, -1 when there is none. */
    public static synchronized int getLastProgressPhase(String packageName) {
        Integer status = lastStatus.get(packageName);
        return status == null ? -1 : status;
    }

    static void send(String action, String key, Object value) {
        try {
            JSONObject data = new JSONObject();
            data.put("route", "native");
            data.put("action", action);
            data.put(key, value);
            FlutterBridge.sendDataToFlutterModule(data.toString(), false);
        } catch (Exception e) {
            Log.d("solitaireassociation", "ignite: " + action + " not sent " + e);
        }
    }
}
