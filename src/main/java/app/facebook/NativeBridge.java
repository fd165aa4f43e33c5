/*
 * Acts as the static native side of a Flutter app: it holds the main Activity and Context in
 * static fields, answers Dart requests routed through handleDartCall, and pushes results back as
 * JSON messages through FlutterBridge with "route" and "action" keys. init must run first, because
 * most device getters read the stored activity or context and return defaults or throw without
 * them. Activity lifecycle methods forward to FlutterBridge, GameBridge, the ads manager and
 * analytics. In-app updates use Play Core: forceUpdate starts a flexible or immediate flow, a
 * registered listener reports install progress to analytics, and onResume re-runs an immediate
 * flow that has not completed.
 */
package app.facebook;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.OnAdidReadListener;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.safedk.android.utils.Logger;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import app.admon.AdmonBridge;
import app.admon.GameBridge;
import app.admon2.ActivityHolder;
import qc.AppInitializer;
import bridge.FlutterBridge;
import rc.FlutterState;

public class NativeBridge {
    /**
     * Raw list of activities registered through setCurrentActivity; entries are added without a
     * duplicate check and removed by removeActivity.
     */
    public static ArrayList activities = new ArrayList();
    /**
     * Main activity set by init; getMainActivity and getActivity both return it, and most device
     * getters, dialogs and update flows use it.
     */
    public static Activity activity;
    /**
     * Latest activity passed to setCurrentActivity, kept apart from the main activity.
     */
    public static Activity currentActivity;
    /**
     * Set to the activity in init, but setContext can replace it; getters that read it return
     * defaults while it is null.
     */
    public static Context context=null;
    /**
     * True between onPause and the next onResume.
     */
    public static boolean appPaused = false;
    /**
     * Created lazily by getmRequestQueue and reused after that.
     */
    public static RequestQueue volleyRequestQueue = null;
    /**
     * Set in onResume and cleared in onStop; isActualAppResume and isOnAnyAppActivity combine it
     * with FlutterState.moduleOpen.
     */
    public static boolean appInForeground = false;
    /**
     * Delay in milliseconds before init fetches FacebookBridge; setDelayedInitTime only has an
     * effect when it is called before init.
     */
    public static int delayedInitMillis = 1500;
    /**
     * Replaced with a new instance by every forceUpdate and checkForPendingInstall call;
     * InstallClickListener and onStop act on whichever instance is current.
     */
    public static AppUpdateManager appUpdateManager = null;
    /**
     * Listener from the latest forceUpdate; onStop unregisters it from the current manager.
     */
    public static InstallStateUpdatedListener installStateListener = null;
    /**
     * Written by handleForceUpdateInfo from the update info when an update is available.
     */
    public static int availableVersionCode = 0;
    /**
     * Set true just before the immediate flow starts and cleared when that flow's install reaches
     * status 11; while it is true, every onResume calls forceUpdate("2") again.
     */
    public static boolean immediateUpdateStarted = false;
    /**
     * Guards the update_click counter so that it is sent only while this flag is still false.
     */
    public static boolean updateDownloading = false;
    /**
     * Created when the class loads; initAds and the pause and resume handlers pass state to it.
     */
    public static final AdmonBridge adsManager = new AdmonBridge();
    /**
     * Seconds timestamp of the last real connectivity query; the initial 0 forces a query on the
     * first call.
     */
    public static long lastNetworkCheckTime = 0;
    /**
     * Cached result that is returned while the 5-second window is open.
     */
    public static boolean networkAvailable = true;


    /**
     * Called from onResume, so an immediate update started by handleForceUpdateInfo is requested
     * again on each resume until the install listener clears the flag.
     */
    public static void checkAndTriggerPendingUpdateFlow() {
        if (immediateUpdateStarted) {
            NativeBridge.forceUpdate("2");
        }
    }

    /**
     * Only the hard type "2" sends the message that lets the Dart side continue the game; other
     * values do nothing. The value must be non-null because equals is called on it.
     */
    public static void checkAndResumeGameFlow(String forceUpdateValue) {
        if (forceUpdateValue.equals("2")) {
            JSONObject json = new JSONObject();
            try {
                json.put("route", "psUtil");
                json.put("action", "updateInfraResumeGameFlow");
                FlutterBridge.sendDataToFlutterModule(json.toString(), false);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Creates a fresh manager and lets handlePendingUpdate finish or restart an update once the
     * info arrives; no install listener is registered here, so progress is not tracked.
     */
    public static void checkForPendingInstall() {
        appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(updateInfo -> handlePendingUpdate(updateInfo));
    }

    /**
     * Builds a help-center payload with short keys from AppConfig, device getters and the caller's
     * arguments, and sends it to the Flutter module.
     */
    public static void contactUs(String messageId, String message, String inputEmail, String theme, String activityId, String moveCount)
    {
        // If AppConfig.get or getTrackingRefId throws, the tracking reference falls back to "" and
        // appConfig may stay null.
        String trackingRefId;
        AppConfig appConfig = null;
        try {
            appConfig = AppConfig.get();
            trackingRefId = appConfig.getTrackingRefId();
        } catch (Exception ex) {
            trackingRefId = "";
        }
        JSONObject json = new JSONObject();
        // Any exception while filling the object stops the filling at that key, and the keys put
        // before it are still sent below; for example, with appConfig null only route, theme and r
        // are set before getPsId throws.
        try {
            json.put("route", "helpCenter");
            json.put("theme", theme);
            json.put("r", messageId);
            json.put("pi", appConfig.getPsId());
            json.put("tr", trackingRefId);
            json.put("g", "52");
            json.put("c", "0");
            json.put("v", getVersionCode() + "");
            json.put("o", getOsVersion() + "");
            json.put("a", "");
            json.put("cc", getCountry());
            json.put("m", getDeviceModel());
            json.put("cn", appConfig.getChosenName());
            json.put("ce", appConfig.getChosenEmail());
            json.put("issue", message);
            json.put("t", Analytics.getLastNJsTracking());
            json.put("gi", appConfig.getGameUserInfoHash());
            json.put("createdAt", appConfig.getCreated());
            json.put("email", appConfig.getEmail());
            json.put("pnp", activityId);
            // For example, a moveCount of "42" gives "PuzzlesSolved^42".
            json.put("p", "PuzzlesSolved^" + moveCount);
        }
        catch(Exception ex) {
        }
        // Runs outside the try, so a payload is sent even when filling it failed part-way.
        FlutterBridge.sendDataToFlutterModule(json.toString(), true);
    }

    /**
     * Runs the advertising ID lookup on a background thread, since
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, then
     * reports the result to Dart from the UI thread.
     */
    public static void fetchAdvId() {
        new AsyncTask<Void, Void, Void>() {
            // These defaults are kept when the lookup fails, so Dart then receives an empty ID and
            // false.
            String advertisingId = "";
            boolean limitTracking = false;

            @Override
            protected Void doInBackground(Void... params) {
                Log.i("solitaireassociation","advid: trying to retrieve adv id:");
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
                    advertisingId = adInfo.getId();
                    limitTracking = adInfo.isLimitAdTrackingEnabled();
                    // Caches the values in the static fields that getAdvertiserId and
                    // getLimitAdTracking read.
                    setAdvertiserId(advertisingId);
                    setLimitAdTracking(limitTracking);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread after doInBackground, whether or not the
                // lookup succeeded.
                try {
                    JSONObject json = new JSONObject();
                    json.put("route", "native");
                    json.put("action", "blockingCalls");
                    json.put("advertiserId", advertisingId);
                    json.put("isLimitAdTracking", limitTracking);
                    json.put("deviceId", getDeviceId());
                    FlutterBridge.sendDataToFlutterModule(json.toString(), false, true);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Update types: "0" returns at once, "1" asks for a flexible (soft) update, and any other
     * value is treated as hard. updateType must not be null because equals is called on it.
     */
    public static void forceUpdate(String updateType) {
        Log.d("solitaireassociation", "got call in native force update function");
        if (updateType.equals("0")) {
            return;
        }
        // Label used in every analytics event of this flow; for example "1" gives "soft", while
        // "2" or any other value that is not "0" gives "hard".
        String updateTypeBlackBox = updateType.equals("1") ? "soft" : "hard";
        appUpdateManager = AppUpdateManagerFactory.create(context);

         // Reports install-state changes to analytics; it is registered below before the update
         // info is requested, so it is in place when a flow starts.
         installStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                appUpdateManager.getAppUpdateInfo();

                Log.i("solitaireassociation", "force update install start" );
                // Status 11 is the one on which the downloaded update is installed with
                // completeUpdate and counted as install_success.
                if (installState.installStatus() == 11) {
                    if (updateType.equals("0")) {
                        return;
                    }
                    try {
                        if (updateType.equals("1")) {
                            appUpdateManager.completeUpdate();
                            Analytics.trackCounterNative("dialog", "force_update", "install_success", updateTypeBlackBox, getVersionCode() + "", "", "", "", "");
                        } else {
                            // For the hard type the pending flag is cleared first, so onResume
                            // stops relaunching the immediate flow.
                            immediateUpdateStarted = false;
                            appUpdateManager.completeUpdate();
                            Analytics.trackCounterNative("dialog", "force_update", "install_success", updateTypeBlackBox, getVersionCode() + "", "", "", "", "");
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (installState.installStatus() == 2 && !isUpdateDownloading()) {
                    Analytics.trackCounterNative("dialog", "force_update", "update_click", updateTypeBlackBox, getVersionCode() + "", "", "", "", "");
                    setUpdateDownloading(true);
                } else if (installState.installStatus() == 5) {
                    Analytics.trackCounterNative("dialog", "force_update", "fail", updateTypeBlackBox, getVersionCode() + "", "", "", "", "");
                } else if (installState.installStatus() == 6) {
                    Analytics.trackCounterNative("dialog", "force_update", "cancel", updateTypeBlackBox, getVersionCode() + "", "", "", "", "");
                }
            }
        };
        Log.i("solitaireassociation", "this is force update v " + updateType);
        appUpdateManager.registerListener(installStateListener);
        // On success handleForceUpdateInfo decides which flow to start; on failure
        // onForceUpdateFailed lets the game continue for hard updates.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> handleForceUpdateInfo(updateType, appUpdateInfo))
                .addOnFailureListener((exception) -> onForceUpdateFailed(updateType, exception));
    }

    public static Activity getMainActivity() { return activity; }
    public static Activity getActivity() { return activity; }

    /**
     * Asynchronous: the Adjust ID is read in a callback and sent to Dart by sendAdjustIdToDart,
     * not returned.
     */
    public static void getAdjustId()
    {
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adjustId) {
                sendAdjustIdToDart(adjustId);
            }
        });
    }
    /**
     * Filled by fetchAdvId; null until that lookup succeeds.
     */
    public static String advertiserId;
    public static boolean limitAdTracking;
    public static String getAdvertiserId()
    {
        return advertiserId;
    }
    public static int getOsCode() {
        return Build.VERSION.SDK_INT;
    }
    /**
     * Returns the SIM's ISO country code, or "" when no activity is set or the lookup throws.
     */
    public static String getCountry() {
        String countryCode = "";
        if (activity == null){
            Log.i("solitaireassociation","Activity not set in getCountry");
            return countryCode;
        }
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getSimCountryIso();
        } catch (Exception ex) {
            Analytics2.logException(ex);
        }
        return countryCode;
    }
    /**
     * Unlike getDeviceId, this reads through activity, so it needs init to have run.
     */
    public static String getAndroidId()
    {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i("solitaireassociation", "Android id for user:" + androidId);
        return androidId;
    }

    public static boolean getAppPaused() { return appPaused; }
    /**
     * Parent of the cache directory, which is the app's private data directory.
     */
    public static String getBaseDirPath() {
        return context.getCacheDir().getParent();
    }
    /**
     * Battery charge as a percentage, from BatteryManager's capacity property.
     */
    public static int getBatteryLevel() {
        BatteryManager bm = (BatteryManager)activity.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
    /**
     * Returns the versionName from the package info, or "0" when no activity is set or the lookup
     * fails.
     */
    public static String getBuildVersion() {
        if(activity == null) {
            Log.i("solitaireassociation", "Activity not set in contactUs");
            return "0";
        }
        String versionString = "0";
        try {
            versionString = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch(Exception ex) {

        }
        return versionString;
    }
    public static String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }
    public static String getCpuArch() {
        return Build.CPU_ABI;
    }
    public static Activity getCurrentActivity() {return currentActivity;}
    public static long getCurrentServerTime() {return ServerTime.getCurrentTime();}
    /**
     * Whole seconds, truncated; for example 12,999 ms gives 12.
     */
    public static long getCurrentTimestamp() {return getCurrentTimestampMs() / 1000;}
    public static long getCurrentTimestampMs() {return System.currentTimeMillis();}

    /**
     * Height in pixels from the default display's metrics; 0 when no activity is set.
     */
    public static int getDeviceHeight() {
        if(activity == null) {
            Log.i("solitaireassociation", "Activity not set in getDeviceHeight");
            return 0;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
    /**
     * Settings.Secure ANDROID_ID read through context; "" when no context is set.
     */
    public static String getDeviceId() {
        if(context == null) {
            Log.i("solitaireassociation", "Context not set in getDeviceId");
            return "";
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    public static String getDeviceManufacturer() {
        String deviceManufacturer = "";
        try {
            deviceManufacturer = Build.MANUFACTURER;
        } catch (Exception ex) {
            Analytics2.logException(ex);
        }
        return deviceManufacturer;
    }
    public static String getDeviceModel() {
        return Build.MODEL;
    }
    /**
     * Masks uiMode down to its night bits and returns "dark" or "light", or "" when the mode is
     * undefined.
     */
    public static String getDeviceOSTheme() {
       switch (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return "dark";
            case Configuration.UI_MODE_NIGHT_NO:
                return "light";
            default:
                return "";
        }
    }
    /**
     * Refresh rate in hertz of the default display; 0 if the lookup throws.
     */
    public static float getDeviceRefreshRate() {
        float refreshRate = 0;
        try {
            refreshRate = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
        } catch (Exception ex) {
            Analytics2.logException(ex);
        }
        return refreshRate;
    }
    public static int getDeviceWidth() {
        if(activity == null) {
            Log.i("solitaireassociation", "Activity not set in getDeviceWidth");
            return 0;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
    /**
     * Parent of the external cache directory, or null when that directory is not available or the
     * call throws.
     */
    public static String getExternalBaseDirPath() {
        try {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir == null) {
                return null;
            }
            return externalCacheDir.getParent();
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Asynchronous: the token reaches Dart through onFcmTokenReceived.
     */
    public static void getFCMToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(NativeBridge::onFcmTokenReceived);
    }
    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }
    public static boolean getLimitAdTracking() {
        return limitAdTracking;
    }
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    /**
     * The lower bound is inclusive and the upper bound exclusive, since Math.random is in [0, 1);
     * for example low 3 and high 7 yields 3 to 6, and equal bounds always give low.
     */
    public static int getRandomIntInRange(int low, int high) {
        return low + (int)(Math.random() * (high - low));
    }
    /**
     * Time since boot in whole seconds, including deep sleep; for example 90,500 ms gives 90.
     */
    public static int getSystemUpTime() {
        long uptimeMillis = SystemClock.elapsedRealtime();
        return (int)(uptimeMillis / 1000);
    }
    public static long getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Converts bytes to MiB with 1048576 = 1024 * 1024. For example, 4,294,967,296 bytes gives
        // 4096.
        return mi.totalMem / 1048576L;
    }
    /**
     * Uses the int versionCode field of the package info; 0 when no context is set or the lookup
     * fails.
     */
    public static int getVersionCode() {
        if(context == null) {
            Log.i("solitaireassociation", "Context not set in getVersionCode");
            return 0;
        }
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch(Exception ex) {

        }
        return versionCode;
    }

    /**
     * Built once with the application context, so the queue does not hold the activity; activity
     * must be set before the first call.
     */
    public static RequestQueue getmRequestQueue() {
        if(volleyRequestQueue == null) {
            volleyRequestQueue = Volley.newRequestQueue(activity.getApplicationContext(), new HurlStack());
        }
        return volleyRequestQueue;
    }

    public static AppUpdateManager getAppUpdateManager() {
        return appUpdateManager;
    }

    /**
     * Dispatches a Dart call by its "a" argument and returns the answer as a string, with numbers
     * and booleans turned into text. An unknown action returns null, and a missing one makes the
     * switch throw. Actions that start asynchronous work return "true" at once and deliver their
     * data later as messages.
     */
    public static String handleDartCall(MethodCall call)
    {
        String action = call.argument("a");
        Log.i("solitaireassociation","flutter handle Dart Call - action:" + action);
        switch (action) {
            case "checkForPendingInstall" :
                NativeBridge.checkForPendingInstall();
                return "true";
            case "isLastInstallSourceFromDT" :
                return isLastInstallSourceFromDT() + "";
            // The type argument is passed on unchecked, so a missing one makes forceUpdate throw.
            case "forceUpdate" :
                String type = call.argument("type");
                NativeBridge.forceUpdate(type);
                return "true";
            case "isOnline":
                return isOnline() + "";
            case "getOsVersion":
                return getOsVersion();
            case "getOsTheme":
                return getDeviceOSTheme();
            case "getCountry":
                return getCountry();
            case "getAdvertiserId":
                // Returns the value cached by fetchAdvId, which may still be null.
                return getAdvertiserId();
            case "getDeviceId":
                return getDeviceId();
            case "getAdjustId":
                NativeBridge.getAdjustId();
                return "true";
            case "getFCMToken":
                NativeBridge.getFCMToken();
                return "true";
            case "getDeviceModel":
                return getDeviceModel();
            case "getDeviceManufacturer":
                return getDeviceManufacturer();
            case "getDeviceHeight":
                return getDeviceHeight() + "";
            case "getDeviceWidth":
                return getDeviceWidth() + "";
            case "versionCode":
                return getVersionCode() + "";
            case "getTotalMemory":
                return getTotalMemory() + "";
            case "getDeviceRefreshRate":
                return getDeviceRefreshRate() + "";
            default :
                return null;
        }
    }

    /**
     * Passes the intent's data URI to Adjust, so a deeplink that opened the app is processed for
     * attribution.
     */
    public static void handleNewIntent(Intent intent)
    {
        Log.d("solitaireassociation", "Adjust log: the deeplinkg parameters: " + intent.getDataString());
        Uri data = intent.getData();
        AdjustDeeplink adjustDeeplink = new AdjustDeeplink(data);
        Adjust.processDeeplink(adjustDeeplink, context);
    }

    public static void handleNotifClick(Bundle bundle) {
        GameBridge.handleNotifClick(bundle);
    }

    /**
     * Caches the answer for 5 seconds: with a last check at second 1000, calls at 1004 return the
     * cached value and a call at 1005 queries ConnectivityManager again.
     */
    public static boolean hasNetworkConnectivity() {
        long currentTimestamp = getCurrentTimestamp();
        if (currentTimestamp - lastNetworkCheckTime < 5) {
            return networkAvailable;
        }
        // Returns false without updating the cache time, so the next call queries again once a
        // context is set.
        if(context == null)
        {
            Log.i("solitaireassociation","Context not set in hasNetworkConnectivity");
            return false;
        }
        lastNetworkCheckTime = currentTimestamp;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        // Only a null active network counts as offline; whether that network is connected is not
        // checked.
        if (activeNetwork == null) {
            networkAvailable = false;
        } else {
            networkAvailable = true;
        }
        return networkAvailable;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The static activity and context are set first, because the subsystems below and the device
     * getters read them.
     */
    public static void init(Activity act, FlutterEngine flutterEngine) {
        activity = act;
        context = activity;
        AppInitializer.init(activity);
        Analytics2.init(activity);
        ServerRequest.setContext(activity);
        FacebookBridge.setActivity(activity);
        Experiment.setContext(activity);
        Analytics.setContext(activity);
        AppConfig.setContext(activity);
        ActivityHolder.Companion.setActivity(activity);
        RuntimeConfig.init(activity);
        ServerTime.init(activity);
        FlutterBridge.setActivity(act, flutterEngine);
        NotifPermissionHelper.init(activity);
        // Used as a one-shot delay: interval and total are both delayedInitMillis (1500 ms by
        // default), and onTick is empty, so only the FacebookBridge fetch in onFinish matters.
        new CountDownTimer(delayedInitMillis, delayedInitMillis) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                FacebookBridge.get();
            }
        }.start();
        // Failures here are only printed, so the device info below is still reported.
        try {
            Experiment.get();
            Analytics.get();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // Runs last because these getters need activity and context to be in place.
        Analytics2.setDeviceInfo(getCpuArch(), getDeviceWidth() + "", getDeviceHeight() + "", getDeviceModel(), getDeviceId(), getCountry(), isOnline() + "");
    }
    /**
     * Uses the main activity, so init must have run first.
     */
    public static void initAds() {
        adsManager.init(activity);
    }
    /**
     * True unless the native activity is in the foreground and the Flutter module is open at the
     * same time. onResume calls it after setting appInForeground, where it reduces to "the Flutter
     * module is not open".
     */
    public static boolean isActualAppResume() {
        return (!appInForeground || !FlutterState.moduleOpen);
    }
    /**
     * getApplicationInfo throws when the package is not installed, and that maps to false.
     */
    public static boolean isAppInstalled(String bundle){
        boolean installed;
        try {
            context.getPackageManager().getApplicationInfo(bundle, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }
    /**
     * Reads the installer package name, using getInstallSourceInfo on API 30 and up and the older
     * getInstallerPackageName below that, and checks it against PartnerPackages. String.valueOf
     * turns a null name into the text "null", and a failed lookup leaves "".
     */
    public static boolean isLastInstallSourceFromDT() {
        String installerPackageName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                InstallSourceInfo installSourceInfo = context.getPackageManager().getInstallSourceInfo(context.getPackageName());
                installerPackageName = String.valueOf(installSourceInfo.getInstallingPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                Analytics2.logException(e);
            }
        } else {
            try {
                installerPackageName = String.valueOf(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
            } catch (Exception e) {
                Analytics2.logException(e);
            }
        }
        Log.d("ignite : install source: ", installerPackageName);
        return PartnerPackages.partnerPackages.contains(installerPackageName);
    }
    /**
     * True when either the native activity is in the foreground or the Flutter module is open.
     */
    public static boolean isOnAnyAppActivity() {
        return  (appInForeground || FlutterState.moduleOpen);
    }
    /**
     * Same result as hasNetworkConnectivity, including its 5-second cache.
     */
    public static boolean isOnline() {
        if (!hasNetworkConnectivity()) {
            return false;
        }

        return true;
    }
    /**
     * False only for the silent or vibrate ringer modes; if the lookup throws, the result stays
     * true.
     */
    public static boolean isSoundPlayable() {
        boolean playable = true;
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
                    ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                playable =  false;
            }
        } catch (Exception ex) {
            Analytics2.logException(ex);
        }
        return playable;
    }
    /**
     * Converts pixels to inches by dividing by densityDpi and takes the diagonal; for example 1080
     * x 1920 at 480 dpi gives 2.25 x 4.0 inches and a diagonal of about 4.59, so not a tablet. A
     * diagonal of 5.7 inches or more counts as a tablet.
     */
    public static boolean isTablet() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double width = (double) metrics.widthPixels / metrics.densityDpi;
        double height = (double) metrics.heightPixels / metrics.densityDpi;
        double screenDiagonal = Math.sqrt( width * width + height * height );
        return (screenDiagonal >= 5.7d);
    }
    public static boolean isUpdateDownloading() { return updateDownloading; }
    /**
     * GameBridge sees the result first. The Facebook callback manager is called for every result
     * the game did not handle, and its return value only gates the speech branch; a null manager
     * skips that branch.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("solitaireassociation", "force update: on activity result: requestCode " + requestCode + " resultCode" + resultCode);
        boolean handledResult = GameBridge.onActivityResult(requestCode, resultCode, data);
        CallbackManager manager = FacebookBridge.getCallbackManager();
        // Speech input result, only looked at when neither the game nor Facebook handled it
        if(!handledResult && manager != null && !manager.onActivityResult(requestCode, resultCode, data)
                && requestCode == 100 && resultCode == Activity.RESULT_OK && null != data) {
            ArrayList<String> result = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Assumes at least one recognition result; the text is only logged.
            Log.i("solitaireassociation", "Result of speech input:" + result.get(0));
            handledResult = true;
        }
        // 101 and 102 are the request codes handleForceUpdateInfo uses for the flexible and
        // immediate flows, and 0 is Activity.RESULT_CANCELED, so this counts a closed update
        // dialog as soft or hard.
        if(!handledResult && (requestCode == 101 || requestCode == 102) && resultCode == 0)
        {
            String updateMethod = requestCode == 101 ? "soft" : "hard";
            Analytics.trackCounterNative("dialog", "force_update", "close", updateMethod, getVersionCode() + "", "", "", "", "");
        }
    }

    /**
     * The attribution map is serialized to a JSON string with Gson and placed as a string value
     * under "data", so Dart has to decode it a second time.
     */
    public static void onAttributionChangedCallback(AdjustAttribution attribution) {
        JSONObject json = new JSONObject();
        Gson gson = new Gson();
        String attributionJson = gson.toJson(attribution.toMap());
        try {
            json.put("route", "psUtil");
            json.put("action", "attributionChanged");
            json.put("data", attributionJson);
            FlutterBridge.sendDataToFlutterModule(json.toString(), false);
        } catch (Exception ex) {
        }
    }

    /**
     * Flutter is notified before GameBridge handles the back press.
     */
    public static void onBackPressed() {
        FlutterBridge.sendStateToFlutterModule("psUtil", "onBackPressed");
        GameBridge.onBackPressed();
    }
    public static void onCreate(Bundle savedInstanceState)
    {
        GameBridge.onCreate();
    }
    public static void onDestroy() {
        FlutterBridge.sendStateToFlutterModule("psUtil", "onDestroy");
        GameBridge.onDestroy();
    }
    /**
     * appPaused is set before the notifications, so anything reacting to onPause already sees it.
     */
    public static void onPause() {
        appPaused = true;
        FlutterBridge.sendStateToFlutterModule("psUtil", "onPause");
        adsManager.onPause(true);
        GameBridge.onPause();
        Analytics2.sendReport("App paused");
    }
    /**
     * The context parameter shadows the static field; if the game does not need a restart, its
     * background time is reset to 0 instead.
     */
    public static void onRestart(Context context) {
        Log.d("solitaireassociation", "activity re-starting");
        if(GameBridge.shouldGameRestart()) {
            GameBridge.restartGame(context);
        } else {
            GameBridge.setActivityBackgroundTime(0L);
        }
        FlutterBridge.sendStateToFlutterModule("psUtil", "onRestart");
        GameBridge.onRestart(context);
    }
    /**
     * Flags are updated before isActualAppResume is evaluated; its result goes to the ads manager
     * and also gates app-open analytics, the server-time refresh and GameBridge.onResume.
     */
    public static void onResume() {
        Log.d("solitaireassociation", "activity resuming");
        appPaused = false;
        appInForeground = true;
        FlutterBridge.sendStateToFlutterModule("psUtil", "onResume");
        adsManager.onResume(isActualAppResume());
        if(isActualAppResume()) {
            Analytics2.setAppOpen();
            ServerTime.fetchServerTime();
            GameBridge.onResume();
        }
        Analytics2.sendReport("App resumed");
        // Comes last, so a pending immediate update is requested after the rest of the resume
        // work.
        checkAndTriggerPendingUpdateFlow();
    }
    public static void onStart() {
        Log.d("solitaireassociation", "activity starting");
        FlutterBridge.sendStateToFlutterModule("psUtil", "onStart");
        GameBridge.onStart();
    }
    /**
     * After the install listener is unregistered, install-state events while stopped are not
     * counted; a new listener is only registered by the next forceUpdate.
     */
    public static void onStop() {
        appInForeground = false;
        FlutterBridge.sendStateToFlutterModule("psUtil", "onStop");
        GameBridge.onStop();
        if (appUpdateManager != null && installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    /**
     * Opens the URL with ACTION_VIEW from the main activity; an exception, such as no app handling
     * the URL, is only printed.
     */
    public static void openUrl(String url) {
        try {
            Uri target = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, target);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * init later overwrites this with the activity, so a context set before init does not last.
     */
    public static void setContext(Context context) {
        NativeBridge.context = context;
    }
    public static void setAdvertiserId(String adId) {
        advertiserId = adId;
    }
    public static void setImmediateUpdateStarted(boolean status) {
        immediateUpdateStarted = status;
    }
    /**
     * The argument is used as a package name; returns false when the package manager has no launch
     * intent for it, for example when it is not installed.
     */
    public static boolean launchAnotherGame(String appDeepLink) {
        final String appPackageName = appDeepLink;
        Intent launchGameIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
        if(launchGameIntent != null){
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, launchGameIntent);
            return true;
        }
        return false;
    }
    /**
     * Stores the activity, appends it to the list and tells GameBridge; calling this twice with
     * one activity adds it twice, and each removeActivity call drops one entry.
     */
    public static void setCurrentActivity(Activity act) {
        currentActivity = act;
        activities.add(act);
        GameBridge.setCurrentActivity(act);
    }
    /**
     * Only affects init calls made after it.
     */
    public static void setDelayedInitTime(int time) {
        delayedInitMillis = time;
    }
    public static void setLimitAdTracking(boolean value) {
        limitAdTracking = value;
    }
    public static void setUpdateDownloading(boolean status) { updateDownloading = status; }
    /**
     * Status 11 installs the downloaded update. An updateAvailability of 3 starts the flexible
     * flow again with request code 1, which onActivityResult does not match, and a failure to
     * start is ignored.
     */
    public static void handlePendingUpdate(AppUpdateInfo updateInfo) {
        if (updateInfo.installStatus() == 11) {
            appUpdateManager.completeUpdate();
        }
        if (updateInfo.updateAvailability() == 3) {
            try {
                appUpdateManager.startUpdateFlowForResult(
                        updateInfo,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        1);
            } catch(Exception ex) {

            }
        }
    }

    /**
     * Posts the dialog to the UI thread and skips it when the main activity is missing or
     * finishing, since a dialog needs a live window. The dialog closes by OK or back, but not by a
     * touch outside it.
     */
    public static void showAlert(String title, String message) {
        if(activity == null || activity.isFinishing()){
            Log.i("solitaireassociation","Activity not set in showAlert");
            return;
        }
        Log.i("solitaireassociation","Showing Alert " + title + message);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getMainActivity());
                builder.setMessage(message)
                        .setTitle(title)
                        .setCancelable(true)
                        .setPositiveButton("OK", (dialog,id) -> dialog.dismiss());
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * Posts the toast to the UI thread; a missing or finishing activity only logs.
     */
    public static void showMessage(String message) {
        if(activity == null || activity.isFinishing()){
            Log.i("solitaireassociation","Activity not set in showMessage");
            return;
        }
        activity.runOnUiThread(() -> showToast(message));
    }

    /**
     * Must run on the UI thread with activity set, as showMessage arranges.
     */
    public static void showToast(String message) {
        Toast toast = Toast.makeText(activity, message,  Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * With an update available, type "1" starts a flexible flow with request code 101 and type "2"
     * sets immediateUpdateStarted, then starts an immediate flow with 102; each logs a view event
     * and returns. Any other outcome, including an exception, reaches checkAndResumeGameFlow, so a
     * hard update that cannot start lets the game continue.
     */
    public static void handleForceUpdateInfo(String updateType, AppUpdateInfo appUpdateInfo) {
        try {
            Log.i("solitaireassociation", "force update start " + appUpdateInfo.updateAvailability());
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                Log.i("solitaireassociation", "force update available");
                // Recorded before the type checks, so it is kept even when no flow starts.
                availableVersionCode = appUpdateInfo.availableVersionCode();
                if (updateType.equals("0")) {
                    Log.i("solitaireassociation", "force update not starting:" + updateType);
                    checkAndResumeGameFlow(updateType);
                    return;
                }
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && updateType.equals("1")) {
                    Log.i("solitaireassociation", "force update flexible");
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            activity, 101);
                    Analytics.trackCounterNative("dialog", "force_update", "view", "soft", getVersionCode() + "", "", "", "", "");
                    return;
                } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && updateType.equals("2")) {
                    Log.i("solitaireassociation", "force update immediate");
                    // Set before starting, so an immediate flow that does not finish is requested
                    // again by onResume.
                    immediateUpdateStarted = true;
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            activity, 102);
                    Analytics.trackCounterNative("dialog", "force_update", "view", "hard", getVersionCode() + "", "", "", "", "");
                    return;
                }
            } else {
                Log.i("solitaireassociation", "force update no update available:" + updateType);
            }
            checkAndResumeGameFlow(updateType);
        } catch(Exception ex) {
            ex.printStackTrace();
            checkAndResumeGameFlow(updateType);
        }
    }

    public static void onForceUpdateFailed(String updateType, Exception exception) {
        Log.i("solitaireassociation", "force update failed");
        exception.printStackTrace();
        checkAndResumeGameFlow(updateType);
    }

    /**
     * On failure only a warning is logged, and Dart receives no callback.
     */
    public static void onFcmTokenReceived(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("solitaireassociation", "push notifs: Fetching FCM registration token failed", task.getException());
            return;
        }

        // Get new FCM registration token
        String token = task.getResult();
        try
        {
            JSONObject json = new JSONObject();
            json.put("route", "psUtil");
            json.put("action", "fcmTokenCallback");
            json.put("token", token);
            System.out.println("fcmTokenCallback");
            FlutterBridge.sendDataToFlutterModule(json.toString(), false, true);
        } catch (Exception ex) {

        }

    }

    /**
     * Removes one matching entry, if present.
     */
    public static void removeActivity(Activity currentActivity) {
        if(activities.contains(currentActivity)) {
            activities.remove(currentActivity);
        }
    }

    /**
     * Posts showUpdateDownloadedDialog to the UI thread, since that method builds and shows a
     * dialog directly.
     */
    public static void popupSnackbarForCompleteUpdate() {
        activity.runOnUiThread(NativeBridge::showUpdateDownloadedDialog);
    }

    public static void showUpdateDownloadedDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // 2. Chain together various setter methods to set the dialog characteristics.
        builder.setMessage("New update is ready!").setTitle("Download Completed");
        // Through InstallClickListener, Install calls completeUpdate on whichever manager is
        // current at click time.
        builder.setPositiveButton("Install", new InstallClickListener());

        // 3. Get the AlertDialog from create().
        AlertDialog dialog = builder.create();

        // 4. Show the alert dialog
        dialog.show();
    }



    /**
     * Sends the ID with route "native" and action "adjustIdCallback"; errors are only printed.
     */
    public static void sendAdjustIdToDart(String adjustId) {
        try
        {
            JSONObject json = new JSONObject();
            json.put("route", "native");
            json.put("action", "adjustIdCallback");
            json.put("adjustId", adjustId);
            FlutterBridge.sendDataToFlutterModule(json.toString(), false, true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Logs the call, ignores a null intent, and otherwise starts it from the given activity.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);
    }

    /**
     * Logs the call, ignores a null intent, and otherwise starts it from the given context.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        context.startActivity(intent);
    }
}
