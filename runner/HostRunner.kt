import android.app.AlertDialog
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import app.admon.GameBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import testing.HostHarness
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale

/**
 * Plays the host's part: starts the app from its manifest under Robolectric (the Application, then
 * MainActivity through its lifecycle; the Flutter stand-in engine registers the plugins), then
 * reads a script of Dart calls and system events (path in the system property "script") and
 * prints every reply, every message the app sends to Dart, every notification it posts and every
 * alarm it sets. The system's part is testing.HostHarness's, as in the tests.
 *
 * Script lines:
 *   file <name> <body>       puts a file where Dart's side keeps its files (app_flutter/<name>)
 *   serve <path> <body>      the servers answer a request for that path with the body
 *                            (a body is inline JSON, or the name of a file beside the script; the
 *                            app starts at the first line that is none of these two and log)
 *   call <channel> <method> [arguments: a JSON object, or plain text]   a Dart call
 *   tap <button text>        taps a button of the dialog on screen
 *   wait <ms>                lets that much time pass, for the app's threads and its main looper
 *   log <tag>                prints the app's log lines of that tag from now on
 *   pause                    the app goes to the background (onPause, onStop)
 *   resume                   the app comes back (onRestart, onStart, onResume); after more than
 *                            five minutes away the game restarts instead, which ends the script
 *   alarm [type]             the system fires the next alarm the app set (or the one of that type)
 *   push <JSON object>       a push message with that data arrives (Firebase's keys: "gcm.n.e": "1"
 *                            for a notification, "gcm.n.title", "gcm.n.body", "google.message_id")
 *   token <token>            Firebase hands the app a new push token
 *   broadcast <action>       the system sends a broadcast with that action (e.g. DT Ignite's)
 *   # comment
 *
 * The local clock reads noon (the time zone is chosen for it), so the notifications' quiet hours
 * don't depend on when the runner runs. The game server and the ad SDK's servers are served on
 * this machine (servers.LocalServers): the game server's login and counters, and the paths the
 * script gives; any other path answers 404.
 */
@RunWith(RobolectricTestRunner::class)
class HostRunner {

    private val logTags = mutableSetOf<String>()
    private var logsShown = 0
    private val seenNotifications = Collections.newSetFromMap(IdentityHashMap<Notification, Boolean>())
    private val seenAlarms = Collections.newSetFromMap(IdentityHashMap<ShadowAlarmManager.ScheduledAlarm, Boolean>())
    private val host = HostHarness()

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("-Dscript=<file> is missing"))
        println("app: ${host.app.javaClass.name} created")
        host.onToDart = { println("  dart <- $it") }
        host.onActivity = { println("  activity: $it") }
        var started = false
        try {
            script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val (command, rest) = (line.split(Regex("\\s+"), limit = 2) + "").let { it[0] to it[1] }
                if (!started && command !in setOf("file", "serve", "log")) {
                    host.start()
                    println("app: MainActivity resumed")
                    started = true
                    settle()
                }
                println("> $line")
                when (command) {
                    "file" -> rest.split(Regex("\\s+"), limit = 2).let { host.putDartFile(it[0], body(script, it[1])) }
                    "serve" -> rest.split(Regex("\\s+"), limit = 2).let { host.servers.answer(it[0], body(script, it[1])) }
                    "call" -> call(rest)
                    "tap" -> tap(rest)
                    "wait" -> host.pass(rest.toLong())
                    "log" -> logTags += rest
                    "pause" -> host.pause()
                    "resume" -> if (GameBridge.shouldGameRestart()) {
                        println("  the game restarts: it was in the background too long, so GameBridge.restartGame sets " +
                            "its launch alarm and ends the process; the script ends here")
                        return
                    } else {
                        host.resume()
                    }
                    "alarm" -> if (!host.fireAlarm(rest.toIntOrNull())) println("  no alarm${if (rest.isEmpty()) "" else " of type $rest"} is set")
                    "push" -> host.push(if (rest.isEmpty()) emptyMap() else JSONObject(rest).let { json ->
                        json.keys().asSequence().associateWith { json.get(it).toString() }
                    })
                    "token" -> host.newToken(rest)
                    "broadcast" -> host.app.sendBroadcast(Intent(rest))
                    else -> println("  unknown command: $command")
                }
                if (started) settle()
            }
        } finally {
            host.stop()
        }
    }

    /** Lets the main looper run, then prints what the app posted, set and logged meanwhile. */
    private fun settle() {
        host.idle()
        host.notifications().filter { seenNotifications.add(it) }.forEach {
            println("  notification: \"${it.extras.getCharSequence(Notification.EXTRA_TITLE)}\" - " +
                "\"${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\" (channel ${it.channelId})")
        }
        val alarms = host.alarms()
        val format = SimpleDateFormat("EEE HH:mm", Locale.ROOT)
        alarms.filter { seenAlarms.add(it) }.forEach {
            val repeat = if (it.intervalMs > 0) ", every ${Duration.ofMillis(it.intervalMs).toHours()} h" else ""
            println("  alarm set: type ${host.typeOf(it)} at ${format.format(it.triggerAtMs)} local$repeat")
        }
        seenAlarms.retainAll(alarms.toSet())
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).filter { it.tag in logTags }.forEach { println("  log [${it.tag}] ${it.msg}") }
        logsShown = logs.size
    }

    private fun call(rest: String) {
        val parts = rest.split(Regex("\\s+"), limit = 3)
        val arguments = parts.getOrNull(2)?.let { if (it.startsWith("{")) toMap(JSONObject(it)) else it }
        println("  reply: ${host.call(parts[0], parts.getOrElse(1) { "" }, arguments)}")
    }

    /** A body given inline (JSON), or the text of the file of that name beside the script. */
    private fun body(script: File, given: String): String =
        if (given.startsWith("{") || given.startsWith("[")) given else File(script.absoluteFile.parentFile, given).readText()

    private fun tap(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
        val button = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { dialog?.getButton(it) }
            .firstOrNull { dialog!!.isShowing && it.text.toString().equals(text, ignoreCase = true) }
        if (button == null) println("  no button \"$text\" on screen") else button.performClick()
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { fromJson(json.get(it)) }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
