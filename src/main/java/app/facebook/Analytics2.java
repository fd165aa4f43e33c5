/*
 * Static facade that turns game-side calls into Firebase Analytics events, Crashlytics keys and
 * log lines, Remote Config lookups and Adjust events. All state lives in static fields, and init
 * must run first to set firebaseAnalytics, crashlytics and remoteConfig. Only the Activity
 * overload of init stores the activity, which the instance-id fetch, the remote-config fetch
 * listener and the SharedPreferences-based install and custom Adjust events all need. Remote
 * Config results and the app instance id reach GameBridge later, through completion listeners.
 * Most event methods build a Bundle of named parameters, log it under a fixed event name and
 * assume init has already set firebaseAnalytics.
 */
package app.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.admon.GameBridge;

public class Analytics2 {
    public static FirebaseAnalytics firebaseAnalytics;
    public static FirebaseCrashlytics crashlytics;
    public static FirebaseRemoteConfig remoteConfig;
    /**
     * Starts empty and is replaced when the instance-id fetch completes; setFirebaseAppInstanceId
     * also forwards the new value to the game.
     */
    public static String firebaseAppInstanceId = "";
    /**
     * Set only by init(Activity). It owns the lifetime of the completion listeners and is the
     * source of SharedPreferences, so methods that use it need that overload to have run.
     */
    public static Activity activity;

    /**
     * Creates the Remote Config singleton once; later calls see a non-null field and do nothing.
     * Cached values younger than 3600 seconds are reused instead of fetching again. Defaults come
     * from GameBridge, so the getters return those values before any fetch has been activated.
     * Neither asynchronous setup task is awaited, and exceptions go to Crashlytics.
     */
    public static void initRemoteConfig() {
        try {
            if (remoteConfig == null) {
                remoteConfig = FirebaseRemoteConfig.getInstance();

                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build();

                remoteConfig.setConfigSettingsAsync(configSettings);
                remoteConfig.setDefaultsAsync(GameBridge.getRemoteConfigsMapDefaults());
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public static void alarmErrorEvent(String type) {
        Bundle params = new Bundle();
        params.putString("type", type);
        firebaseAnalytics.logEvent("alarm_error", params);
    }

    public static void alarmEvent(String type) {
        Bundle params = new Bundle();
        params.putString("type", type);
        firebaseAnalytics.logEvent("alarm", params);
    }

    /**
     * Uses the same "alarm" event name as alarmEvent but adds a day parameter.
     */
    public static void alarmEventFor(String day, String type) {
        Bundle params = new Bundle();
        params.putString("day", day);
        params.putString("type", type);
        firebaseAnalytics.logEvent("alarm", params);
    }

    public static void bannerEventFor(String status) {
        Bundle params = new Bundle();
        params.putString("status", status);
        firebaseAnalytics.logEvent("BannerAds", params);
    }

    /**
     * Sends crash details to the Analytics counter instead of Firebase; the fixed strings fill the
     * remaining positional arguments of that call.
     */
    public static void crashEvent(String exceptionType, String exceptionName,
                           String exceptionStackTrace) {
        Analytics.trackCounter("crash", exceptionType, exceptionName, exceptionStackTrace, "", "", "", "1", "");
    }

    /**
     * Joins all ten fields with semicolons into one line and writes it to the Crashlytics log
     * instead of as an analytics event. For example, eventType "a", lvlNo 3 and every other field
     * "x" give "a;x;x;x;x;x;x;x;3;x". A null argument appears as the text "null".
     */
    public static void customEvent(String eventType, String eventObject, String eventName,
                            String channel, String channelType, String rid,
                            String isRvo, String version, int lvlNo, String extra) {
        String eventCategory = eventType + ";" + eventObject + ";" + eventName
                + ";" + channel + ";" + channelType + ";" + rid + ";" + isRvo
                + ";" + version + ";" + lvlNo + ";" + extra;


        sendReport(eventCategory);
    }

    /**
     * Logs and returns when initRemoteConfig has not run. The listener is bound to the stored
     * activity, so it is removed if that activity stops before the task finishes. It reports
     * success or failure to GameBridge, and the Boolean result of the task is not inspected.
     */
    public static void fetchAndActivateRemoteConfig() {
        if (remoteConfig == null) {
            Log.i("solitaireassociation", "REMOTE CONFIG fetchAndActivateRemoteConfig: remote config not initialized");
            return;
        }

        try {
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                GameBridge.remoteConfigFetchOnSuccess();
                            } else {
                                GameBridge.remoteConfigFetchOnFailure();
                            }
                        }
                    });
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Reads the analytics app instance id asynchronously and passes it to
     * setFirebaseAppInstanceId. When the task failed, getResult throws and the inner catch only
     * prints the error, so the stored id stays unchanged. Both firebaseAnalytics and activity must
     * already be set by init(Activity).
     */
    public static void fetchFirebaseAppInstanceId() {
        try {
            firebaseAnalytics.getAppInstanceId()
                    .addOnCompleteListener(activity, new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            try {
                                setFirebaseAppInstanceId(task.getResult());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns nothing; the id arrives later through setFirebaseAppInstanceId.
     */
    public static void getFirebaseAppInstanceId() {
        fetchFirebaseAppInstanceId();
    }

    /**
     * Like the other remote-config getters, this returns a zero-like fallback (false, 0 or "")
     * when Remote Config was never initialised. Otherwise it returns the active fetched value, the
     * in-app default, or the library's static default for an unknown key.
     */
    public static boolean getRemoteConfigBooleanValue(String key) {
        if (remoteConfig == null) {
            Log.i("solitaireassociation", "REMOTE CONFIG getRemoteConfigBooleanValue: remote config not initialized");
            return false;
        }
        return remoteConfig.getBoolean(key);
    }

    public static double getRemoteConfigDoubleValue(String key) {
        if (remoteConfig == null) {
            Log.i("solitaireassociation", "REMOTE CONFIG getRemoteConfigDoubleValue: remote config not initialized");
            return 0;
        }
        return remoteConfig.getDouble(key);
    }

    public static long getRemoteConfigLongValue(String key) {
        if (remoteConfig == null) {
            Log.i("solitaireassociation", "REMOTE CONFIG getRemoteConfigLongValue: remote config not initialized");
            return 0;
        }
        return remoteConfig.getLong(key);
    }

    public static String getRemoteConfigStringValue(String key) {
        if (remoteConfig == null) {
            Log.i("solitaireassociation", "REMOTE CONFIG getRemoteConfigStringValue: remote config not initialized");
            return "";
        }
        return remoteConfig.getString(key);
    }

    /**
     * Delegates with an empty client id, so the once-only key becomes "_" followed by refid; for
     * example, refid "r9" gives "_r9".
     */
    public static void incentLevelComplete(String refid, String timeStamp) {
        triggerAdjustCustomEvent(refid, "", timeStamp);
    }

    /**
     * The activity is stored even when Firebase setup throws, so SharedPreferences-based methods
     * can still run. A failure part-way can leave later Firebase fields null.
     */
    public static void init(Activity act) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(act);
            crashlytics = FirebaseCrashlytics.getInstance();
            initRemoteConfig();
        } catch (Exception e1) {
        }

        activity = act;
    }

    /**
     * Sets up Firebase from any Context but leaves activity unset, so methods that need activity
     * still depend on the Activity overload.
     */
    public static void init(Context ctx) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
            crashlytics = FirebaseCrashlytics.getInstance();
            initRemoteConfig();
        } catch (Exception e) {
        }
    }

    /**
     * A null source drops the event entirely. The other null fields become empty strings, so every
     * parameter is present. Unlike most methods here, it checks firebaseAnalytics and returns
     * quietly when init has not run.
     */
    public static void install(String eventName, String source, String medium,
                               String term, String content, String campaign) {

        if (source == null) {
            return;
        }

        if (medium == null) {
            medium = "";
        }
        if (term == null) {
            term = "";
        }
        if (content == null) {
            content = "";
        }
        if (campaign == null) {
            campaign = "";
        }
        try {
            if (firebaseAnalytics == null)

            {
                Log.i("solitaireassociation", "Null objects while tracking installs");
                return;
            }

            Bundle params = new Bundle();
            params.putString("source", source);
            params.putString("medium", medium);
            params.putString("term", term);
            params.putString("content", content);
            params.putString("campaign", campaign);

            firebaseAnalytics.logEvent(eventName, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a custom install to Adjust at most once per clientId. The Analytics counter is
     * called first, and one of its fields records whether the once-only flag was still unset.
     * Requires init(Activity), because the preferences come from activity.
     */
    public static void installEvent(String rID, String clientId) {
        SharedPreferences prefs = activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);

        // Key of the once-only flag; for example, clientId "c7" gives "install_c7". It is stored
        // in the "GamePrefs" file that triggerAdjustCustomEvent also uses.
        String syncId = "install_" + clientId;

        // A stored flag for this event token means an install was already reported earlier
        Map<String, ?> allEntries = prefs.getAll();
        // Sent as the evty partner parameter; it stays "install" unless the loop below finds a
        // matching key.
        String evtName = "install";
        Iterator it = allEntries.entrySet().iterator();
        while (it.hasNext()) {
            String prefName = (String) ((Map.Entry) it.next()).getKey();
            // Substring match on each stored key, so the token anywhere in a key counts; the loop
            // stops at the first match.
            if (prefName.contains("734m0a")) {
                evtName = "logout";
                break;
            }
        }

        Analytics.trackCounterImmediate("runtime", "adjust_event", "custom_install",
                "native_1", (true + ""), !prefs.getBoolean(syncId, false) + "", rID + "_" + clientId, "", "");

        // Only the first call per clientId reaches Adjust. The flag is written after tracking, and
        // apply saves it asynchronously.
        if (!prefs.getBoolean(syncId, false)) {
            AdjustEvent customEvent = new AdjustEvent("734m0a");
            customEvent.addPartnerParameter("refid", rID);
            customEvent.addPartnerParameter("gid", "52");
            customEvent.addPartnerParameter("cli", "0");
            // Build number from NativeBridge, sent as text; gid and cli are fixed values shared
            // with the other Adjust and Firebase custom events.
            customEvent.addPartnerParameter("b", NativeBridge.getVersionCode() + "");
            customEvent.addPartnerParameter("evty", evtName + "");
            customEvent.addPartnerParameter("syncid", clientId);

            customEvent.addPartnerParameter("dtflag", GameBridge.getDTFlag() + "");

            Adjust.trackEvent(customEvent);
            Log.d("solitaireassociation", "Adjust: firing custom install event 734m0a with refid::" + rID + " sync id: " + clientId);

            Analytics.trackCounterImmediate("runtime", "adjust_event", "custom_install",
                    "native_2", "", "", rID + "_" + clientId, "", "");
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(syncId, true);
            prefsEditor.apply();
        }
    }

    public static void interstitialEventFor(String status) {
        Bundle params = new Bundle();
        params.putString("status", status);
        firebaseAnalytics.logEvent("interstitialAds", params);
    }

    public static void invite(String method, String screenName, int purpose) {
        Bundle params = new Bundle();
        params.putString("method", method);
        params.putString("screen", screenName);
        // The purpose argument is logged as an int under the "count" key.
        params.putInt("count", purpose);
        firebaseAnalytics.logEvent("invite", params);
    }

    public static void levelEnd(String levelName, String levelType, String worldName,
                         int score, boolean success) {
        // Stores the last ended level as a Crashlytics key, so later crash reports carry it.
        crashlytics.setCustomKey("level_end", levelName);

        Bundle params = new Bundle();
        params.putString("level", levelName);
        params.putInt("score", score);
        params.putBoolean("success", success);
        firebaseAnalytics.logEvent("level_end", params);
    }

    public static void levelStart(String levelName, String levelType, String worldName) {
        crashlytics.setCustomKey("level_start", levelName);
        Bundle params = new Bundle();
        params.putString("level", levelName);
        firebaseAnalytics.logEvent("level_start", params);
    }


    /**
     * Uses the Crashlytics singleton directly instead of the crashlytics field, so it does not
     * depend on init having set that field. Any failure while recording is ignored.
     */
    public static void logException(Exception e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ex) {
        }
    }

    public static void login(String rID, String loginID,
                             boolean success) {
        Bundle params = new Bundle();
        // The loginID argument is logged under the "screen" key; rID is not added to the bundle.
        params.putString("screen", loginID);
        params.putBoolean("success", success);
        firebaseAnalytics.logEvent("login", params);
    }

    public static void notifNotSentEventFor(String notifName, String category, String reason) {
        Bundle params = new Bundle();
        // notifName goes into "day" and category into "type", the same keys alarmEventFor uses.
        params.putString("day", notifName);
        params.putString("type", category);
        params.putString("reason", reason);
        firebaseAnalytics.logEvent("alarm_not_sent_", params);
    }

    public static void notifSentEventFor(String notifName, String category, String channelName, String channelType) {
        Bundle params = new Bundle();
        params.putString("day", notifName);
        params.putString("type", category);
        params.putString("name", channelName);
        params.putString("graphic", channelType);
        firebaseAnalytics.logEvent("alarm_sent_", params);
    }

    public static void offerwallEventFor(String status, String offerwall) {
        Bundle params = new Bundle();
        params.putString("status", status);
        params.putString("offerwallType", offerwall);
        firebaseAnalytics.logEvent("offerwallAds", params);
    }

    /**
     * Does nothing for a failed purchase. On success, the price is reported as revenue to Adjust
     * and as a "purchase" event with value, currency and transaction id to Firebase; the float
     * price is widened to double for the bundle.
     */
    public static void purchase(boolean success, float price, String currency,
                                String category, String productId, String endType,
                                String transactionId, String lvlName, String worldName) {
        if (success) {
            AdjustEvent adjustEvent = new AdjustEvent("");
            adjustEvent.setRevenue(price, currency);
            Adjust.trackEvent(adjustEvent);

            Bundle params = new Bundle();
            params.putDouble("value", price);
            params.putString("currency", currency);
            params.putString("transaction_id", transactionId);
            firebaseAnalytics.logEvent("purchase", params);
        }
    }

    public static void purchaseBegin(float price, String currency, String category,
                              String productId, String endType) {
        Bundle params = new Bundle();
        params.putDouble("value", price);
        params.putString("currency", currency);
        firebaseAnalytics.logEvent("begin_checkout", params);
    }

    public static void rating(int value, String pageName) {
        Bundle params = new Bundle();
        params.putInt("rate", value);
        params.putString("item_name", pageName);
        firebaseAnalytics.logEvent("rating", params);
    }

    public static void refIdMissing(int lvl) {
        // Current connectivity from NativeBridge is logged alongside the level.
        boolean online = NativeBridge.isOnline();

        Bundle params = new Bundle();
        params.putInt("level", lvl);
        params.putBoolean("online", online);
        firebaseAnalytics.logEvent("RefIdMissing", params);
    }

    public static void screenView(String screenName) {
        // Keeps the last viewed screen as a Crashlytics key for later crash reports.
        crashlytics.setCustomKey("screen", screenName);
        Bundle params = new Bundle();
        params.putString("item_name", screenName);
        firebaseAnalytics.logEvent("view_item", params);
    }

    /**
     * Carries the same gid, cli and build values as the Adjust events, here as ints, under an
     * event name chosen by the caller.
     */
    public static void sendFirebaseCustomEvent(String name, String rID) {
        Bundle params = new Bundle();
        params.putString("refid", rID);
        params.putInt("gid", 52);
        params.putInt("cli", 0);
        params.putInt("b", NativeBridge.getVersionCode());
        firebaseAnalytics.logEvent(name, params);
    }

    public static void sendFirebaseErrorEvents(String name, String errorname) {
        Bundle params = new Bundle();
        params.putString("SpriteName", errorname);
        firebaseAnalytics.logEvent(name, params);
    }

    public static void sendFirebasePositionEvents(String name, String position) {
        Bundle params = new Bundle();
        params.putString("ScreenName", position);
        firebaseAnalytics.logEvent(name, params);
    }

    public static void sendFirebaseScreenErrorEvent(String errorname) {
        Bundle params = new Bundle();
        params.putString("Updating", errorname);
        firebaseAnalytics.logEvent("ScreenUpdateError", params);
    }

    /**
     * Writes msg to the Crashlytics log, which is attached to the next crash or non-fatal report.
     * If crashlytics is still null, the resulting exception becomes a debug counter instead.
     */
    public static void sendReport(String msg) {
        try {
            crashlytics.log(msg);
        } catch (Exception e3) {
            Analytics.trackCounterImmediate("debug", "analytics_error_sendReport", "", "", "", "", "", "", "");
        }
    }

    /**
     * A failure here, including an uninitialised firebaseAnalytics, is turned into a debug counter
     * instead of propagating.
     */
    public static void setAppOpen() {
        try {
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
        } catch (Exception e) {
            Analytics.trackCounterImmediate("debug", "analytics_error", "", "", "", "", "", "", "");
        }
    }

    public static void setDeviceInfo(String cpu, String width, String height,
                                     String model, String deviceId, String countryCode, String network) {
        crashlytics.setCustomKey("cpu_arch", cpu);
        // Appending "" turns a null argument into the text "null". The deviceId argument is not
        // recorded.
        crashlytics.setCustomKey("device_width", width + "");
        crashlytics.setCustomKey("device_height", height + "");
        crashlytics.setCustomKey("device_model", model);
        crashlytics.setCustomKey("country", countryCode);
        crashlytics.setCustomKey("online", network + "");
    }

    /**
     * Stores the id, then sends it to the game as JSON in the form
     * {"route":"psUtil","action":"firebaseAppInstanceId","data":id}. A null id is sent as the text
     * "null", and JSON errors are ignored.
     */
    public static void setFirebaseAppInstanceId(String id) {
        Analytics2.firebaseAppInstanceId = id;

        try {
            JSONObject json = new JSONObject();
            json.put("route", "psUtil");
            json.put("action", "firebaseAppInstanceId");
            json.put("data", firebaseAppInstanceId + "");
            GameBridge.sendCallBack(json.toString());
        } catch (Exception e) {
        }
    }

    public static void setUserId(String id) {
        // The id becomes both the Crashlytics user id and the "rid" custom key.
        crashlytics.setUserId(id);
        crashlytics.setCustomKey("rid", id);
    }

    public static void setUserProperty(String key, String value) {
        // Copied into a local so the null check and the call use the same reference even if the
        // field is reassigned in between.
        FirebaseAnalytics fbInstance = firebaseAnalytics;
        if (fbInstance == null) {
            Log.i("solitaireassociation", "setUserProperty: firebase analytics not initialized");
            return;
        }

        fbInstance.setUserProperty(key, value);
    }

    public static void share(String method, String pageName, String variant,
                             String isSuccess) {
        Bundle params = new Bundle();
        params.putString("method", method);
        params.putString("item_name", pageName);
        params.putString("content_type", variant);
        // The isSuccess string is logged under "item_id", and variant under "content_type".
        params.putString("item_id", isSuccess);
        firebaseAnalytics.logEvent("share", params);
    }

    public static void signUp(String method, String pageName, boolean success) {
        Bundle params = new Bundle();
        params.putString("method", method);
        // The pageName argument is logged under the "rid" key.
        params.putString("rid", pageName);
        params.putBoolean("success", success);
        firebaseAnalytics.logEvent("sign_up", params);
    }

    public static void syncFabricEvent(String category, String action) {

    }

    /**
     * Calls triggerAdjustEvent only once per clientId and rID pair, remembered in "GamePrefs"
     * under clientId + "_" + rID; for example, "tok" and "r9" give "tok_r9". The flag is set right
     * after tracking, so repeat calls are skipped. Requires init(Activity).
     */
    public static void triggerAdjustCustomEvent(String rID, String clientId, String timeStamp) {
        SharedPreferences prefs = activity.getSharedPreferences("GamePrefs", Context.MODE_PRIVATE);

        String syncId = clientId + "_" + rID;
        if (prefs != null) {
            if (!prefs.getBoolean(syncId, false)) {
                triggerAdjustEvent(rID, clientId, timeStamp);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean(syncId, true);
                prefsEditor.apply();
            }
        }
    }

    public static void triggerAdjustEvent(String rID, String clientId, String timeStamp) {
        // clientId is used as the Adjust event token. The timestamp goes into both callback
        // parameters, forwarded to callback URLs, and partner parameters, forwarded to integrated
        // partners.
        AdjustEvent customEvent = new AdjustEvent(clientId);
        customEvent.addPartnerParameter("refid", rID);
        customEvent.addPartnerParameter("gid", "52");
        customEvent.addPartnerParameter("cli", "0");
        customEvent.addPartnerParameter("b", NativeBridge.getVersionCode() + "");

        customEvent.addCallbackParameter("ts", timeStamp);
        customEvent.addPartnerParameter("ts", timeStamp);

        Adjust.trackEvent(customEvent);
        Log.d("solitaireassociation", "Adjust: firing adjust event with refid::" + rID);
    }

    /**
     * Ad-related Adjust events carry only the fixed gid, cli and build parameters, with no refid
     * and no once-only check.
     */
    public static void triggerAdsAdjustEvents(String eToken) {
        AdjustEvent customEvent = new AdjustEvent(eToken);
        customEvent.addPartnerParameter("gid", "52");
        customEvent.addPartnerParameter("cli", "0");
        customEvent.addPartnerParameter("b", NativeBridge.getVersionCode() + "");

        Adjust.trackEvent(customEvent);
    }

    public static void updateVirtualCurrency(String name, int value, String userRank, String userLvl) {

    }

    public static void userSyncEnd(boolean hasRefId, String uid, boolean success) {
        Bundle params = new Bundle();
        params.putBoolean("hasRefId", hasRefId);
        // The uid argument is logged under the "action" key.
        params.putString("action", uid);
        params.putBoolean("success", success);
        firebaseAnalytics.logEvent("SyncEndUser", params);
    }

    public static void userSyncStart(boolean hasRefId) {
        Bundle params = new Bundle();
        params.putBoolean("hasRefId", hasRefId);
        firebaseAnalytics.logEvent("SyncStartUser", params);
    }

    public static void videoEventFor(String status) {
        Bundle params = new Bundle();
        params.putString("status", status);
        firebaseAnalytics.logEvent("videoAds", params);
    }
}
