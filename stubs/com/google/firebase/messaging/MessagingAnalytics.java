// Stand-in for Firebase Messaging's delivery analytics: the events go to the log (tag
// "FirebaseMessaging").
package com.google.firebase.messaging;

import android.content.Intent;
import android.util.Log;

public final class MessagingAnalytics {
    private MessagingAnalytics() {
    }

    public static void logNotificationReceived(Intent intent) {
        Log.d("FirebaseMessaging", "notification received " + intent.getStringExtra("google.message_id"));
    }

    /** Analytics are wanted for a message when "google.c.a.e" is "1". */
    public static boolean shouldUploadScionMetrics(Intent intent) {
        return intent != null && "1".equals(intent.getStringExtra("google.c.a.e"));
    }

    public static void logNotificationForeground(Intent intent) {
        Log.d("FirebaseMessaging", "notification foreground " + intent.getStringExtra("google.message_id"));
    }
}
