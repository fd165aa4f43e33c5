/*
 * Keeps process-wide references to a general, a Flutter and a last ad Activity plus an Activity
 * class, all held in one lazily built instance that the companion setters write into.
 */
package app.admon2

import android.app.Activity

class ActivityHolder() {
    
    var activity: Activity? = null
    
    var flutterActivity: Activity? = null
    
    var lastAdActivity: Activity? = null
    
    var activityClass: Class<*>? = null

    /**
     * Renamed on the JVM because the activity property already produces a getActivity() getter
     * with this same signature.
     */
    @JvmName("currentActivity")
    fun getActivity(): Activity? = activity
    
    companion object {

        val instance: ActivityHolder get() = lazyInstance.value

        @JvmName("holder")
        fun getInstance(): ActivityHolder = instance

        fun setActivity(act: Activity) { instance.activity = act }

        fun setActivityClass(actClass: Class<*>) { instance.activityClass = actClass }

        fun setFlutterActivity(act: Activity) { instance.flutterActivity = act }

        fun setLastAdActivity(act: Activity) { instance.lastAdActivity = act }

        private val lazyInstance = lazy { createInstance() }

        private fun createInstance() = ActivityHolder()

    }

}
