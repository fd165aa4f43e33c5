/*
 * Static hub between the Android activity lifecycle, the Flutter module and native services.
 * setActivity has to run first: it stores the activity and context in static fields, hands them to
 * the helper classes and loads the game config into game, which later calls read and which may
 * stay null. The lifecycle hooks send messages to Dart through FlutterBridge, and onStop arms a
 * background exit timer that setCurrentActivity and onRestart cancel. handleDartCall dispatches
 * Dart's method calls by action name and stores experiment variants that the CMP and wake-lock
 * checks read. Notification taps arrive through handleIntent and are tracked once the Flutter
 * channels are up.
 */
package app.admon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.applovin.mediation.ads.MaxAdView;
import com.google.firebase.messaging.RemoteMessage;

import in.mellavo.AlarmReceiver;
import in.mellavo.solitaireassociation.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.facebook.Analytics;
import app.facebook.EventLogger;
import app.facebook.NativeBridge;
import app.facebook.ServerRequest;

import bridge.FlutterBridge;

import app.store.ActivityTracker;

import tc.ColorRes;
import tc.DrawableRes;
import tc.ImageRes;
import tc.StringRes;

public class GameBridge {
    /**
     * Pending background exit scheduled by onStop; null when none is armed, and endAppPauseTimer
     * sets it back to null after cancelling it.
     */
    public static Timer pauseTimer = null;
    public static String cmpExperimentKey = "cmp_consent";
    public static String wakeLockKey = "wakelock";
    /**
     * Experiment variants from Dart, keyed by cmpExperimentKey and wakeLockKey;
     * parseExperimentData can store null values, which the variant checks treat as absent.
     */
    public static HashMap<String, Integer> experimentData = new HashMap<>();
    public static Context context;
    public static MainActivity activity;
    /**
     * Memo for isCMPVariantUserCached; null means the value has not been computed yet.
     */
    public static Boolean cmpUserCache;
    /**
     * Loaded in setActivity and left at its previous value (null on the first run) if loading
     * throws, so every reader checks it for null first.
     */
    public static NativeGameConfig game;

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static void onCreate() {

    }

    public static void setContext(Context context) {
        GameBridge.context = context;
    }

    /**
     * Must run before the lifecycle hooks and Dart calls, because they read activity, context and
     * game from the fields set here.
     */
    public static void setActivity(MainActivity s_activity) {
        activity = s_activity;
        setContext(activity);

        // The helpers receive the activity before the config is loaded and before the init calls
        // further down.
        ActivityTracker.setActivity(activity);
        ServerRequest.setContext(activity);
        NativeGameConfig.setContext(activity);
        AppHelper.setContext(activity);
        // Tells AlarmReceiver the app is running; onStop and onResume then switch its paused flag
        // on and off.
        AlarmReceiver.setAppLive(true);

        try {
            game = NativeGameConfig.get();
        } catch (Exception e) {
            Log.d("solitaireassociation", "game: exception while getting: " + e.getMessage());
        }

        AppHelper.init();
        NativeGameConfig.init(s_activity);
    }

    public static void setCurrentActivity(Activity activity) {
        // Returning to an activity cancels the background exit that onStop armed.
        endAppPauseTimer();
    }

    public static void onDestroy() {

    }

    public static void onStart() {

    }

    public static void onStop() {
        // The stored time is the point from which shouldGameRestart later measures how long the
        // app was inactive.
        setActivityBackgroundTime(NativeBridge.getCurrentTimestamp());
        AlarmReceiver.setAppPaused(true);

        // on DT builds, close the app once it has stayed in background for 5 minutes
        if (game != null && game.isInstalledFromDtBuild()) {
            // A new timer is stored on each onStop; endAppPauseTimer cancels it when the user
            // returns through setCurrentActivity or onRestart.
            pauseTimer = new Timer();
            // The delay is 1000*60*5 = 300000 ms, i.e. five minutes in the background before the
            // task runs.
            pauseTimer.schedule( new TimerTask() {
                public void run() {
                    try {
                        ArrayList<Activity> activities = NativeBridge.activities;
                        // Finishes every tracked activity except MainActivity and those whose
                        // local class name contains com.facebook, then ends the process with
                        // status 1.
                        for (Activity activity : activities) {
                            String activityClassNameFull = activity.getLocalClassName();
                            if(!activityClassNameFull.equalsIgnoreCase("MainActivity") && !activityClassNameFull.contains("com.facebook")){
                                try{
                                    activity.finish();
                                }catch (Exception excep){
                                    excep.getStackTrace();
                                }
                            }
                        }
                        System.exit(1);
                    }catch (Exception ee){
                        ee.printStackTrace();
                    }
                }}, 1000*60*5);
        } else {
            Log.d("solitaireassociation", "battery log: not installed from DT build");
        }
    }

    public static void onResume() {
        // Marks the app as in the foreground for AlarmReceiver, undoing the paused flag set in
        // onStop.
        AlarmReceiver.setAppPaused(false);

        // cancel the notifications when the app comes back to foreground
        AppHelper.cancelAllNotifications();

        // Asks Dart for data that other games shared; Dart answers with a gettingSharedData call,
        // which handleDartCall routes to GameBridge2.
        JSONObject dataForFlutter = new JSONObject();

        try {
            dataForFlutter.put("route", "pspn");
            dataForFlutter.put("controller", "quests");
            dataForFlutter.put("action", "gettingSharedData");
        }catch (Exception e) {
            // do nothing
        }

        FlutterBridge.sendDataToFlutterModule(dataForFlutter.toString(), false);
    }

    public static void onPause() {
        // Counterpart of onResume: it asks Dart for this game's data to share, which comes back as
        // a shareDataBetweenGames call.
        JSONObject dataForFlutter = new JSONObject();

        try {
            dataForFlutter.put("route", "pspn");
            dataForFlutter.put("controller", "quests");
            dataForFlutter.put("action", "shareDataBetweenGames");
        }catch (Exception e) {
            // do nothing
        }

        // before app's pause state, we are passing some data to dart
        FlutterBridge.sendDataToFlutterModule(dataForFlutter.toString(), false);
    }

    public static void onRestart(Context context) {
        endAppPauseTimer();
    }

    public static void onBackPressed() {
    }

    /**
     * Returns true only when a background time was recorded and more than the allowed inactivity
     * has passed since then.
     */
    public static boolean shouldGameRestart() {
        long currentTimestamp = NativeBridge.getCurrentTimestamp();
        long backgroundTime = getActivityBackgroundTime();
        // The limit is in seconds: 5*60 = 300 by default, the same unit as the 60 * minutes
        // conversion below. For example, a config with a positive variant and 10 minutes gives
        // 600.
        long maxInactiveTime = 5*60;

        try {
            NativeGameConfig nativeGameConfig = NativeGameConfig.get();
            if(nativeGameConfig != null) {
                // The configured duration applies only when both the experiment variant and the
                // duration are above zero; otherwise, or if loading throws, the limit stays 300.
                if(((nativeGameConfig.getRestartGameExperimentVariant() > 0) && (nativeGameConfig.getRestartGameDurationInMinutes() > 0))) {
                    maxInactiveTime = 60 * nativeGameConfig.getRestartGameDurationInMinutes();
                }
            }
            
        } catch(Exception e) {
            EventLogger.logException(e);
        }

        boolean shouldRestart=false;
        // A background time of zero means none was recorded, so there is no restart. Math.abs
        // makes a clock set backwards count as elapsed time as well. Example: now 1000, background
        // 600, limit 300 gives 400 > 300, so true.
        if((backgroundTime != 0) && (Math.abs(currentTimestamp - backgroundTime) > maxInactiveTime)) {
            // app was in background for more than x mins
            shouldRestart = true;
        }

        return shouldRestart;
    }

    public static void chatMessageReceived(String roomId, String senderName, String message) {
        Log.i("solitaireassociation", "chat: message received - " + roomId + " - " + senderName + " - " + message);
    }

    public static void chatUserConnectedCallback(boolean yes) {
        Log.i("solitaireassociation", "chat: user connected - " + yes);
    }

    public static boolean initLocalStorage(Context context) {
        return false;
    }

    /**
     * Writes data to the file that loadFromLocalStorage reads for path. A write error returns
     * false and is logged.
     */
    public static boolean saveToLocalStorage(String path, String data) {
        // FileWriter truncates an existing file, so each save replaces the whole content;
        // try-with-resources closes the writer on both the success path and the error path.
        try (FileWriter writer = new FileWriter(AppHelper.getFlutterFilePath(path))) {
            writer.write(data);
            return true;
        } catch (Exception e) {
            EventLogger.logException(e);
            return false;
        }
    }

    /**
     * Returns null for a null or empty path, a missing file or any read error (the error is
     * logged); otherwise it returns the whole file as a string.
     */
    public static String loadFromLocalStorage(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }

        try {
            File cacheFile = new File(AppHelper.getFlutterFilePath(filePath));
            if(!cacheFile.exists()) {
                return null;
            }

            return AppHelper.convertStreamToString(new FileInputStream(cacheFile));

        } catch (Exception e) {
            EventLogger.logException(e);
        }

        return null;
    }

    /**
     * Posts on the channel whose id is AdmonSettings.gameName, which must already exist on Android
     * O and later; setupLocalBuildUpdateNotification creates it before calling here.
     */
    public static void sendLocalBuildUpdateNotification(NotificationManager notificationManager, Context context, String title, String message, String apkName) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = new Bundle();
        // These extras match what handleIntent reads: from set to local sends a tap to
        // handleNotifClick, which tracks notifName (here the apkName).
        bundle.putString("from", "local");
        bundle.putString("day", "");
        bundle.putString("notifName", apkName);
        bundle.putString("notifSlot", "");
        bundle.putString("textOrImage", "text");

        // adding extra params to the intent
        intent.putExtras(bundle);

        // The current timestamp, cast to int, is the request code, so each call gets its own
        // PendingIntent and does not reuse the extras of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                (int)NativeBridge.getCurrentTimestamp(),
                intent,
                PendingIntent.FLAG_IMMUTABLE);

        // notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, AdmonSettings.gameName)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), ImageRes.b))
                .setSmallIcon(DrawableRes.a)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(AdmonSettings.gameName);
        }

        Notification notification = notificationBuilder.build();
        if (notification != null) {
            // The id 11022 is fixed, so a later update notification replaces one that is still
            // shown instead of adding a second.
            notificationManager.notify(11022, notification);
            // The sent counter is recorded only after notify has been called.
            Analytics.trackCounterNative("local", "sent", "", apkName, "", "text", "", "1", "");
        }
    }

    /**
     * Stores the context on GameBridge, then creates the channel and posts the notification; any
     * exception is logged and nothing is shown.
     */
    public static void setupLocalBuildUpdateNotification(Context context) {
        GameBridge.setContext(context);

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            // create notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an existing id does not add a second one, so repeat
                // calls only refresh its name.
                NotificationChannel channel = new NotificationChannel(AdmonSettings.gameName, context.getString(StringRes.a), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            Resources resources = context.getResources();
            String title = resources.getString(StringRes.z);
            String message = resources.getString(StringRes.x);
            String apkName = "dt_auto_update";
            sendLocalBuildUpdateNotification(notificationManager, context, title, message, apkName);
        } catch (Exception e) {
            EventLogger.logException(e);
        }
    }

    public static void setFlutterBannerBackgroundColor(MaxAdView maxAdView) {
        // Reads the colour through activity, so setActivity must have run before this.
        maxAdView.setBackgroundColor(activity.getResources().getColor(ColorRes.a));
    }

    /**
     * Runs from parseExperimentData right after the variants are stored; only a wake-lock variant
     * above 0 keeps the screen on, and otherwise an off counter is logged.
     */
    public static void enableWakeLock() {
       if(isWakeLockVariant()) {
           keepScreenOn();
       } else {
           Analytics.trackCounterNative("runtime", "", "", "wake_lock", "off", "", "", "", "");
       }
    }

    /**
     * The first call fixes the answer for the rest of the process, and later parseExperimentData
     * updates do not change it. A call made before the experiment data arrives therefore caches
     * the fallback from game or firstLaunch.
     */
    public static boolean isCMPVariantUserCached() {
        if(cmpUserCache==null){
            cmpUserCache = isCMPVariantUser();
            Log.d("solitaireassociation", "crux: cmp: native: caching cmp data " + cmpUserCache);
        }
        Log.d("solitaireassociation", "crux: cmp: native: using cached value for isCmpUser  " + cmpUserCache);
        return cmpUserCache;
    }

    /**
     * Order of precedence: a map variant above 0 wins; otherwise the game's own CMP flag is used;
     * if that is null, or the game config did not load, the first-launch flag decides.
     */
    public static boolean isCMPVariantUser() {
        Boolean gameCmp = game != null ? game.isValidCmpExperiment() : null;
        if(experimentData.containsKey(cmpExperimentKey)) {
            Integer variant = experimentData.get(cmpExperimentKey);
            if(variant != null) {
                Log.d("solitaireassociation", "crux: cmp: native: cmp experiment data available, variant " + variant + ", game.isValidCmpExperiment(): " + gameCmp + " Game.isFirstLaunch: " + NativeGameConfig.firstLaunch);
                return variant>0;
            }
        }

        Log.d("solitaireassociation", "crux: cmp: native: cmp experiment data from map not available, trying with game data, game.isValidCmpExperiment(): " + gameCmp + " Game.isFirstLaunch: "+ NativeGameConfig.firstLaunch);

        if(gameCmp==null){
            Log.d("solitaireassociation", "crux: cmp: native: cmp data not available, return true");
            return NativeGameConfig.firstLaunch;
        } else {
            return gameCmp;
        }
    }

    /**
     * False when the key is missing or stored as null. Example: variant 2 gives true and 0 gives
     * false.
     */
    public static boolean isWakeLockVariant() {
        if(experimentData.containsKey(wakeLockKey)) {
            Integer variant = experimentData.get(wakeLockKey);
            if (variant != null) {
                Log.d("solitaireassociation", "wakelock:" + variant);
                return variant > 0;
            }
        }
        return false;
    }

    public static boolean platformInitCompleted() {
        return FlutterBridge.isChannelsInitialized();
    }

    /**
     * Returns "true" for handled actions, "" for textToSpeech and null for an unknown action, so
     * the caller can tell that the action was not handled here.
     */
    public static String handleDartCall(MethodCall call) {
        String id;
        String actionName = (String)call.argument("a");
        Log.i("solitaireassociation", "flutter GameSpecific handle Dart Call - action:" + actionName);

        switch (actionName) {
            case "adjustEvent":
                id = (String)call.argument("refid");

                // The tracking ref id is set only while it is still empty, so the first id that
                // Dart sends is kept.
                if(game != null && game.getTrackingRefId().equals("")) {
                    game.setTrackingRefId(id);
                }

                String eventToken = (String)call.argument("eventToken");
                String duration = (String)call.argument("duration");
                String eventName = (String)call.argument("eventName");

                EventLogger.triggerAdjustEvent(id, eventToken, duration);
                Analytics.trackCounterImmediate("runtime", "adjust_event", eventName, "native", "", "", "", "", "");
                break;
                
            case "adjustCustomInstall":
                // Missing syncId and refid arguments become empty strings before use; the ref id
                // follows the same first-wins rule as in adjustEvent.
                id = (String)call.argument("syncId");
                if (id == null) {
                    id = "";
                }

                String refId = (String)call.argument("refid");
                if (refId == null) {
                    refId = "";
                }

                if(game != null && game.getTrackingRefId().equals("")) {
                    game.setTrackingRefId(refId);
                }

                EventLogger.installEvent(refId, id);
                Analytics.trackCounterImmediate("runtime", "adjust_event", (String)call.argument("eventName"), "native", "", "", "", "", "");
                break;

            case "sendTestNotif":
                AppHelper.sendTestNotif((Integer)call.argument("n"));
                break;

            case "textToSpeech":
                AppHelper.playTextToSpeech((String)call.argument("text"));
                return "";

            case "gameSettingsPage":
                AppHelper.openGameSettingsPage();
                break;

            case "experiment":
                parseExperimentData(call);
                break;

            case "setupDailyAlarm":
                AppHelper.setupDailyAlarm();
                break;

            // Dart's answers to onPause's and onResume's messages: the game's data to share, and
            // the request for the shared data, which comes back to the game's function named.
            case "shareDataBetweenGames":
                GameBridge2.shareDataBetweenGames((String)call.argument("shareData"), (String)call.argument("shareTo"));
                break;

            case "gettingSharedData":
                GameBridge2.gettingSharedData((String)call.argument("shareData"), (String)call.argument("nextSafeBridgeFunction"));
                break;

            case "adjustPurchaseVerification":
                // Each call creates a new verifier and passes Dart's arguments straight through,
                // with price as a Double.
                PurchaseVerifier purchaseVerificationThread = new PurchaseVerifier();

                purchaseVerificationThread.adjustPurchaseVerification(
                        (String)call.argument("productId"),
                        (String)call.argument("purchaseToken"),
                        (String)call.argument("developerPayload"),
                        (String)call.argument("orderId"),
                        (Double)call.argument("price")
                );
                break;

            default:
                return null;
        }

        return "true";
    }

    /**
     * Both keys are overwritten on every call, with null when Dart left one out, and the checks
     * read null as off. enableWakeLock runs at once so the new wake-lock variant takes effect
     * immediately.
     */
    public static void parseExperimentData(MethodCall call) {
        experimentData.put(cmpExperimentKey, (Integer)call.argument(cmpExperimentKey));
        experimentData.put(wakeLockKey, (Integer)call.argument(wakeLockKey));
        enableWakeLock();
        Log.d("solitaireassociation", "crux: cmp: native: store cmp experiment, variant "+ call.argument(cmpExperimentKey));
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON to the activity's window; the flag stays set until it is cleared,
     * and nothing in this class clears it.
     */
    public static void keepScreenOn() {
        if(context!=null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            Analytics.trackCounterNative("runtime", "", "", "wake_lock", "on", "", "", "", "");

            Log.d("wakelock: enabled", "wakelock: enabled");
        } else {
            Analytics.trackCounterNative("runtime", "", "", "wake_lock", "off", "", "", "", "");
        }
    }

    /**
     * Returns a new, empty map on each call.
     */
    public static Map<String, Object> getRemoteConfigsMapDefaults() {
        Map<String, Object> defaults = new HashMap<>();

        return defaults;
    }

    public static int getRemoteConfigsXMLDefaults() {
        return -1;
    }

    public static boolean getDTFlag() {
        return false;
    }

    public static String getForceUpdateString() {
        return "2";
    }

    public static String getGoogleSignInClient() {
        return "";
    }

    public static int getBuildNum() {
        return NativeBridge.getVersionCode();
    }

    /**
     * Schedules the launch intent on an RTC alarm 100 ms ahead, then exits with status 2, so the
     * alarm starts a fresh process. Request code 0 with FLAG_UPDATE_CURRENT reuses a single
     * PendingIntent across calls.
     */
    public static void restartGame(Context context) {
        Intent mLaunchIntent = context.getPackageManager().
                getLaunchIntentForPackage(context.getPackageName());

        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0,
                mLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, NativeBridge.getCurrentTimestampMs() + 100, mPendingIntent);
        System.exit(2);
    }

    public static MainActivity getActivity() {
        return activity;
    }

    /**
     * The background time is kept in MainActivity's static state; onStop writes it and
     * shouldGameRestart reads it.
     */
    public static long getActivityBackgroundTime() {
        return MainActivity.getBackGroundTime();
    }

    public static void setActivityBackgroundTime(long time) {
        MainActivity.setBackGroundTime(time);
    }

    /**
     * Does nothing when no timer is armed; clearing the field lets the next onStop arm a new
     * timer.
     */
    public static void endAppPauseTimer() {
        if (pauseTimer != null) {
            pauseTimer.cancel();
            pauseTimer=null;
        }
    }

    /**
     * Reads through the static context, so setContext or setActivity must have run first.
     */
    public static String getPushNotifChannelName() {
        return context.getResources().getString(StringRes.a);
    }

    public static int getPushNotifIcon() {
        return DrawableRes.a;
    }

    public static int getPushNotifLayout(boolean bigView) {
        return 0;
    }

    public static int getPushNotifImage(boolean largeSize) {
        return 0;
    }

    public static boolean getIsFlutterGame() {
        return true;
    }

    public static void handleFirebasePropertyNotif(RemoteMessage remoteMessage, NotificationManager manager) {
    }


    /**
     * notifSlot is built by string concatenation, so a missing textOrImage becomes the text "null"
     * rather than null.
     */
    public static void trackNotifClick(Bundle b, Context context) {
        String notifFrom = b.getString("from");
        String notifDay = b.getString("day");
        String notifName = b.getString("notifName");
        String communicationId= b.getString("communication_id");
        String notifSlot = ""+b.getString("textOrImage");

        Log.d("solitaireassociation", "PushNotif: Click tracking:"+communicationId);

        Analytics.trackCounterImmediate(notifFrom, "click", notifDay, communicationId, notifName, notifSlot, "", "", "");
    }
    /**
     * The checks run independently on the same extras: from local goes to handleNotifClick, from
     * matching the FCM sender string goes to handlePushNotifClick, from push_notif goes to
     * trackNotifClick, and a shortcutIconType extra is handled whatever from is.
     */
    public static void handleIntent(Intent intent, FlutterEngine flutterEngine) {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String notifFrom = bundle.getString("from");

            if (notifFrom != null && notifFrom.equals("local")) {
                handleNotifClick(bundle);
            }

            if (notifFrom != null && notifFrom.equals("YOUR_FCM_SENDER_ID")) {
                handlePushNotifClick(bundle);
            }

            // For a launcher shortcut, the channels are marked uninitialised before FlutterBridge
            // is attached to the given engine again, and then the long press is tracked with
            // trackingFamily.
            if (bundle.getString("shortcutIconType") != null) {
                FlutterBridge.setChannelsInitialized(false);
                FlutterBridge.setActivity(activity, flutterEngine);
                Analytics.trackCounter("dialog", "", "", "long_press", bundle.getString("trackingFamily"), "", "", "", "");
            }

            if(notifFrom != null && notifFrom.equals("push_notif")) {
                trackNotifClick(bundle, context);
            }
        }
    }

    /**
     * Holds back tracking until Dart can receive it. The timer fires every 2000 ms for 20000 ms,
     * which gives about ten checks plus onFinish, and it tracks the click at the first check that
     * finds the channels initialised. If that never happens within 20 s, the click is not
     * recorded.
     */
    public static void handleNotifClick(Bundle bundle) {

        String notifFrom = bundle.getString("from");
        String notifDay = bundle.getString("day");
        String notifName = bundle.getString("notifName");
        String notifSlot = bundle.getString("notifSlot");
        String notifType = bundle.getString("textOrImage");

        CountDownTimer timer = new CountDownTimer(20000, 2000) {
            // Prevents a second track if a tick and onFinish both find the channels ready; cancel
            // stops the remaining ticks.
            boolean tracked = false;

            @Override
            public void onTick(long l) {
                trackClick();
            }

            @Override
            public void onFinish() {
                trackClick();
            }

            private void trackClick() {
                if(!tracked && FlutterBridge.isChannelsInitialized()) {

                    Log.i("solitaireassociation", "notif: Tracking notif click:" + notifName);
                    Analytics.trackCounter(notifFrom, "click", notifDay, notifName, notifSlot, notifType, "", "1", "");
                    tracked = true;
                    cancel();

                }
            }
        };
        timer.start();
    }

    /**
     * The trackX extras default to empty strings when absent. The click is counted once at once,
     * then again as push_notif when the Flutter channels are up, using the same deferred timer
     * scheme as handleNotifClick.
     */
    public static void handlePushNotifClick(Bundle bundle) {
        String tO="";
        String tF="";
        String tG="";
        String tS="";

        if(bundle.containsKey("trackO")) {
            tO=bundle.getString("trackO");
        }
        if(bundle.containsKey("trackF")) {
            tF=bundle.getString("trackF");
        }
        if(bundle.containsKey("trackG")) {
            tG=bundle.getString("trackG");
        }
        if(bundle.containsKey("trackS")) {
            tS=bundle.getString("trackS");
        }

        Analytics.trackCounterImmediate("push_notifs", "click", "immediate", tO, tF, tG, tS, "1", "");

        // Effectively final copies, so the anonymous timer class can capture them.
        String finalTO = tO;
        String finalTF = tF;
        String finalTG = tG;
        String finalTS = tS;
        CountDownTimer timer = new CountDownTimer(20000, 2000) {

            boolean tracked = false;

            @Override
            public void onTick(long l) {
                trackClick();
            }

            @Override
            public void onFinish() {
                trackClick();
            }

            private void trackClick() {
                if(!tracked && FlutterBridge.isChannelsInitialized()) {

                    Log.i("solitaireassociation", "push notif: Tracking push notif click" );
                    Analytics.trackCounter("push_notif", "click", "", finalTO, finalTF, finalTG, finalTS, "1", "");
                    tracked = true;
                    cancel();

                }
            }
        };
        timer.start();
    }

    /**
     * Sends the new token to Dart's psUtil route as fcmTokenCallback; a JSON error only prints the
     * stack trace, and nothing is sent.
     */
    public static void saveUpdatedFirebaseToken(String newToken) {
        JSONObject data = new JSONObject();

        try {
            data.put("route", "psUtil");
            data.put("action", "fcmTokenCallback");
            data.put("token", newToken);
            FlutterBridge.sendDataToFlutterModule(data.toString(), false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the raw value to Flutter and always returns true.
     */
    public static boolean sendCallBack(String value) {
        FlutterBridge.sendDataToFlutterModule(value, false, true);
        return true;
    }

    /**
     * Same as the single-argument form; functionStatus is not used.
     */
    public static boolean sendCallBack(String functionStatus, String value) {
        FlutterBridge.sendDataToFlutterModule(value, false, true);
        return true;
    }

    /**
     * Expects keys s, c, a and d; bad JSON or a missing key throws inside the try and is logged.
     * Controller track is accepted with no action taken, and any other controller is logged as
     * unknown.
     */
    public static void processResponse(String response) {
        try {
            Log.i("solitaireassociation", "Got response:" + response);

            JSONObject responseJson = new JSONObject(response);
            boolean success = responseJson.getBoolean("s");
            String controller = responseJson.getString("c");
            String action = responseJson.getString("a");
            JSONObject data = responseJson.getJSONObject("d");

            if (controller.equals("track")) {
            } else {
                Log.i("solitaireassociation", "Unknown controller received from server:" + response);
            }
        } catch (Exception e) {
            EventLogger.logException(e);
        }
    }

    public static void remoteConfigFetchOnSuccess() {
    }

    public static void remoteConfigFetchOnFailure() {
    }

    /**
     * Refreshes AppHelper's context from GameBridge.context before scheduling, so setContext must
     * have run first.
     */
    public static void setupDailyAlarm() {
        AppHelper.setContext(GameBridge.context);
        AppHelper.setupDailyAlarm();
    }

    public static void updateUserPrivacyDataFromDart(String gdprdata) {
        AppHelper.sendJSCallBack("gameSpecificObj.updateUserPrivacyDataFromDart", gdprdata);
    }

    /**
     * The consent status is sent as a digit: true gives "1" and false gives "0".
     */
    public static void updateCurrentConsentStatusToGame(boolean status) {
        int dnsp = status ? 1 : 0;
        Log.d("solitaireassociation", "CCPA: DATA_PRIVACY: CONSENT: sending consent status to game" + status);
        AppHelper.sendJSCallBack("psPrivacyObj.setCurrentConsentStatus", ""+dnsp);
    }

    /**
     * The payload is the digit, a colon and the email; for example, true with email "x" gives
     * "1:x".
     */
    public static void updateUserChosenConsentStatusToGame(boolean status, String email) {
        int dnsp = status ? 1 : 0;
        Log.d("solitaireassociation", "CCPA: DATA_PRIVACY: CONSENT: sending consent data to game " + status + ":" + email);
        AppHelper.sendJSCallBack("psPrivacyObj.updateUserChosenConsentStatusToGame", dnsp+":"+email);
    }

    public static void downloadFile(String md5, String md52, String urlstring2, String filePath, String urlstring3) {

    }

    /**
     * If building the JSON fails part way, the partial object is still sent. For example, a null
     * permGranted throws inside the inner try, so the message goes out without permStatus.
     */
    public static void callBackOnRequestPermissionResult(Boolean permGranted, String grantedStatus, String deniedStatus) {
        try {
            JSONObject dataForFlutter = new JSONObject();

            try {
                dataForFlutter.put("route", "notifPermission");
                dataForFlutter.put("action", "callBackOnRequestPermissionResult");

                String permStatus = permGranted ? grantedStatus : deniedStatus;
                dataForFlutter.put("permStatus", permStatus);
            } catch (Exception e) {
                Log.d("solitaireassociation", "call back request permission issue -> " + e);
            }

            FlutterBridge.sendDataToFlutterModule(dataForFlutter.toString(), false);
        } catch (Exception e) {
            EventLogger.logException(e);
        }
    }

    /**
     * Runs only when the last install source was DT; the flag is sent as the string "true" or
     * "false".
     */
    public static void callbackOnIgniteSDKInitComplete(boolean rateUsAutoShowPerm) {
        if (!NativeBridge.isLastInstallSourceFromDT()) {
            return;
        }

        try {
            JSONObject dataForFlutter = new JSONObject();

            try {
                dataForFlutter.put("route", "native");
                dataForFlutter.put("action", "updateIgniteAutoUpdateStatus");
                dataForFlutter.put("currentAutoUpdateStatus", String.valueOf(rateUsAutoShowPerm));
            } catch (Exception e) {
                Log.d("solitaireassociation", "ignite error on init callback -> " + e);
            }

            FlutterBridge.sendDataToFlutterModule(dataForFlutter.toString(), false, true);
        } catch (Exception e) {
            EventLogger.logException(e);
        }
    }

}
