/*
 * Receives Firebase Cloud Messaging intents itself instead of relying on the base class dispatch:
 * handleIntent sends message intents through duplicate filtering and type routing, and new-token
 * intents to onNewToken. For an ordinary push, processPushIntent sets the context on the game's
 * helpers, tags the extras with a login-streak code and tracks receipt, then either lets
 * PushNotifHandler show a notification payload or passes the message on to onMessageReceived.
 * onMessageReceived makes sure the notification channel exists, queues image URLs for
 * ImageDownloadTask and hands the message to GameBridge. Recent message ids are held in a static
 * queue that every instance in the process shares.
 */
package in.mellavo.common;

import app.admon.AdmonSettings;
import app.admon.AppHelper;
import app.admon.GameBridge;
import app.admon.NativeGameConfig;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import app.facebook.Analytics;
import app.facebook.AppConfig;
import core.CrashLogger;
import app.facebook.NativeBridge;
import app.facebook.NetworkExecutors;
import app.facebook.PushNotifHandler;
import app.facebook.ServerRequest;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.MessagingAnalytics;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

public class PSFirebaseMessagingService extends FirebaseMessagingService {

    public static Bundle pendingBundle = null;

    /**
     * Capped at 10 entries by isDuplicateMessage; the constructor argument only sets the starting
     * capacity, and the queue being static means a redelivery is caught even by a new service
     * instance.
     */
    public static final Queue recentMessageIds = new ArrayDeque<String>(10);

    /**
     * Holds the image URLs still to be downloaded, in order; null entries are allowed and are
     * skipped when taken.
     */
    public List imageUrlQueue = new LinkedList();
    public Bitmap pendingSmallBitmap = null;
    public Bitmap pendingBigBitmap = null;
    public String pushTitle = "";
    public String pushMessage = "";
    public String pushImageSmall = "";
    public String pushImageBig = "";
    public String pushDeepLink = "";
    public String pushAction = "";
    public String pushCampaign = "";
    public String pushSound = "";
    public String pushChannel = "";
    public Analytics analyticsTracker = null;
    public int notificationId = -1;
    public String pushTag = "";
    public String pushSubtitle = "";
    public String pushExtra = "";

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerPushNotification(Context context) {
        // Dummy method
    }

    public NotificationManager notificationManager;

    /**
     * Runs on the main thread through ensureNotificationChannel's handler, so any failure is
     * logged and reported to CrashLogger here rather than thrown back to the poster.
     */
    public static void createChannel(NotificationManager notificationManager, NotificationChannel channel){
        try {
            notificationManager.createNotificationChannel(channel);
            Log.d("solitaireassociation", "Notification channel created successfully");
        } catch (Exception e) {
            Log.e("solitaireassociation", "Error creating notification channel: " + e.getMessage());
            CrashLogger.logException(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void triggerTextNotif(Context context) {
        // Dummy method
    }

    public RemoteViews getTheRemoteView(Context context, int layoutId, int imageId, Bitmap bitmap) {
        // The layout is looked up in this app's own package, and only the one image view named by
        // imageId is filled with the bitmap.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setImageViewBitmap(imageId, bitmap);
        return remoteViews;
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();

        // Both normal and direct-boot deliveries take the same path, which starts with the
        // duplicate check.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action) ||
                "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(action)) {
            handleReceivedIntent(intent);
        } else {
            if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
                // The token arrives as the "token" extra and is saved through GameBridge by
                // onNewToken.
                onNewToken(intent.getStringExtra("token"));
            } else {
                Log.d("FirebaseMessaging", "Unknown intent action: " + intent.getAction());
            }
        }
    }

    /**
     * A null or empty id is never a duplicate and is not recorded. With 10 ids stored, the oldest
     * is dropped first, so the 11th id evicts the 1st.
     */
    public final boolean isDuplicateMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return false;
        }

        // For example, ids a through j fill the queue; receiving a again returns true, while k
        // removes a and adds k.
        Queue queue = recentMessageIds;
        if (queue.contains(messageId)) {
            if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                Log.d("FirebaseMessaging", "Received duplicate message: " + messageId);
            }
            return true;
        }

        if (queue.size() >= 10) {
            queue.remove();
        }
        queue.add(messageId);
        return false;
    }

    public final void processPushIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.d("solitaireassociation", "PushNotif: reached here1 "+extras.toString());
        // Keeps the wake-lock bookkeeping key out of the extras that are written back to the
        // intent and built into the RemoteMessage.
        extras.remove("androidx.content.wakelockid");

        Context context = this.getApplicationContext();
        if (context == null) {
            Log.d("solitaireassociation", "PushNotif: checking context "+context.toString());
        }

        NativeGameConfig gameConfig;
        // Every helper gets the context before the config is read; if any step throws, the push is
        // dropped before anything is tracked or shown.
        try {
            GameBridge.setContext(context);
            GameBridge.initLocalStorage(context);
            AppConfig.setContext(context);
            Analytics.setContext(context);
            ServerRequest.setContext(context);
            CrashLogger.init(context);
            NativeBridge.setContext(context);
            AppHelper.setContext(context);
            NativeGameConfig.setContext(context);
            gameConfig = NativeGameConfig.get();
        } catch(Exception e) {
            Log.e("solitaireassociation", "FIREBASE PUSH NOTIF: exception while init "+e);
            return;
        }

        int lastLogin = gameConfig.getLastLogin();
        int consecutiveLogins = gameConfig.getConsecutiveLogins();
        int day = AppHelper.getDayOfYear();
        String dayStr;

        // Builds the streak tag. With day 100 and 3 consecutive logins, a last login on day 99
        // gives "C4", a last login on day 100 gives "C3", a last login of 0 gives "C3", and a last
        // login on day 95 gives "L4", the count of days missed in between.
        if (lastLogin == 0 || lastLogin == day || lastLogin == day-1) {
            dayStr = "C" + (lastLogin == day - 1 ? consecutiveLogins + 1 : consecutiveLogins);
        } else {
            int backLogins = day-lastLogin-1;
            dayStr = "L" + backLogins;
        }

        extras.putString("from", "push_notif");
        extras.putString("day", dayStr);
        extras.putString("notifName", "firebase_push_notif");
        extras.putString("alarmNo", "");
        extras.putString("textOrImage", "text");
        extras.putString("dayType", "");
        String communicationId = extras.getString("communication_id");
        Log.d("solitaireassociation", "PushNotif: communication_id = "+communicationId);
        // Writes the tagged extras back so that MessagingAnalytics and later handling of the
        // intent see the same values.
        intent.putExtras(extras);
        Log.d("solitaireassociation", "PushNotif: above isnotificaiton "+communicationId);
        Analytics.trackCounterImmediate("push_notif", "received", dayStr, communicationId, "firebase_push_notif", "text", "", "", "");
        Log.d("solitaireassociation", "PushNotif: above isnotificaiton trackFamily"+"firebase_push_notif");

        // Only messages with a notification payload go to PushNotifHandler; data-only messages
        // skip straight to onMessageReceived.
        if(NotificationParams.isNotification(extras)) {
            NotificationParams remoteMsg = new NotificationParams(extras);
            ExecutorService executor = NetworkExecutors.createNetworkExecutor();
            PushNotifHandler pushNotifHandler = new PushNotifHandler(context, remoteMsg, executor);
            boolean handled = false;
            try {
                handled = pushNotifHandler.handleNotification();
            } finally {
                // The executor exists only for this one call and is shut down even if
                // handleNotification throws.
                executor.shutdown();
            }

            // A notification that PushNotifHandler displayed is finished here and never reaches
            // onMessageReceived.
            if(handled) {
                return;
            }

            if(MessagingAnalytics.shouldUploadScionMetrics(intent)) {
                MessagingAnalytics.logNotificationForeground(intent);
            }
        }

        RemoteMessage remoteMessage = new RemoteMessage(extras);
        onMessageReceived(remoteMessage);
    }

    public void loadNextImage() {
        // Each call takes and removes only the head of the queue, so one call starts at most one
        // download.
        if (imageUrlQueue.size() == 0)
            return;

        String imageUrl = (String)imageUrlQueue.get(0);
        imageUrlQueue.remove(0);
        // A null URL is removed without a download being started.
        if (imageUrl != null)
            (new ImageDownloadTask(this.getBaseContext())).execute(new String[]{imageUrl});
    }

    public final void handleReceivedIntent(Intent intent) {
        String messageId = intent.getStringExtra("google.message_id");
        if(isDuplicateMessage(messageId)) {
            return;
        }

        routeMessageType(intent);
    }

    public final void routeMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        if (messageType == null) {
            // A missing type is handled as a plain message, which is the case for ordinary pushes.
            messageType = "gcm";
        }

        switch (messageType) {
            case "send_event":
                onMessageSent(intent.getStringExtra("google.message_id"));
                break;
            case "send_error":
                /* no-op */
                break;
            case "deleted_messages":
                onDeletedMessages();
                break;
            case "gcm":
                MessagingAnalytics.logNotificationReceived(intent);
                // Receipt is logged to Firebase analytics before the game's own processing, which
                // may end early.
                processPushIntent(intent);
                break;
            default:
                Log.w("FirebaseMessaging", "Received message with unknown type: " + messageType);
                break;
        }
    }

    public void setTheRequestParameters(RemoteMessage remoteMessage) {
        // Dummy method
        return;
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        return;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("solitaireassociation", "PushNotif Message received");

        Context context = this.getBaseContext();
        GameBridge.setContext(context);

        // The manager is kept in a field so it can be passed on to GameBridge at the end of this
        // method.
        this.notificationManager = (NotificationManager) this.getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Ensure notification channel exists for Android 8.0+
        ensureNotificationChannel(context);

        // Check if message contains a data payload.
        Log.d("solitaireassociation", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d("solitaireassociation", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("solitaireassociation", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        boolean initRes = GameBridge.initLocalStorage(context);

        Log.i("solitaireassociation", "Local storage init:" + initRes);

        GameBridge.setContext(context);

        Analytics.setContext(context);
        AppConfig.setContext(context);
        // Stays null if Analytics.get throws, and the rest of the method still runs.
        this.analyticsTracker = null;
        try {
            this.analyticsTracker = Analytics.get();
        } catch (Exception e) {

        }

        setTheRequestParameters(remoteMessage);
        String smallImageUrl = remoteMessage.getData().get("image_small");
        String bigImageUrl = remoteMessage.getData().get("image_big");
        // The big image is queued ahead of the small one, so the single loadNextImage call below
        // downloads the big image first.
        this.imageUrlQueue.add(bigImageUrl);
        this.imageUrlQueue.add(smallImageUrl);
        this.loadNextImage();

        try {
            // Any exception from the game's handling is swallowed, so a failed push does not stop
            // the service.
            GameBridge.handleFirebasePropertyNotif(remoteMessage, this.notificationManager);
        } catch (Exception e) {
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("solitaireassociation", "Refreshed token: " + token);
        GameBridge.saveUpdatedFirebaseToken(token);
    }

    /**
     * Ensures the notification channel exists for Android 8.0+ devices.
     */
    public final void ensureNotificationChannel(Context context) {
        try {
            // Notification channels exist only on Android 8.0 (API 26) and later; older versions
            // skip this whole block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager == null) {
                    Log.e("solitaireassociation", "NotificationManager is null");
                    return;
                }

                // Get display name
                String displayName = GameBridge.getPushNotifChannelName();
                if (displayName == null || displayName.isEmpty()) {
                    displayName = "Game Notifications"; // Fallback name
                }

                // Create or update the default notification channel
                NotificationChannel channel = new NotificationChannel(
                    AdmonSettings.gameName, // Channel ID
                    displayName,                    // Channel name (user-facing)
                    NotificationManager.IMPORTANCE_DEFAULT
                );

                // Create the channel on the main thread
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                mainHandler.post(() -> createChannel(notificationManager, channel));
            }
        } catch (Exception e) {
            Log.e("solitaireassociation", "Failed to create notification channel: " + e.getMessage());
            CrashLogger.logException(e);
        }
    }

    /**
     * Raw AsyncTask: the download runs on a worker thread, and the result comes back on the main
     * thread through onPostExecute.
     */
    public class ImageDownloadTask extends AsyncTask {
        public Context context = null;

        public ImageDownloadTask(Context context) {
            this.context = context;
        }

        public void deliverBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            return;
        }

        /**
         * Only the first URL is downloaded; a malformed URL or an I/O error returns null, and
         * decodeStream also gives null for data that is not an image.
         */
        public Bitmap downloadBitmap(String ...urlString) {
            Log.d("solitaireassociation", "Starting downloading of image for push notif "+1);
            try {
                URL url = null;
                url = new URL(urlString[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object doInBackground(Object[] urls) {
            // The cast works because loadNextImage passes a String[] as the varargs array, so that
            // same array arrives here.
            return this.downloadBitmap((String[])urls);
        }

        @Override
        public void onPostExecute(Object bitmap) {
            // Runs on the main thread with the bitmap from doInBackground, which may be null.
            this.deliverBitmap((Bitmap)bitmap);
        }
    }
}
