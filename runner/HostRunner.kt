import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * Plays the host's part: starts the app under Robolectric with the Flutter stand-in engine, then
 * reads a script of Dart calls and user actions (path in the system property "script") and prints
 * every reply and every call the app makes to Dart.
 *
 * Script lines:
 *   call <channel> <method> [arguments: a JSON object, or plain text]
 *   tap <button text>        taps a button of the dialog on screen
 *   wait <ms>                lets time pass
 *   log <tag>                prints the app's log lines of that tag from now on
 *   # comment
 */
@RunWith(RobolectricTestRunner::class)
class HostRunner {

    private val logTags = mutableSetOf<String>()
    private var logsShown = 0

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("-Dscript=<file> is missing"))
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        val dart: DartExecutor = activity.flutterEngine.dartExecutor
        dart.setDartSide { channel, call, reply ->
            println("  dart <- [$channel] ${call.method} ${call.arguments ?: ""}")
            reply?.success(null)
        }
        script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val (command, rest) = (line.split(Regex("\\s+"), limit = 2) + "").let { it[0] to it[1] }
            when (command) {
                "call" -> call(dart, rest)
                "tap" -> tap(rest)
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
                "log" -> logTags += rest
                else -> println("  unknown command: $command")
            }
            shadowOf(Looper.getMainLooper()).idle()
            printLogs()
        }
    }

    private fun printLogs() {
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).filter { it.tag in logTags }.forEach { println("  log [${it.tag}] ${it.msg}") }
        logsShown = logs.size
    }

    private fun call(dart: DartExecutor, rest: String) {
        val parts = rest.split(Regex("\\s+"), limit = 3)
        val arguments = parts.getOrNull(2)?.let { if (it.startsWith("{")) toMap(JSONObject(it)) else it }
        var answered = false
        dart.dispatchFromDart(parts[0], MethodCall(parts[1], arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = reply("success ${result ?: "null"}")
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                reply("error $errorCode $errorMessage ${errorDetails ?: ""}")
            override fun notImplemented() = reply("not implemented")
            private fun reply(text: String) {
                answered = true
                println("  reply: $text")
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        if (!answered) println("  reply: none")
    }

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
