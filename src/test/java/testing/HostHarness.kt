package testing

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Process
import `in`.mellavo.AlarmReceiver
import `in`.mellavo.common.PSFirebaseMessagingService
import `in`.mellavo.solitaireassociation.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import servers.LocalServers
import java.io.File
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList
import java.util.Locale
import java.util.TimeZone

/**
 * Starts the app as the system does (the manifest's Application, then MainActivity through
 * create, start and resume, with the Flutter stand-in engine) and plays the system and Dart around
 * it: Dart's calls and the messages the app sends to Dart, the app going to the background and
 * back, the activities the app starts (ActivityStack), alarms firing, push messages arriving. The game server and the ad SDK's servers are served
 * on this machine, and the local clock reads noon (the time zone is chosen for it), so the
 * notifications' quiet hours don't depend on when this runs.
 */
class HostHarness {
    /** Every message the app sent to Dart, as "[channel] method arguments", in order. */
    val toDart: MutableList<String> = CopyOnWriteArrayList()

    /** The game server and the ad SDK's servers, on this machine; a test may give them answers before start. */
    val servers = LocalServers()

    /** Every request the local servers got, as "METHOD uri body". */
    val requests: List<String> get() = servers.requests

    /** Told of each message to Dart as it is sent (the runner prints them). */
    var onToDart: (String) -> Unit = {}

    /** Told when an activity the app started comes up or ends (the runner prints it). */
    var onActivity: (String) -> Unit = {}

    lateinit var controller: ActivityController<MainActivity>

    /** The system's part for the activities the app starts over MainActivity. */
    lateinit var screens: ActivityStack
    lateinit var dart: DartExecutor
    val app: Context get() = RuntimeEnvironment.getApplication()
    val alarmManager: AlarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val notificationManager: NotificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun start(): HostHarness {
        val offset = Math.floorMod(12 - ZonedDateTime.now(ZoneOffset.UTC).hour + 11, 24) - 11
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset)))
        servers.startServing()
        startContentProviders()
        foreground(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        screens = ActivityStack(controller) { onActivity(it) }
        dart = controller.get().flutterEngine.dartExecutor
        dart.setDartSide { channel, call, reply ->
            val message = "[$channel] ${call.method} ${call.arguments ?: ""}"
            toDart += message
            onToDart(message)
            reply?.success(null)
        }
        controller.start().postCreate(null).resume().visible()
        idle()
        return this
    }

    fun stop() {
        servers.stop()
    }

    /** Before start: puts [text] where Dart's side keeps its files, as app_flutter/[name]. */
    fun putDartFile(name: String, text: String) {
        File(app.filesDir.parentFile, "app_flutter/$name").apply { parentFile.mkdirs() }.writeText(text)
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        screens.settle()
    }

    /** A Dart call; the answer is "success <result>", "error <code> <message>" or "not implemented". */
    fun call(channel: String, method: String, arguments: Any? = null): String {
        var answer = "none"
        dart.dispatchFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode $errorMessage" }
            override fun notImplemented() { answer = "not implemented" }
        })
        idle()
        return answer
    }

    /** The app goes to the background: onPause and onStop, and the process is no longer in front. */
    fun pause() {
        controller.pause().stop()
        foreground(false)
        idle()
    }

    /** The app comes back: onRestart, onStart and onResume. */
    fun resume() {
        foreground(true)
        controller.restart().resume()
        idle()
    }

    /** What the system reports of this process's importance (the push service asks). */
    fun foreground(inForeground: Boolean) {
        val info = ActivityManager.RunningAppProcessInfo().apply {
            processName = app.packageName
            pid = Process.myPid()
            importance = if (inForeground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(info))
    }

    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> = shadowOf(alarmManager).scheduledAlarms

    /** An alarm's type: the request code the app set it with. */
    fun typeOf(alarm: ShadowAlarmManager.ScheduledAlarm): Int? = alarm.operation?.let { shadowOf(it).requestCode }

    /**
     * As the system does: the next alarm the app set (or the one of [type]) reaches its receiver;
     * a one-off alarm is then gone. False when there is no such alarm.
     */
    fun fireAlarm(type: Int? = null): Boolean {
        val alarm = alarms().sortedBy { it.triggerAtMs }.firstOrNull { type == null || typeOf(it) == type } ?: return false
        val operation = alarm.operation ?: return false
        if (alarm.intervalMs == 0L) alarmManager.cancel(operation)
        AlarmReceiver().onReceive(app, shadowOf(operation).savedIntent)
        idle()
        return true
    }

    /** As Firebase delivers a message: [data] as the extras of a RECEIVE intent to the app's service. */
    fun push(data: Map<String, String>) {
        val extras = Bundle()
        data.forEach { (key, value) -> extras.putString(key, value) }
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras)
        val service = Robolectric.buildService(PSFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).get()
        await("the push service") { shadowOf(service).isStoppedBySelf }
    }

    /** As Firebase tells the app of a new push token: a NEW_TOKEN intent to the app's service. */
    fun newToken(token: String) {
        val intent = Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)
        val service = Robolectric.buildService(PSFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).get()
        await("the push service") { shadowOf(service).isStoppedBySelf }
    }

    fun notifications(): List<Notification> = shadowOf(notificationManager).allNotifications

    /** Lets [millis] pass: the app's threads run on the wall clock while the main looper's clock keeps pace. */
    fun pass(millis: Long) {
        val end = System.currentTimeMillis() + millis
        var last = System.currentTimeMillis()
        while (last < end) {
            Thread.sleep(minOf(20, end - last))
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            screens.settle()
            last = now
        }
    }

    /** Lets the main looper and the app's threads run until [done], or fails after [seconds]. */
    fun await(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            screens.settle()
            Thread.sleep(20)
        }
    }
}
