/*
 * Schedules and cancels the game's local notification alarms, speaks text aloud and builds file
 * paths, all through static methods that rely on the shared context field, so setContext must run
 * before any of them. setupDailyAlarm loads the game config, clears request codes 1 to 9 except 5,
 * then sets four daily slot alarms and one optional exact alarm through setSlotNotifAlarm and
 * setTimestampNotifAlarm. Each alarm uses its type as the PendingIntent request code.
 * Text-to-speech is created lazily and shared through the static textToSpeech field.
 * sendJSCallBack turns a dotted path into a route and action message for Flutter.
 */
package app.admon;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.safedk.android.utils.Logger;

import in.mellavo.AlarmReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.facebook.Analytics;
import app.facebook.Analytics2;
import app.facebook.NativeBridge;

import bridge.FlutterBridge;

public class AppHelper {
    public static Context context;
    public static TextToSpeech textToSpeech;
    /**
     * Text requested before the engine finished starting; onInit speaks it once and then clears
     * it.
     */
    private static String pendingText;

    public static TextToSpeech getTextToSpeech() {
        return textToSpeech;
    }

    /**
     * Cancels the alarms with request codes start to end - 1. These match the alarms set by
     * setSlotNotifAlarm and setTimestampNotifAlarm, whose request code is the alarm type.
     */
    public static void cancelAlarmsInRange(int start, int end)
    {


        Log.d("solitaireassociation", "notif: cancelling older pending alarms in range " + start + ":" + end);


        for (int i = start; i < end; i++) {
            try {
                // Code 5 is skipped so that a pending one-off test alarm from sendTestNotif
                // survives.
                if (i != 5) {
                    // Only the target class has to match the scheduled Intent. PendingIntent
                    // matching ignores extras, so the request code alone picks which alarm is
                    // cancelled.
                    Intent intent = new Intent(context, AlarmReceiver.class);
                    intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

                    PendingIntent pendingintent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmmanager.cancel(pendingintent);
                }
            } catch (Exception e) {
                Analytics.trackCounterNative("local", "alarm", e.toString(), "fail_cancel", "", "", "", "", "");
                Log.d("solitaireassociation", "notif: some error occured while cancelling alarms");
                // The first failure stops the loop, so later codes in the range stay scheduled.
                break;
            }
        }
    }

    public static void cancelAllNotifications(){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Reads the stream line by line and appends a newline after every line, the last one included,
     * so "a\r\nb" becomes "a\nb\n". Any read error yields an empty string instead of an exception.
     */
    public static String convertStreamToString(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            Log.i("solitaireassociation", "game: convertStreamToString exception " + e.getMessage());
            return "";
        }
    }

    public static void disposeTextToSpeech() {
        if(textToSpeech == null) return;
        textToSpeech.shutdown();
    }

    /**
     * Returns the 1-based day in the local calendar year, e.g. 32 for February 1.
     */
    public static int getDayOfYear() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * For example, "level.json" becomes "<data dir>/app_flutter/52/level.json".
     */
    public static String getDownloadedFilePath(String fileName) {
        return getFilesDirPath() + "/app_flutter/52/" + fileName;
    }

    public static String getEnvString() {
        return "prod";
    }

    /**
     * Returns the parent of the app's files directory, which is the private data directory that
     * also holds app_flutter.
     */
    public static String getFilesDirPath() {
        return context.getFilesDir().getParentFile().getAbsolutePath();
    }

    public static String getFlutterFilePath(String asset) {
        return getFilesDirPath() + "/app_flutter/flutter-" + asset;
    }

    /**
     * Adds the seconds left until local midnight to the current timestamp. At 22:30:15 it adds
     * 86400 - 79200 - 1800 - 15 = 5385 seconds.
     */
    public static long getTomorrowsMidnightTimestamp()
    {
        //current time in timestamp in seconds
        long timeStamp = NativeBridge.getCurrentTimestamp();
        //seconds left in current day till midnight
        Calendar calendar = Calendar.getInstance();
        long secondsleftInDay_12pm = 86400 - (calendar.get(Calendar.HOUR_OF_DAY)*3600)
                - (calendar.get(Calendar.MINUTE)*60)
                - calendar.get(Calendar.SECOND);

        return timeStamp + secondsleftInDay_12pm;
    }

    public static void init(){
        NativeBridge.fetchAdvId();
        Analytics2.fetchFirebaseAppInstanceId();
        NativeBridge.getFCMToken();
    }

    public static void initTextToSpeech() {
        // The engine starts asynchronously, so onInit runs later, and the pending text is spoken
        // only after a successful start.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    getTextToSpeech().setLanguage(Locale.US);
                    getTextToSpeech().setSpeechRate(1.0f);
                    getTextToSpeech().setPitch(1.0f);
                    if (pendingText != null) {
                        // QUEUE_FLUSH drops anything still queued, so the newest text is the one
                        // heard.
                        getTextToSpeech().speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, null);
                        pendingText = null;
                    }
                }
            }
        });
    }

    public static void openGameSettingsPage(){
        // Opens the system notification settings page for this app's own package.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        safedkStartActivity(AppHelper.context, intent);
    }

    /**
     * The first call only stores the text and starts the engine; onInit speaks it once startup
     * succeeds. Later calls speak at once and interrupt earlier speech.
     */
    public static void playTextToSpeech(String text) {
        if (textToSpeech == null) {
            pendingText = text;
            initTextToSpeech();
            return;
        }
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Hands value to the game's function at path ("object.function", e.g.
     * "psMiniGamesObj.respHandler"): the message to Dart has the object as its route, the function
     * as its action, and the value as "value".
     */
    public static boolean sendJSCallBack(String path, String value) {
        // Splits at the last dot, so "a.b.c" gives route "a.b" and action "c". With no dot, dot is
        // -1, Math.max keeps the route empty and the action is the whole path.
        int dot = path.lastIndexOf('.');
        JSONObject json = new JSONObject();
        try {
            json.put("route", path.substring(0, Math.max(dot, 0)));
            json.put("action", path.substring(dot + 1));
            json.put("value", value);
        } catch (Exception e) {
            Analytics2.logException(e);
            // Returns false only when building the JSON fails. Once the message is handed to
            // Flutter, the result is true.
            return false;
        }
        FlutterBridge.sendDataToFlutterModule(json.toString(), false);
        return true;
    }

    /**
     * Schedules a one-off type 5 alarm about five seconds from now and stores notifType under
     * "testNotifType" in its info.
     */
    public static void sendTestNotif(int notifType)
    {
        //current time in timestamp
        Calendar calendar = Calendar.getInstance();
        // Hour, minute and second are read after the 5 seconds are added, so 10:59:58 becomes a
        // slot at 11:00:03.
        calendar.add(Calendar.SECOND, 5);

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("testNotifType", notifType);
        } catch (Exception e) {
            Analytics2.logException(e);
        }
        setSlotNotifAlarm(5, calendar.get(Calendar.HOUR_OF_DAY), 0, calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), jsonData);
    }

    public static void setContext(Context context)
    {
        AppHelper.context = context;
    }

    //uses user's timezone to set repeating daily alarm at the given slot time
    public static boolean setSlotNotifAlarm(int type, int slotHour_24h,int slotMinuteGap, int slotMinute, int slotSecond, JSONObject infoJson)
    {
        // The type doubles as the request code, so each type owns one alarm and a new call
        // replaces the previous alarm of the same type.
        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

        try {
            // infoJson is changed in place but serialized into the bundle right after. A caller
            // can therefore reuse one object across calls, and each alarm still carries its own
            // type and setTime.
            infoJson.put("type", type);
            infoJson.put("setTime", Long.toString(NativeBridge.getCurrentTimestamp()));
        } catch (Exception e) {
            Analytics2.logException(e);
        }

        Bundle bundle = new Bundle();

        bundle.putString("info", infoJson.toString());
        intent.putExtras(bundle);

        PendingIntent pendingintent = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // Adds the gap to the minute and carries into the hour. Minute 45 with gap 30 gives 75, so
        // the hour goes up by one and the minute becomes 15.
        if(slotMinuteGap != 0){
            if(slotMinute + slotMinuteGap < 60){
                slotMinute += slotMinuteGap;
            } else {
                slotHour_24h += 1;
                slotMinute = (slotMinute + slotMinuteGap)%60;
            }
        }
        //timezone will be local
        Calendar calendar = Calendar.getInstance();

        //if current time is already past the slot then schedule for tomorrow
        //type 5 is set only once, so its date is never moved
        if (((calendar.get(Calendar.HOUR_OF_DAY) == slotHour_24h)&&(calendar.get(Calendar.MINUTE) >= slotMinute)) ||
                (calendar.get(Calendar.HOUR_OF_DAY) > slotHour_24h)) {
            // A slot counts as passed when its hour and minute are at or before now; seconds are
            // ignored. At 10:20, a 10:15 slot moves to tomorrow while a 10:25 slot stays today.
            if(type != 5) {
                calendar.add(Calendar.DATE, 1);
            }
        }
        // Only hour, minute and second are set, so milliseconds keep the value from the current
        // time.
        calendar.set(Calendar.HOUR_OF_DAY, slotHour_24h);
        calendar.set(Calendar.MINUTE, slotMinute);
        calendar.set(Calendar.SECOND, slotSecond);

        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first clears any alarm already registered with this PendingIntent before the
        // new one is set.
        alarmmanager.cancel(pendingintent);

        if (type == 5)//type 5 is a one-off alarm
            alarmmanager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingintent);
        else
            alarmmanager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingintent);
        Log.i("solitaireassociation", "notif: Setting up alarm in Android: " + type + " " + calendar.getTime());
        return true;

    }

    //sets alarm at the exact timestamp - timestamp is assumed to be in milliseconds
    public static boolean setTimestampNotifAlarm(int type, long timeStamp, int notifGap)
    {
        // As in setSlotNotifAlarm, the type is both the "type" in the info JSON and the request
        // code, so the new alarm replaces any pending alarm of the same type.
        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

        JSONObject jsondata = new JSONObject();
        try {
            jsondata.put("type", type);
            jsondata.put("setTime", Long.toString(NativeBridge.getCurrentTimestamp()));
        } catch (Exception e) {
            Analytics2.logException(e);
        }

        Bundle bundle = new Bundle();

        bundle.putString("info", jsondata.toString());
        intent.putExtras(bundle);

        PendingIntent pendingintent = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //reduce gap from timestamp
        timeStamp = (timeStamp - notifGap*60*1000);
        //add timeStamp to a date object
        Calendar calendar = Calendar.getInstance();
        // The gap subtracted above is in minutes; a gap of 15 moves the alarm 900000 ms earlier.
        calendar.setTimeInMillis(timeStamp);

        Calendar currentCalendar = Calendar.getInstance();
        //if future notification then set it up
        if(calendar.compareTo(currentCalendar) > 0){
            // Only a time strictly after now is scheduled. A past or current time leaves existing
            // alarms untouched and returns false.
            AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmmanager.cancel(pendingintent);
            alarmmanager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingintent);
            Log.i("solitaireassociation", "notif: Setting up alarm in Android: " + type + " " + calendar.getTime());
            return true;
        }
        return false;
    }

    public static void setupDailyAlarm()
    {

        // Without a context no alarm can be built, so nothing is cancelled or scheduled.
        if (context == null) {
            Log.i("solitaireassociation", "notif: Context not set in setupDailyAlarm");
            return;
        }
        NativeGameConfig config = null;
        try {
            // NativeGameConfig needs its context before get() and is given it only once.
            if (!NativeGameConfig.isContextSet()) {
                NativeGameConfig.setContext(context);
            }
            config = NativeGameConfig.get();
        } catch (Exception e) {
            // config stays null if loading fails
        }
        if (config == null) {
            Log.i("solitaireassociation", "notif: Config not loaded in setupDailyAlarm");
            return;
        }
        
        
        // Clears codes 1 to 9 except 5 first, so a type 9 alarm from an earlier run does not fire
        // once its condition below no longer holds.
        cancelAlarmsInRange(1, 10);

        
        
        // All four slots share one random minute. With 20 they fire at 9:50, 17:20, 13:20 and
        // 19:20, because type 1's gap of 30 turns 20 into 50.
        int min = config.getNotifRandomMinute();
        JSONObject jsondata = new JSONObject();
        // The same jsondata object is passed to every call; setSlotNotifAlarm rewrites its type
        // before serializing it each time.
        setSlotNotifAlarm(1, 9, 30, min, 0, jsondata);
        setSlotNotifAlarm(2, 17, 0, min, 0, jsondata);
        setSlotNotifAlarm(3, 13, 0, min, 0, jsondata);
        setSlotNotifAlarm(4, 19, 0, min, 0, jsondata);

        //d0 notif - if user is in d0 cohort and the notif is set to play before tomorrow's midnight, schedule it at the exact time
        if((config.getCohortOfUser() == 0) && (config.getD0NotifTimeStamp() != 0) && (config.getD0NotifTimeStamp() <= getTomorrowsMidnightTimestamp()))
        {
            //convert timestamp into milliseconds
            setTimestampNotifAlarm(9, config.getD0NotifTimeStamp() * 1000L, 0);
        }

    }

    /**
     * Reports only the first exit record returned for the package. Passing 0 for pid and for max
     * count asks for all recorded exits, and the list comes newest first. This runs only on
     * Android 11 (API R) and later; older versions report nothing.
     */
    static public void trackLastSessionCloseReason(){
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                ActivityManager activityManager
                        = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ApplicationExitInfo> applicationExitInfoList = activityManager
                        .getHistoricalProcessExitReasons("in.mellavo.solitaireassociation", 0, 0);
                Iterator<ApplicationExitInfo> iterator = applicationExitInfoList.iterator();
                if (iterator.hasNext()) {
                    ApplicationExitInfo info = iterator.next();
                    int reason = info.getReason();
                    long timestamp = info.getTimestamp();
                    String description = info.getDescription();
                    Log.d("solitaireassociation", "exit info: reason: "+reason+", timestamp: "+timestamp+ ", description: "+description);
                    Analytics.trackCounterImmediate("debug", "app_close_reason", String.valueOf(reason), String.valueOf(timestamp), description, "", "","","");
                }
            }
        } catch(Exception e){
            // Any failure here, including a missing context, is reported as app_close_reason_err
            // instead of being thrown.
            Analytics.trackCounterImmediate("debug", "app_close_reason_err", e.toString(), "", "","", "","","");
        }
    }

    // logs the call for SafeDK, then starts the activity if there is an intent
    public static void safedkStartActivity(Context context, Intent intent) {
        // The log line is written even when intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
