package testing

import android.app.Activity
import android.app.Instrumentation
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowInstrumentation
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the system's part for the activities the app starts, over [base] (the game's activity): an
 * explicit intent for an activity that the app's manifest declares is created and resumed over the
 * activity in front, which is paused and stopped; one that finishes is destroyed and the one under it
 * comes back. An intent with CLEAR_TOP for an activity that is running finishes the activities above
 * it and reaches that one (onNewIntent) instead of creating a second. As on a device, a start comes
 * after what the app has already posted: the harness calls [settle] once the main looper has run.
 * Other intents stay recorded as they are. [onChange] hears "<activity> started" and "<activity> ended".
 */
class ActivityStack(base: ActivityController<out Activity>, private val onChange: (String) -> Unit = {}) {
    private val stack = mutableListOf<ActivityController<out Activity>>(base)
    private val started: MutableList<Intent> = CopyOnWriteArrayList()

    /** The running activities, the one in front last. */
    val activities: List<Activity> get() = stack.map { it.get() }

    init {
        ShadowInstrumentation.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                started += intent
                return null
            }
        })
    }

    private fun arrive(intent: Intent) {
        val name = intent.component?.className ?: return
        val running = stack.indexOfLast { it.get().javaClass.name == name }
        val top = stack.last()
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && running >= 0) {
            val target = stack[running]
            if (target == top) {
                target.pause().newIntent(intent).resume()
                return
            }
            top.pause()
            target.restart().newIntent(intent).resume()
            top.stop()
            while (stack.size > running + 1) end(stack.removeAt(stack.size - 1))
        } else if (declared(name)) {
            val type = Class.forName(name).asSubclass(Activity::class.java)
            onChange("${type.simpleName} started")
            top.pause()
            stack += Robolectric.buildActivity(type, intent).setup()
            top.stop()
        }
    }

    /** Brings up the activities started since, then ends those above the base that have finished. */
    fun settle() {
        while (started.isNotEmpty()) arrive(started.removeAt(0))
        for (index in stack.size - 1 downTo 1) {
            if (!stack[index].get().isFinishing) continue
            val finished = stack.removeAt(index)
            if (index == stack.size) {
                finished.pause()
                stack.last().restart().resume()
                finished.stop()
            }
            end(finished)
        }
    }

    private fun end(controller: ActivityController<out Activity>) {
        if (!controller.get().isFinishing) controller.get().finish()
        controller.destroy()
        onChange("${controller.get().javaClass.simpleName} ended")
    }

    private fun declared(name: String): Boolean {
        val app = RuntimeEnvironment.getApplication()
        return runCatching { app.packageManager.getActivityInfo(ComponentName(app, name), 0) }.isSuccess
    }
}
