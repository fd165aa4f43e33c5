package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.NotificationParams;

import java.util.concurrent.atomic.AtomicInteger;

import app.admon.AdmonSettings;
import app.admon.GameBridge;

/**
 * Builds the notification of a push message: its title and text, the game's icon, and a tap that
 * opens the game with the message's own keys as extras (GameBridge.handleIntent reads them).
 */
public final class NotificationFactory {
    public static final String DEFAULT_CHANNEL_KEY = "com.google.firebase.messaging.default_notification_channel_id";
    private static final AtomicInteger requestCodes = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private NotificationFactory() {
    }

    /** A built notification and where it goes: its tag and id. */
    public static final class NotificationInfo {
        public final NotificationCompat.Builder builder;
        public final String tag;
        public final int id;

        NotificationInfo(NotificationCompat.Builder builder, String tag, int id) {
            this.builder = builder;
            this.tag = tag;
            this.id = id;
        }
    }

    /**
     * The message's channel if the app has it, else the manifest's default channel if the app has
     * that, else the game's own channel, created when missing.
     */
    public static String getOrCreateChannel(Context context, String channelId, Bundle metadata) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!TextUtils.isEmpty(channelId) && manager.getNotificationChannel(channelId) != null) {
            return channelId;
        }
        String defaultChannel = metadata.getString(DEFAULT_CHANNEL_KEY);
        if (!TextUtils.isEmpty(defaultChannel) && manager.getNotificationChannel(defaultChannel) != null) {
            return defaultChannel;
        }
        if (manager.getNotificationChannel(AdmonSettings.gameName) == null) {
            manager.createNotificationChannel(new NotificationChannel(AdmonSettings.gameName,
                    GameBridge.getPushNotifChannelName(), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return AdmonSettings.gameName;
    }

    public static NotificationInfo createNotificationInfo(Context context, Context callingContext, NotificationParams params,
                                                          String channelId, Bundle metadata) {
        String title = params.getString("gcm.n.title");
        if (TextUtils.isEmpty(title)) {
            title = callingContext.getApplicationInfo().loadLabel(callingContext.getPackageManager()).toString();
        }
        String body = params.getString("gcm.n.body");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId == null ? "" : channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(GameBridge.getPushNotifIcon())
                .setAutoCancel(true);

        Intent launch = callingContext.getPackageManager().getLaunchIntentForPackage(callingContext.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.putExtras(params.paramsForPendingIntent());
            builder.setContentIntent(PendingIntent.getActivity(context, requestCodes.incrementAndGet(), launch,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        }

        String tag = params.getString("gcm.n.tag");
        if (TextUtils.isEmpty(tag)) {
            tag = "FCM-Notification:" + SystemClock.uptimeMillis();
        }
        return new NotificationInfo(builder, tag, 0);
    }
}
