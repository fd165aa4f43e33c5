/*
 * Handles scheduled alarm broadcasts by deciding whether to post a local notification, which one,
 * and then posting it through the Android notification manager. onReceive first sets up the shared
 * helpers and the locale and loads any text overrides. It then parses the JSON payload's type,
 * works out whether the player is current or lapsed along with a tracking label, applies a
 * quiet-hours window, and routes to a per-type sender. Each sender picks a numbered slot,
 * configureNotification turns that slot into a title, message and tracking name, and
 * sendNotification applies the app-open and daily-limit checks, records send counts in the
 * notifPrefs preferences, posts, and reports to analytics. After handling, scheduleExit may end
 * the process two minutes later if the app is not live.
 */
package in.mellavo;

import app.admon.AdmonSettings;
import app.admon.NativeGameConfig;
import app.admon.NotifViewBuilder;
import app.admon.AppHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import in.mellavo.solitaireassociation.MainActivity;

import io.flutter.FlutterInjector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.facebook.NativeBridge;
import app.facebook.Analytics;
import app.facebook.Analytics2;
import app.facebook.ServerRequest;

import res.DrawableRes;
import res.StringRes;

/**
 * Entry point for Android local notifications.
 *
 * This receiver runs when a scheduled alarm fires, even when the Flutter app
 * is not running. It decides which notification to show based on user activity
 * and remote config, then triggers the native notification pipeline.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive before any other method runs; every preference, resource and notification
     * call reads through it, so the send methods cannot work before onReceive has assigned it.
     */
    public Context context = null;
    /**
     * Remote config snapshot taken in onReceive; it supplies the language code, login history,
     * cohort, d0 timestamp and the location of the text-override file.
     */
    public NativeGameConfig remoteSettings;
    /**
     * notifType is the payload's "type" and selects the handler in onReceive; notifSlot is the
     * content slot chosen by a sender and passed to configureNotification.
     */
    public int notifType = 0, notifSlot = 0;
    /**
     * Label attached to every analytics event: "C" plus consecutive logins for a current player,
     * "L" plus lapsed days otherwise, for example "C5" or "L2".
     */
    public String trackingDay = "";
    /**
     * Day-of-year value of the last login, read from remote config and compared with
     * currentDayOfYear in onReceive and isCohortMatch.
     */
    public int lastLogin = 0;
    public int consecutiveLogins = 0;
    /**
     * Set to AppHelper.getDayOfYear() minus one in onReceive; lastLogin is compared against this
     * value, not against the raw day.
     */
    public int currentDayOfYear = 0;
    /**
     * Derived in onReceive as the day gap minus one, wrapped by 364 when negative; it drives slot
     * choice in sendLapsedNotif and selectSlot.
     */
    public int lapsedDays = 0;
    public boolean isCurrentPlayer = false;
    /**
     * Per-slot text overrides keyed by the slot number as a string; loadNotifConfig leaves it
     * non-null, and configureNotification calls has() on it without a null check, so that method
     * must not run before loadNotifConfig.
     */
    public JSONObject notifConfig;
    /**
     * Static, so it holds the extras of the most recent notification posted in this process, where
     * other code can read them after a click.
     */
    public static Bundle clickExtras;
    /**
     * Static flags set from the app side through setAppLive and setAppPaused; sendNotification
     * skips alarm sends while the app is live and not paused, and scheduleExit reads appLive
     * before ending the process.
     */
    public static boolean appLive = false, appPaused = false;
    /**
     * True by default and during test sends, which bypasses the app-open and daily-limit checks;
     * onReceive sets it false once the payload type has been parsed.
     */
    public boolean manualTrigger = true;

    public static boolean isAppLive() {
        return appLive;
    }

    public static void setAppLive(boolean live) {
        appLive = live;
    }

    public static void setAppPaused(boolean paused) {
        appPaused = paused;
    }

    // Error logging (analytics service is optional).
    public static boolean loggingEnabled = false;
    /**
     * Static route to logError, so code without a direct field reference, such as the exit
     * TimerTask, can report through a given receiver instance.
     */
    static public void reportError(AlarmReceiver receiver, Exception e) {
        receiver.logError(e);
    }
    /**
     * Does nothing when analytics initialisation failed in onReceive, because loggingEnabled then
     * stays false.
     */
    public void logError(Exception e) {
        if (loggingEnabled)
            Analytics2.logException(e);
    }

    // Notification send + delivery.
    public boolean sendNotification(NotifViewBuilder notifViewBuilder) {
        NotificationManager myNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification needs a channel, so one with the id
        // AdmonSettings.gameName is registered on every call, before any early return; both
        // builders below post to this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && myNM != null){
            NotificationChannel mChannel = new NotificationChannel(
                    AdmonSettings.gameName, context.getString(StringRes.channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            myNM.createNotificationChannel(mChannel);
        }
        String notifTitleStr = notifViewBuilder.getNotifTrackingName();
        // The analytics label is "text" only for builder type 1; every other type reports as
        // "image".
        String textOrImage = (notifViewBuilder.getNotifType() == 1)? "text" : "image";
        // Alarm-driven sends are dropped while the app is in the foreground, that is live and not
        // paused, and the drop is tracked as app_open; test sends skip this check.
        if(!manualTrigger && isAppLive() && !appPaused) {
            Log.i("solitaireassociation", "notif: " + " Not sending notif as the app is open");
            Analytics.trackCounterNative("local", "not_sent", trackingDay, notifTitleStr, "" + notifType, textOrImage,"app_open", "1", "");
            return false;
        }
        String systemNotifStatus;
        // A blocked device still goes through recording and analytics below; only the notify call
        // is skipped, and the outcome is tracked as trackBlock.
        if (myNM != null && !myNM.areNotificationsEnabled()) {
            Log.d("solitaireassociation", "notif: " + "System notification status - blocked in this device :'-(");
            systemNotifStatus = "game_blocked";
        } else {
            systemNotifStatus = "not_blocked";
        }

        // The limit applies only to alarm-driven sends; see isDailyLimitReached for when it trips.
        if (!manualTrigger && isDailyLimitReached()) {
            Analytics.trackCounterNative("local", "not_sent", trackingDay, notifTitleStr, "" + notifType, textOrImage,"limit_reached", "1", "");
            return false;
        }

        // SINGLE_TOP reuses MainActivity when it is already at the top of its task instead of
        // stacking a new copy.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // These extras describe the send for click tracking; the key "notifSlot" carries
        // notifType, not the notifSlot field.
        Bundle bundle = new Bundle();
        bundle.putString("from", "local");
        bundle.putString("day", trackingDay);
        bundle.putString("notifName", notifTitleStr);
        bundle.putString("notifSlot", "" + notifType);
        bundle.putString("textOrImage", textOrImage);
        notificationIntent.putExtras(bundle);
        AlarmReceiver.clickExtras = bundle;
            Log.i("solitaireassociation", "notif: " + "Click tracking - on send:" + trackingDay + ":" + notifTitleStr + ":" + notifType + ":" + textOrImage);

        // The request code is the current timestamp cast to int, so sends at different timestamps
        // get distinct PendingIntents and FLAG_UPDATE_CURRENT does not overwrite the extras of an
        // earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)(NativeBridge.getCurrentTimestamp()),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification finalNotif = buildNotificationFor(pendingIntent, notifViewBuilder);

        // Counts are recorded before posting, so a send to a device with notifications blocked
        // still counts toward the daily limit and, for types 1 and 3, starts the twelve-hour
        // window.
        recordNotifSent();
        recordLastDailySent();

        if (systemNotifStatus.equals("game_blocked")) {
            Analytics.trackCounterNative("local", "not_sent", trackingDay, notifTitleStr, "" + notifType, textOrImage,"trackBlock","1","");
        } else {
            // A fixed id means each new post replaces any earlier notification from this receiver
            // that is still shown.
            int notifId = 10022;
            myNM.notify(notifId, finalNotif);
            Analytics.trackCounterNative("local", "sent", trackingDay, notifTitleStr, "" + notifType, textOrImage,"","1","");
        }

        // Notif sent event for analytics
        Analytics2.notifSentEventFor(trackingDay, ""+notifType, notifTitleStr, textOrImage);
        // Returns true even when the device blocks notifications; it returns false only for the
        // app-open and daily-limit skips.
        return true;
    }

    // Scheduling entry for daily/recent alarms.
    public void sendScheduledDaily() {
        // Type 1 alarms arrive here and take the same path as type 3 through sendRecentCheck.
        sendIfNotRecent();
    }

    // Rate limit: don't send if a recent daily notif already exists.
    public void sendIfNotRecent() {
        long currentTime = NativeBridge.getCurrentTimestamp();
        long lastSentTime = getLastDailySentTime();
        Log.d("solitaireassociation", "notif: " + "lastNotif send timeStamp" + lastSentTime + " " + currentTime);
        // The window is 12*60*60 = 43200 units of NativeBridge.getCurrentTimestamp(), and the
        // stored default of 0 lets the first check pass. Example: last send at 100000 and now
        // 130000 gives 30000 < 43200, so this alarm is tracked as sent_recently and dropped.
        if ((currentTime - lastSentTime) < 12 * 60 * 60) {
            Analytics.trackCounterNative("local", "not_sent", trackingDay, "", "" + notifType, "","sent_recently", "1", "");
            Log.d("solitaireassociation", "notif: " + "NO-NOTIF ::" + NoNotifReason.L_SENT_RECENTLY + " NOTIF-TYPE :: " + trackingDay);
            return;
        }
        // Current players go to the cohort C sender and everyone else to the lapsed sender;
        // isCurrentPlayer and trackingDay must already be set by onReceive.
        if(isCurrentPlayer){
            sendCohortC();
        } else {
            sendLapsedNotif();
        }
    }


    // Cohort C notification (current player): slot 1 when the cohort condition matches, else slot 4.
    public void sendCohortC() {
        // A cohort match gives slot 1 and any other current player gets slot 4; there is no skip
        // path, so a send is always attempted.
        if(isCohortMatch())
            notifSlot = 1;
        else
            notifSlot = 4;
        NotifViewBuilder notifViewBuilder = new NotifViewBuilder(context);
        sendNotification(configureNotification(notifSlot, notifViewBuilder));
        Log.d("solitaireassociation", "notif: " + "sending C notif: " + notifSlot);
    }


    /**
     * Type 9 alarms, which skip quiet hours, send slot 7 unless remote config reports a d0
     * timestamp of 0, in which case nothing is sent or tracked.
     */
    public void sendD0(){
        if(remoteSettings.getD0NotifTimeStamp() == 0)
            return;

        notifSlot = 7;

        NotifViewBuilder notifViewBuilder = new NotifViewBuilder(context);
        sendNotification(configureNotification(notifSlot, notifViewBuilder));
    }


    /**
     * Type 4 sends only to current players, with slot 2 on a cohort match and slot 3 otherwise;
     * lapsed players get no send and no analytics event.
     */
    public void sendCohortB() {
        if(isCurrentPlayer) {
            if(isCohortMatch()) notifSlot = 2;
            else notifSlot = 3;
            NotifViewBuilder notifViewBuilder = new NotifViewBuilder(context);
            sendNotification(configureNotification(notifSlot, notifViewBuilder));
        }
    }


    // Special event notifications.
    public void handleSpecialEvent(){
        logSpeEventTiming();
    }
    public void logSpeEventTiming(){
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        long timestamp = NativeBridge.getCurrentTimestamp();
        long endTime = remoteSettings.getSpeEventEndTimestamp();
    }


    // Lapsed player notifications (cohort L): fixed slots below day 27, then a 14-day cycle.
    public void sendLapsedNotif(){
        // A lapse below 27 uses the fixed table in selectSlot. From 27 on, a 14-day cycle sends
        // slot 5 at offset 0 and slot 6 at offset 7. Example: 27 and 41 give slot 5, 34 gives slot
        // 6, and 30 gives offset 3, which is tracked as no_match.
        if(lapsedDays < 27){
            if(!selectSlot(lapsedDays))
                return;
        }else { // 27+ days lapse
            int day = ((lapsedDays - 27) % 14);
            switch ((day)) {
                case 0:
                    notifSlot = 5;
                    break;
                case 7:
                    notifSlot = 6;
                    break;
                default:
                    Analytics.trackCounterNative("local", "not_sent",trackingDay, "", "" + notifType, "","no_match", "1", "");
                    Log.d("solitaireassociation", "notif: " + "NO-NOTIF ::" + NoNotifReason.L_NO_MATCH + " NOTIF-TYPE :: " + trackingDay);
                    return;
            }
        }
        NotifViewBuilder notifViewBuilder = new NotifViewBuilder(context);
        sendNotification(configureNotification(notifSlot, notifViewBuilder));
        Log.d("solitaireassociation", "notif: " + "sending L notif: " + notifSlot);
    }
    /**
     * Sets the notifSlot field as a side effect and returns whether a send should follow. Days 1
     * to 14 and 22 to 25 are mapped; 0, 15 to 21 and 26 reach default, which records no_match and
     * returns false.
     */
    public boolean selectSlot(int lapsedDays){
        switch (lapsedDays) {
            case 1: notifSlot = 5; return true;
            case 2: notifSlot = 3; return true;
            case 3: notifSlot = 6; return true;
            case 4: notifSlot = 4; return true;
            case 5: notifSlot = 6; return true;
            case 6: notifSlot = 4; return true;
            case 7: notifSlot = 6; return true;
            case 8: notifSlot = 3; return true;
            case 9: notifSlot = 5; return true;
            case 10: notifSlot = 6; return true;
            case 11: notifSlot = 3; return true;
            case 12: notifSlot = 4; return true;
            case 13: notifSlot = 6; return true;
            case 14: notifSlot = 5; return true;
            case 22: notifSlot = 6; return true;
            case 23: notifSlot = 3; return true;
            case 24: notifSlot = 4; return true;
            case 25: notifSlot = 6; return true;
            default: Analytics.trackCounterNative("local", "not_sent",trackingDay, "", "" + notifType, "","no_match", "1", "");
                Log.d("solitaireassociation", "notif: " + "NO-NOTIF ::" + NoNotifReason.L_NO_MATCH + " NOTIF-TYPE :: " + trackingDay);
                return false;
        }
    }


    // Cohort helpers (streak/lapse windows).
    public boolean isCohortMatch(){
        // Cohort 1 matches only when lastLogin equals currentDayOfYear. Cohort 0 matches a login
        // on the previous day or a lapsedDays of 0. Any other cohort value never matches. Example:
        // cohort 0, currentDayOfYear 100 and lastLogin 99 give true.
        if((this.remoteSettings.getCohortOfUser() == 1 && this.lastLogin == this.currentDayOfYear) ||
                (this.remoteSettings.getCohortOfUser() == 0 && (this.lastLogin == (this.currentDayOfYear - 1) || this.lapsedDays == 0)))
            return true;
        return false;
    }


    // Notification UI configuration.
    public NotifViewBuilder configureNotification(int notifSlot, NotifViewBuilder notifViewBuilder) {
        // Type 1 steers buildNotificationFor to the standard text builder; a slot outside 1 to 22
        // matches no case and leaves the title and message unset.
        notifViewBuilder.setNotifType(1);
        Resources res;
        // Each case reads a title and message from string resources, resolved under the locale
        // that onReceive applied, plus the tracking name used in analytics and in the click
        // extras.
        switch(notifSlot){
            case 1:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.d1_c_slot1_title));
                notifViewBuilder.setMessage(res.getString(StringRes.d1_c_slot1_msg));
                notifViewBuilder.setNotifTrackingName("d1_1");
                break;
            case 2:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.d1_c_slot2_title));
                notifViewBuilder.setMessage(res.getString(StringRes.d1_c_slot2_msg));
                notifViewBuilder.setNotifTrackingName("d1_2");
                break;
            case 3:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.ladder_slot1_title));
                notifViewBuilder.setMessage(res.getString(StringRes.ladder_slot1_msg));
                notifViewBuilder.setNotifTrackingName("country");
                break;
            case 4:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.ladder_slot2_title));
                notifViewBuilder.setMessage(res.getString(StringRes.ladder_slot2_msg));
                notifViewBuilder.setNotifTrackingName("brain_1");
                break;
            case 5:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.brain_slot2_title));
                notifViewBuilder.setMessage(res.getString(StringRes.brain_slot2_msg));
                notifViewBuilder.setNotifTrackingName("brain_2");
                break;
            case 6:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.puzzle_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.puzzle_slot_msg));
                notifViewBuilder.setNotifTrackingName("puzzle");
                break;
            case 7:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.d0_main_notif_title));
                notifViewBuilder.setMessage(res.getString(StringRes.d0_main_notif_content));
                notifViewBuilder.setNotifTrackingName("d0");
                break;
            case 8:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.event_start_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.event_start_slot_msg));
                notifViewBuilder.setNotifTrackingName("event_start");
                break;
            case 9:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.spe_med_day_slot1_title));
                notifViewBuilder.setMessage(res.getString(StringRes.spe_med_day_slot1_msg));
                notifViewBuilder.setNotifTrackingName("event_motivation");
                break;
            case 10:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.badge_completion_slot1_title));
                notifViewBuilder.setMessage(res.getString(StringRes.badge_completion_slot1_msg));
                notifViewBuilder.setNotifTrackingName("event_about_to_end");
                break;
            case 11:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.collection_completion_slot1_title));
                notifViewBuilder.setMessage(res.getString(StringRes.collection_completion_slot1_msg));
                notifViewBuilder.setNotifTrackingName("event_end");
                break;
            case 12:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.common_slot1_title));
                notifViewBuilder.setMessage(res.getString(StringRes.common_slot1_msg));
                notifViewBuilder.setNotifTrackingName("spinner_1");
                break;
            case 13:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.common_slot2_title));
                notifViewBuilder.setMessage(res.getString(StringRes.common_slot2_msg));
                notifViewBuilder.setNotifTrackingName("spinner_2");
                break;
            case 14:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.daily_rewards_slot1_title));
                notifViewBuilder.setMessage(res.getString(StringRes.daily_rewards_slot1_msg));
                notifViewBuilder.setNotifTrackingName("daily_goals_1");
                break;
            case 15:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.daily_rewards_slot2_title));
                notifViewBuilder.setMessage(res.getString(StringRes.daily_rewards_slot2_msg));
                notifViewBuilder.setNotifTrackingName("daily_goals_2");
                break;
            case 16:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.dp_urgent_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.dp_urgent_slot_msg));
                notifViewBuilder.setNotifTrackingName("dp_urgent");
                break;
            case 17:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.dp_mad_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.dp_mad_slot_msg));
                notifViewBuilder.setNotifTrackingName("dp_motivation");
                break;
            case 18:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.dp_above_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.dp_above_slot_msg));
                notifViewBuilder.setNotifTrackingName("dp_remind");
                break;
            case 19:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.spe_event_end_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.spe_event_end_slot_msg));
                notifViewBuilder.setNotifTrackingName("spe_event_end");
                break;
            case 20:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.spe_event_start_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.spe_event_start_slot_msg));
                notifViewBuilder.setNotifTrackingName("spe_event_start");
                break;
            case 21:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.spe_stage_completion_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.spe_stage_completion_slot_msg));
                notifViewBuilder.setNotifTrackingName("spe_stage_complete");
                break;
            case 22:
                res = context.getResources();
                notifViewBuilder.setTitle(res.getString(StringRes.spe_scene_completion_slot_title));
                notifViewBuilder.setMessage(res.getString(StringRes.spe_scene_completion_slot_msg));
                notifViewBuilder.setNotifTrackingName("spe_scene_complete");
                break;
        }
        // Text overrides from the loaded notif config, keyed by slot.
        if(this.notifConfig.has(Integer.toString(notifSlot))){
            // An override applies only when the slot entry has both "t" and "m"; a malformed entry
            // is logged and keeps the resource text. Example: config {"3":{"t":"Hi","m":"Play"}}
            // with slot 3 sets the title to "Hi".
            try {
                JSONObject json = this.notifConfig.getJSONObject(Integer.toString(notifSlot));
                Log.d("solitaireassociation", "notif: " + "notif config:" + json.has("t") + " " + json.has("m"));
                if(json.has("t") && json.has("m")){
                    notifViewBuilder.setNotifType(1);
                    notifViewBuilder.setTitle(json.getString("t"));
                    notifViewBuilder.setMessage(json.getString("m"));
                }
            }catch (Exception e){
                Analytics2.logException(e);
                Log.d("solitaireassociation", "Error while setting text notif parasm");
            }
        }
        return notifViewBuilder;
    }



    /**
     * Returns 0 when nothing has been recorded yet, which makes the first recency check pass.
     */
    public long getLastDailySentTime() {
        SharedPreferences sp = context.getSharedPreferences("notifPrefs", context.MODE_PRIVATE);
        return sp.getLong("last_daily_notif", 0);
    }
    public void recordLastDailySent() {
        // Only types 1 and 3, the two that go through sendIfNotRecent, start the twelve-hour
        // window; test, cohort B and d0 sends leave it unchanged.
        if (notifType != 1 && notifType != 3) return;
        Log.d("solitaireassociation", "notif: " + "sent recently updated: " + NativeBridge.getCurrentTimestamp());
        SharedPreferences sp = context.getSharedPreferences("notifPrefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("last_daily_notif", NativeBridge.getCurrentTimestamp());
        editor.apply();
    }


    // Daily limit handling.
    public boolean isDailyLimitReached() {
        SharedPreferences sp = context.getSharedPreferences("notifPrefs", context.MODE_PRIVATE);
        // The defaults of -1 and a fixed past date put a fresh install below the limit.
        int timesSent = sp.getInt("times_sent", -1);
        String date_sent = sp.getString("date_sent", "01/01/2000");
        Calendar calendar = Calendar.getInstance();
        // Dates are compared as dd/MM/yyyy strings from the default calendar, so the count
        // effectively resets at local midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String cur_date = sdf.format(calendar.getTime());

        int NOTIF_LIMIT = 4;
        // The limit trips only when four or more sends are recorded and the stored date is today,
        // so a new day reads as not reached even before recordNotifSent rewrites it. Example:
        // today with 4 gives true; yesterday with 9 gives false.
        if(timesSent < NOTIF_LIMIT || !date_sent.equals(cur_date)) {
            Log.d("solitaireassociation", "notif: " + "notif limit: " + NOTIF_LIMIT + ", times sent on " + date_sent + " is " + timesSent + ", limit reached not reached");
            return false;
        }
        Log.d("solitaireassociation", "notif: " + "notif limit: " + NOTIF_LIMIT + ", times sent on " + date_sent + " is " + timesSent + ", limit reached");
        return true;
    }
    public void recordNotifSent() {
        SharedPreferences sp = context.getSharedPreferences("notifPrefs", context.MODE_PRIVATE);
        int timesSent = sp.getInt("times_sent", -1);
        String date_sent = sp.getString("date_sent", "01/01/2000");
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String cur_date = sdf.format(calendar.getTime());

        // A send on the same day increments the count, and a send on a different day restarts it
        // at 1. Example: 2 stored for today becomes 3; 4 stored for yesterday becomes 1.
        if(date_sent.equals(cur_date)) {
            timesSent++;
        }
        else {
            timesSent = 0;
            timesSent++;
        }

        Log.d("solitaireassociation", "notif: " + "notif limit: times sent on " + cur_date + " is " + timesSent);

        SharedPreferences.Editor editor = sp.edit();
        // apply() persists asynchronously, but the new values are visible right away to the next
        // read of these preferences in this process.
        editor.putString("date_sent", cur_date);
        editor.putInt("times_sent", timesSent);
        editor.apply();
    }


    // Build notification UI (custom layouts vs standard content).
    public Notification buildNotificationFor(PendingIntent pendingIntent, NotifViewBuilder notifViewBuilder) {
        // Builder type 1 gets the standard title and text layout; every other type uses the custom
        // RemoteViews path.
        if(notifViewBuilder.getNotifType() == 1){
            return buildNotification(pendingIntent, notifViewBuilder);
        }
        return buildLegacyNotification(pendingIntent, notifViewBuilder);
    }

    public Notification buildNotification(PendingIntent pendingIntent, NotifViewBuilder notifViewBuilder) {
        String title = notifViewBuilder.getTitle();
        String msg = notifViewBuilder.getMessage();
        Bitmap largeBitmap = notifViewBuilder.getLargeIcon();
        Log.d("solitaireassociation", "notif: " + "title and message:" + title + " " + msg);
        // The small icon is decoded from a drawable resource into a bitmap, and BigTextStyle lets
        // a long message expand past one line; the channel id matches the channel registered in
        // sendNotification.
        NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(context, AdmonSettings.gameName)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setLargeIcon(largeBitmap)
                .setSmallIcon(IconCompat.createWithBitmap(BitmapFactory.decodeResource(context.getResources(), DrawableRes.outer2)))
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myBuilder.setChannelId(AdmonSettings.gameName);
        }
        return myBuilder.build();
    }

    /**
     * Content comes from the icons and the custom small and big RemoteViews supplied by
     * NotifViewBuilder, and each custom view is attached only when it is non-null.
     */
    public Notification buildLegacyNotification(PendingIntent pendingIntent, NotifViewBuilder notifViewBuilder) {
        String title = notifViewBuilder.getTitle();
        String msg = notifViewBuilder.getMessage();
        Bitmap largeBitmap = notifViewBuilder.getLargeIcon();
        int smallIcon = notifViewBuilder.getSmallIconResource();
        RemoteViews customSmallView = notifViewBuilder.generateSmallView();
        RemoteViews customBigView = notifViewBuilder.generateBigView();

        int sdkVersion = Build.VERSION.SDK_INT;
        Notification.Builder myBuilder;
        myBuilder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setLargeIcon(largeBitmap)
                .setSmallIcon(smallIcon)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myBuilder.setChannelId(AdmonSettings.gameName);
        }

        if(customSmallView != null)
            myBuilder.setCustomContentView(customSmallView);
        if(customBigView != null)
            myBuilder.setCustomBigContentView(customBigView);
        return myBuilder.build();
    }


    // Main entry: build context, parse alarm payload, and route by notifType.
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Must come first, because every helper call below and every later method reads
            // this.context.
            this.context = context;
            // A failed analytics init is swallowed; loggingEnabled then stays false and logError
            // does nothing.
            try {
                Analytics2.init(context);
                loggingEnabled = true;
            }catch(Exception e){}
            // set the application settings here
            NativeBridge.setContext(context);
            ServerRequest.setContext(context);
            NativeGameConfig.setContext(context);
            AppHelper.setContext(context);
            Analytics.setContext(context);

            remoteSettings = NativeGameConfig.get();
            Resources res = context.getResources();
            // Forces the default locale and the resource configuration to the remote language
            // code, so the getString calls in configureNotification return that language; this
            // changes process-wide defaults.
            Locale myLocale = new Locale(remoteSettings.getCurrentLanguageCode());
            Locale.setDefault(myLocale);
            Configuration conf = res.getConfiguration();
            conf.setLocale(myLocale);
            conf.setLayoutDirection(myLocale);
            res.updateConfiguration(conf, res.getDisplayMetrics());

            // Missing extras or a missing "info" string are tracked and end handling; these
            // returns, like the quiet-hours one, sit inside the try and therefore skip
            // scheduleExit.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Analytics.trackCounterNative("local", "bundle_null", "", "", "", "", "", "1", "");
                return;
            }
            String msg = bundle.getString("info");
            if (msg == null) {
                Analytics.trackCounterNative("local", "info_null", "", "", "", "", "", "1", "");
                return;
            }

            // Load notification configuration before processing a notif type.
            loadNotifConfig();

            // The "info" extra holds the JSON payload; a missing or non-integer "type" throws and
            // lands in the outer catch.
            JSONObject data = new JSONObject(msg);

            //parsing and getting the notify type
            notifType = data.getInt("type");

            // setTime is optional and serves only as the label of the alarm_received event; a read
            // error is logged and leaves it empty.
            String setTime = "";
            try {
                if (data.has("setTime")) {
                    setTime = data.getString("setTime");
                    if(setTime == null) setTime = "";
                }
            }catch (Exception e){
                Analytics2.logException(e);
            }
            Analytics.trackCounterNative("local", "alarm_received", setTime, "", "" + notifType, "", "", "1", "");
            Log.i("solitaireassociation", "notif: " + "alarm received: " + notifType);
            // From this point sends are alarm-driven and subject to the app-open and daily-limit
            // checks in sendNotification.
            manualTrigger = false;

            // Load current and last login data from remote settings
            int curDay = AppHelper.getDayOfYear();
            lastLogin = remoteSettings.getLastLogin();
            consecutiveLogins = remoteSettings.getConsecutiveLogins();
            currentDayOfYear = curDay - 1;
            // Example: currentDayOfYear 100 and lastLogin 97 give 2, labelled "L2", and lastLogin
            // 99 gives 0. Negative results wrap: currentDayOfYear 2 and lastLogin 360 give -359,
            // then 364 + (2 - 360) = 6; a lastLogin of 100 gives -1, then 364.
            lapsedDays = (currentDayOfYear - lastLogin) - 1;
            if(lapsedDays < 0)
                lapsedDays = 364 + (currentDayOfYear - lastLogin);
            // The player counts as current when no login is recorded (0), when the last login
            // equals currentDayOfYear or curDay - 2, or when lapsedDays is 0.
            isCurrentPlayer = !(lastLogin != 0 && lastLogin != currentDayOfYear && lastLogin != (curDay - 2) && lapsedDays != 0);
            if(isCurrentPlayer)
                trackingDay = "C" + consecutiveLogins;
            else
                trackingDay = "L" + lapsedDays;

            Log.d("solitaireassociation", "notif: " + "lastLogin" + lastLogin +", curDay" + currentDayOfYear + ", lapsedDays" + lapsedDays +", curPlayer" + isCurrentPlayer + ", trackDay" + trackingDay);
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // Early/late guard (skipped only for the d0 notification type).
            boolean skipEarlyLateCondition = shouldSkipEarlyLateCondition();
            // Quiet hours: alarms from 23:00 through 06:59 by the device clock are tracked as
            // early_or_late and dropped, except for type 9.
            if(!skipEarlyLateCondition && (currentHour >= 23 || currentHour < 7)) {
                Log.d("solitaireassociation", "notif: " + "NO-NOTIF :: " + NoNotifReason.EARLY_OR_LATE);
                Analytics.trackCounterNative("local", "not_sent",trackingDay, "", "" + notifType, "","early_or_late", "1", "");
                return;
            }
            Analytics.trackCounterNative("local", "trigger_notif", trackingDay, "", "" + notifType, "", "", "1", "");
            Log.d("solitaireassociation", "notif: " + "notif params: " + lastLogin + ": " + consecutiveLogins + ": " + currentDayOfYear + ": " + lapsedDays + ": " + isCurrentPlayer + ": " + trackingDay);
            // Handle notification per type
            switch (notifType) {
                case 1:
                    sendScheduledDaily();
                    break;
                case 2:
                    handleSpecialEvent();
                    break;
                case 3:
                    sendRecentCheck();
                    break;
                case 4:
                    sendCohortB();
                    break;
                case 5:
                    // Type 5 takes its slot from "testNotifType"; a missing key throws into the
                    // catch below.
                    sendTestNotif(data.getInt("testNotifType"));
                    break;
                case 6:
                    handleType6();
                    break;
                case 7:
                    handleType7();
                    break;
                case 8:
                    handleType8();
                    break;
                case 9: // for d 0 notif
                    sendD0();
                    break;
                default:
                    break;
            }
        }
        catch(Exception e) {
            logError(e);
            Log.i("solitaireassociation", "notif: " + "exception " + e.getMessage());
        }
        // Reached after normal completion and after a caught exception.
        scheduleExit();
    }


    // Test notification hook (manual trigger).
    public void sendTestNotif(int testNotifSlot)
    {
        // Test sends bypass the app-open and daily-limit checks but still add to the daily count.
        manualTrigger = true;
        notifSlot = testNotifSlot;

        NotifViewBuilder notifViewBuilder = new NotifViewBuilder(context);
        sendNotification(configureNotification(notifSlot, notifViewBuilder));
    }

    public void sendRecentCheck() {
        sendIfNotRecent();
    }

    public boolean shouldSkipEarlyLateCondition() {
        // Only type 9, the d0 notification, ignores quiet hours.
        return (notifType == 9);
    }





    public void handleType6() {
        // No handling for this type.
    }

    public void handleType7() {
        // No handling for this type.
    }

    public void handleType8() {
        // No handling for this type.
    }

    public void scheduleExit() {
        Log.d("solitaireassociation", "exit application :: appLive: " + isAppLive());
        // When the app is not live now, the flag is checked again after 2*60*1000 = 120000 ms, and
        // the process ends only if the app is still not live, so a launch in between keeps it
        // running.
        if(!isAppLive()) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (!isAppLive()) {
                            Log.i("solitaireassociation", "exit application");
                            System.exit(0);
                        }
                    } catch(Exception e) {
                        AlarmReceiver.reportError(AlarmReceiver.this, e);
                    }
                }
            }, 2 * 60 * 1000);
        }
    }
    public void loadNotifConfig() {
        try{
            // Starts from an empty object, so configureNotification can always query it, even
            // after the early returns or a parse failure.
            this.notifConfig = new JSONObject("{}");
            // A variant of 0 or less, or an empty path, turns overrides off.
            if (this.remoteSettings.getTextNotifVariant() <= 0
                    || this.remoteSettings.getFilePathForTextNotifConfig().equals("")) {
                return;
            }
            InputStream is;
            // In local mode the path is resolved as a Flutter asset through its lookup key;
            // otherwise it is opened as a file on disk.
            if(this.remoteSettings.shouldUseLocalFileForTextNotifConfig()){
                String key = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(
                        this.remoteSettings.getFilePathForTextNotifConfig()
                );
                is = context.getAssets().open(key);
            }
            else {
                File file = new File(this.remoteSettings.getFilePathForTextNotifConfig());
                is = new FileInputStream(file);
            }
            String fullJsonString = AppHelper.convertStreamToString(is);
            if (fullJsonString.isEmpty()) {
                Log.d("solitaireassociation", "notif: " + "json is empty");
                return;
            }
            this.notifConfig = new JSONObject(fullJsonString);
            // When the file has a top-level entry for the variant, the config narrows to that
            // entry; otherwise the whole object serves as the slot map. Example: variant 2 with
            // {"2":{"1":{"t":"A","m":"B"}}} leaves {"1":{...}}, which overrides slot 1.
            if (this.notifConfig.has(Integer.toString(this.remoteSettings.getTextNotifVariant()))) {
                this.notifConfig = this.notifConfig.getJSONObject(Integer.toString(this.remoteSettings.getTextNotifVariant()));
            }
        }catch (Exception e){
            // Failures are only logged, and notifConfig keeps the last value assigned to it, which
            // is at least the empty object.
            Log.d("solitaireassociation", "notif: " + "exception while parsing json " + e.toString());
        }
    }

    // Reasons for skipping notifications (used in logs/decisions).
    public enum NoNotifReason {
        SENT_RECENTLY,//this is never used
        C_0,//this is never used
        C_NO_MATCH,//this is never used
        C_SENT_RECENTLY,//this is never used
        L_0,//this is never used
        L_NO_MATCH,
        L_SENT_RECENTLY,
        NO_LIVES,//this is never used
        DB_GRANTED,//this is never used
        PU_DIFFERENT, // this is never used
        EARLY_OR_LATE,;
        /**
         * Returns a new array holding all eleven constants in declaration order.
         */
        public static NoNotifReason[] all(){
            return new NoNotifReason[]{SENT_RECENTLY, C_0, C_NO_MATCH, C_SENT_RECENTLY, L_0, L_NO_MATCH, L_SENT_RECENTLY, NO_LIVES, DB_GRANTED, PU_DIFFERENT, EARLY_OR_LATE};
        }
    }
}
