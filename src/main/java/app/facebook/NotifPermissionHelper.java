/*
 * Answers notification-permission questions from Dart. handleDartCall reads the action under
 * argument "a", runs the matching check or request, and returns its boolean as the string "true"
 * or "false". The permission checks and the request use the Activity stored by init. Until init
 * runs, they report false and ask for nothing. areNotificationsEnabled uses Analytics.context
 * instead. The system's answer to a request goes back to the game through
 * callBackOnRequestPermissionResult. Exceptions are logged through Analytics2 and treated as
 * false.
 */
package app.facebook;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.admon.GameBridge;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

public class NotifPermissionHelper extends AppCompatActivity {

    /**
     * Shared by every static check; set through init and not cleared anywhere in this class.
     */
    public static Activity activity;

    public static void init(Activity activity) {
        try {
            NotifPermissionHelper.activity = activity;
        } catch (Exception e) {
            Analytics2.logException(e);
        }
    }

    public static boolean isNotifPermGrantedAndroid() {
        try {
            if (NotifPermissionHelper.activity != null) {
                return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            Analytics2.logException(e);
        }
        return false;
    }

    // true if the user denied the permission earlier and a rationale may be shown
    public static boolean tappedOnDontAllowOnce() {
        try {
            if (activity != null) {
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            }
        } catch (Exception e) {
            Analytics2.logException(e);
        }
        return false;
    }

    /**
     * Returns true only when the request dialog was actually asked for. It returns false if
     * permission is already granted, if no Activity is set, or if the request throws. The user's
     * choice arrives later through the Activity's permission-result handling, not through this
     * return value.
     */
    public static boolean requestNotifPermissionPopup() {
        boolean isGranted = isNotifPermGrantedAndroid();
        if (isGranted) {
            Log.d("solitaireassociation", "notif permission: requestNotifPermissionPopup: permission already granted");
            return false;
        }
        try {
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3225);
                Log.d("solitaireassociation", "notif permission: requestNotifPermissionPopup: requesting permission");
                return true;
            }
        } catch (Exception e) {
            Log.d("solitaireassociation", "notif permission: requestNotifPermissionPopup: exception " + e.getMessage());
            Analytics2.logException(e);
        }
        Log.d("solitaireassociation", "notif permission: requestNotifPermissionPopup: in general false");
        return false;
    }

    public static void callBackOnRequestPermissionResult(boolean permissionGranted){
        GameBridge.callBackOnRequestPermissionResult(permissionGranted,"1","0");
    }

    public static String handleDartCall(MethodCall call) {
        String action = call.argument("a");
        String result = null;
        Log.d("solitaireassociation", "flutter handle Dart Call PSNotifPermAndroid - action:"+ action);
        // An unknown action leaves result null. A null action makes the string switch throw a
        // NullPointerException.
        switch (action) {
            case "isNotifPermGrantedAndroid":
                result = "" + NotifPermissionHelper.isNotifPermGrantedAndroid();
                break;

            case "tappedOnDontAllowOnce":
                result = "" + NotifPermissionHelper.tappedOnDontAllowOnce();
                break;

            case "requestNotifPermissionPopup":
                result = "" + NotifPermissionHelper.requestNotifPermissionPopup();
                break;

            case "areNotificationsEnabled":
                result = "" + areNotificationsEnabled();
                break;
        }
        return result;
    }


    /**
     * Reports false if notifications are off for the app as a whole, or if any single channel is
     * set to IMPORTANCE_NONE, so one blocked channel makes the whole answer false. Channels exist
     * only from Android O, so older versions check only the app-level switch.
     */
    public static boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) Analytics.context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Check if app notifications are enabled
            if (!notificationManager.areNotificationsEnabled()) {
                return false;
            }

            // Check each notification channel
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            // With no channels created, the loop is skipped and the app-level setting alone
            // decides.
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {

                    return false;
                }
            }
            return true;
        } else {
            // For versions below Android O, use NotificationManagerCompat
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(Analytics.context);
            return notificationManagerCompat.areNotificationsEnabled();
        }
    }





}
