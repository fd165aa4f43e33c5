package tech.jalvalor.core_sdk.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import ads.fullscreen.AdConfig
import ads.fullscreen.AdEventTracker
import ads.fullscreen.ErrorLogger

/**
 * Follows the app's activities: when one stops, the SDK's per-unit stats and its unsent events
 * are kept on the device for the next session.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    override fun onActivityStopped(activity: Activity) {
        try {
            SdkSetup.store(activity.applicationContext, AdConfig.userData, AdEventTracker.pendingEvents())
        } catch (e: Throwable) {
            ErrorLogger.log(e.stackTraceToString().lineSequence().take(10).joinToString("\n"), "LIFECYCLE_STORE_EXCEPTION")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

}
