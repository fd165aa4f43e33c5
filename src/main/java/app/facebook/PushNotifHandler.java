/*
 * Posts an incoming Firebase notification message itself and records sent or not-sent analytics
 * tagged with a login cohort. handleNotification drives everything: it skips messages flagged as
 * no-UI, builds the cohort from NativeGameConfig login history, and suppresses display while the
 * process is in the foreground. Otherwise it starts an image download on the supplied executor
 * before building the notification so the two overlap, waits up to five seconds to attach the
 * image, posts the notification, and puts a bundle describing it in
 * PSFirebaseMessagingService.pendingBundle before tracking the send.
 */
package app.facebook;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.NotificationParams;

import app.admon.AppHelper;
import app.admon.NativeGameConfig;

import notification.ImageTask;
import notification.NotificationFactory;

import in.mellavo.common.PSFirebaseMessagingService;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PushNotifHandler {
    public final ExecutorService executor;
    public final Context context;
    public final NotificationParams message;

    public PushNotifHandler(Context context, NotificationParams message, ExecutorService executor) {
        this.executor = executor;
        this.context = context;
        this.message = message;
    }

    /**
     * Flag 128 is PackageManager.GET_META_DATA, needed for metaData to be filled; when the package
     * is not found or has no metadata this returns Bundle.EMPTY, so callers never receive null.
     */
    public static Bundle readMetaData(PackageManager packageManager, String str) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(str, 128);
            if (applicationInfo != null) {
                Bundle bundle = applicationInfo.metaData;
                if (bundle != null) {
                    return bundle;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("FirebaseMessaging", "Couldn't get own application info: " + e);
        }
        return Bundle.EMPTY;
    }

    /**
     * Returns true when the message is dealt with here (no-UI flag or notification posted) and
     * false when the config cannot be loaded or the app is in the foreground.
     */
    public boolean handleNotification() {
        Log.d("solitaireassociation", "PushNotif: handleNotification 1");

        // A no-UI message returns true at once: nothing is shown and no analytics are tracked.
        if (message.getBoolean("gcm.n.noui")) {
            Log.d("solitaireassociation", "PushNotif: handleNotification 2. return true");
            return true;
        }

        NativeGameConfig ngc;
        try {
            ngc = NativeGameConfig.get();
        } catch (Exception e) {
            Log.i("solitaireassociation", "FIREBASE PUSH NOTIF: exception while init in display" + e);
            Analytics2.logException(e);
            return false;
        }

        String communication_id = message.getString ("communication_id");
        int lastLoginDay = ngc.getLastLogin();
        int consecutiveLogins = ngc.getConsecutiveLogins();
        int currentDay = AppHelper.getDayOfYear();
        // Last login of 0, today or yesterday counts as a current streak; anything older counts as
        // lapsed.
        boolean newUser = (lastLoginDay == 0 || lastLoginDay == currentDay || lastLoginDay == currentDay - 1);

        // Streak users get "C" plus consecutive logins, plus one when the last login was
        // yesterday: last 104, today 105, 3 logins gives "C4". Lapsed users get "L" plus days
        // missed: last 100, today 105 gives "L4".
        String cohort_name = newUser?"C" + (lastLoginDay == currentDay -1 ?(consecutiveLogins + 1) : consecutiveLogins ):"L" + (currentDay - lastLoginDay - 1);

        if (communication_id == null) {
            communication_id = "na";
        }
        Log.d("solitaireassociation", "Notification communication_id: " + communication_id);
        Log.d("solitaireassociation", (new StringBuilder()).append("Notification notif name: ").append("firebase_push_notif").toString());
        
        // Checked before loadImage, so no download is started for a notification that will not be
        // shown.
        if (isAppInForeground())
        {
            Log.d("solitaireassociation", "PushNotif: handleNotification 3. return false");
            Analytics.trackCounterImmediate("push_notif", "not_sent", cohort_name, communication_id, "firebase_push_notif", "text", "app_in_foreground", "",  "");
            return false;
        }

        // Started before the channel and builder are prepared so the download runs on the executor
        // meanwhile; attachImage later waits for it.
        ImageTask imageTask = loadImage();
        Bundle parsedManifestMetadata = readMetaData(context.getPackageManager(), context.getPackageName());
        Context ctx = context;
        NotificationFactory.NotificationInfo notificationInfo = NotificationFactory.createNotificationInfo(
                ctx,
                ctx,
                message,
                NotificationFactory.getOrCreateChannel(ctx, message.getNotificationChannelId(), parsedManifestMetadata),
                parsedManifestMetadata
                );
        attachImage(notificationInfo.builder, imageTask);
        showNotification(notificationInfo);


        Bundle daParams = new Bundle();

        daParams.putString("communication_id", communication_id);
        daParams.putString("from", "push_notif");
        daParams.putString("notifName", "firebase_push_notif");
        daParams.putString("day", cohort_name);
        daParams.putString("textOrImage", "text");

        // Set before tracking, so a tracking failure below still leaves the bundle in place.
        PSFirebaseMessagingService.pendingBundle = daParams;

        Log.d("solitaireassociation", "PushNotif: handleNotification 4. return false");

        // A failure here is logged and reported but does not change the result, since the
        // notification is already posted.
        try {
            Log.d("solitaireassociation", "PushNotif: Attempting to track sent...");
            Analytics.trackCounterImmediate("push_notif", "sent", cohort_name, communication_id, "firebase_push_notif", "text", "", "", "");
            Log.d("solitaireassociation", "PushNotif: Sent tracking successful" + communication_id);
            Log.d("solitaireassociation", "PushNotif: Sent tracking successful" + "firebase_push_notif");
        } catch (Exception e) {
            Log.e("solitaireassociation", "PushNotif: Failed to track notification: " + e.getMessage(), e);
            Analytics2.logException(e);
        }

        return true;
    }

    /**
     * A locked screen counts as background; otherwise the current pid is searched among running
     * processes and only IMPORTANCE_FOREGROUND counts, with a null list or no match giving false.
     */
    public final boolean isAppInForeground() {
        if (((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            return false; // Screen is locked
        }

        if (!PlatformVersion.isAtLeastLollipop()) {
            SystemClock.sleep(10);
        }

        // Get the current process id and check whether the process is running in foreground.
        int currentPid = Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                        .getRunningAppProcesses();

        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo pinfo : runningAppProcesses) {
                if (currentPid == pinfo.pid) {
                    return (pinfo.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                }
            }
        }
        return false;
    }

    public final void showNotification(NotificationFactory.NotificationInfo notificationInfo) {
        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Showing notification");
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with the same tag and id as an earlier notification replaces it rather than
        // adding another.
        notificationManager.notify(
                notificationInfo.tag,
                notificationInfo.id,
                notificationInfo.builder.build());
    }

    /**
     * ImageTask.create can yield null, which is returned as is; attachImage treats null as no
     * image.
     */
    public final ImageTask loadImage() {
        String stringImageUrl = message.getString("gcm.n.image");
        ImageTask imageTask = ImageTask.create(stringImageUrl);
        if (imageTask != null) {
            imageTask.start(executor);
        }
        return imageTask;
    }

    public final void attachImage(NotificationCompat.Builder builder,
                             ImageTask imageTask) {
        if (imageTask == null) {
            return;
        }

        try {
            // Blocks the calling thread for up to 5 seconds; on success the same bitmap serves as
            // large icon and expanded big picture.
            Bitmap bitmap = Tasks.await(imageTask.getTask(), 5L, TimeUnit.SECONDS);
            builder.setLargeIcon(bitmap);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        } catch (ExecutionException e) {
            // The task is not closed here, and the notification is still posted without the image.
            Log.w("FirebaseMessaging", "Failed to download image: " + e.getCause());
        } catch (InterruptedException e) {
            Log.w(
                    "FirebaseMessaging",
                    "Interrupted while downloading image, showing notification without it");
            imageTask.close();
            // Restores the interrupt flag cleared by the wait, so code further up the thread can
            // still see the interruption.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Log.w(
                    "FirebaseMessaging",
                    "Failed to download image in time, showing notification without it");
            // Closing the task stops waiting on a download that will not be used, since the
            // notification goes out without it.
            imageTask.close();
        }
    }
}
