// Stand-in for Facebook's app-events logger: events are written to the log (tag "FacebookAppEvents").
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.d("FacebookAppEvents", eventName);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.d("FacebookAppEvents", eventName + " " + valueToSum + " " + parameters);
    }
}
