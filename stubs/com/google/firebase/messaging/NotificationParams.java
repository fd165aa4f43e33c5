// Stand-in for Firebase Messaging's NotificationParams: the notification keys ("gcm.n.*", or the
// older "gcm.notification.*") of a push message's data bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

public class NotificationParams {
    private final Bundle data;

    public NotificationParams(Bundle data) {
        this.data = new Bundle(data);
    }

    /** A push carries a notification when "gcm.n.e" (or "gcm.notification.e") is "1". */
    public static boolean isNotification(Bundle data) {
        return "1".equals(data.getString("gcm.n.e")) || "1".equals(data.getString("gcm.notification.e"));
    }

    public String getString(String key) {
        String value = data.getString(key);
        if (value == null && key.startsWith("gcm.n.")) {
            value = data.getString("gcm.notification." + key.substring("gcm.n.".length()));
        }
        return value;
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public String getNotificationChannelId() {
        return getString("gcm.n.android_channel_id");
    }

    /** The message's own keys (without the "gcm." and "google." ones), for the tap's intent. */
    public Bundle paramsForPendingIntent() {
        Bundle params = new Bundle(data);
        for (String key : data.keySet()) {
            if (key.startsWith("gcm.") || key.startsWith("google.")) {
                params.remove(key);
            }
        }
        return params;
    }
}
