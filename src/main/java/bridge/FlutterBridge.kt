package bridge

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.admon.AdmonBridge
import app.admon.GameBridge
import app.crux.bridge.CruxSdkFlutterPlugin
import app.facebook.DataPrivacyBridge
import app.facebook.FacebookBridge
import app.facebook.IgniteWrapper
import app.facebook.MiniGamesBridge
import app.facebook.NativeBridge
import app.facebook.NotifPermissionHelper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * The app's way to Flutter: the context and activity the Flutter side runs in, the channel that
 * carries the app's messages to Dart, and the host channel [CHANNEL] on which Dart calls the host
 * glue. On the host channel the method names the bridge ([BRIDGES]); the bridge's handleDartCall
 * reads the arguments, and its result is Dart's answer.
 *
 * The app's messages (JSON strings with a "route" and an "action") go to Dart as
 * [SEND_METHOD] on the host channel once the channels are set up (setActivity); until then, or
 * while they are marked uninitialised, they wait in order.
 */
object FlutterBridge {

    const val CHANNEL = "flutter_bridge"
    const val SEND_METHOD = "sendDataToFlutterModule"
    private const val TAG = "FlutterBridge"

    /** The host channel's method names and the handlers they reach. */
    val BRIDGES: Map<String, (MethodCall) -> Any?> = linkedMapOf(
        "native" to { call -> NativeBridge.handleDartCall(call) },
        "gameSpecific" to { call -> GameBridge.handleDartCall(call) },
        "admon" to { call -> AdmonBridge.handleDartCall(call) },
        "facebook" to { call -> FacebookBridge.handleDartCall(call) },
        "miniGames" to { call -> MiniGamesBridge.handleDartCall(call) },
        "ignite" to { call -> IgniteWrapper.handleDartCall(call) },
        "notifPermission" to { call -> NotifPermissionHelper.handleDartCall(call) },
        "dataPrivacy" to { call -> DataPrivacyBridge.sendDataPrivacyStatesToGame(call.argument("states")); true }
    )

    private class Message(val data: String, val route: String, val action: String)

    private val mainHandler = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    private var channelsInitialized = false
    private val pending = ArrayList<Message>()
    private val cached = LinkedHashMap<String, Message>()

    @JvmStatic
    fun getContext(): Context? = CruxSdkFlutterPlugin.context

    @JvmStatic
    fun getActivity(): Activity? = CruxSdkFlutterPlugin.activity

    @JvmStatic
    fun sendDataToFlutterViaMethodChannel(method: String, argumentsStr: String) {
        CruxSdkFlutterPlugin.sendDataToFlutterViaMethodChannel(method, argumentsStr)
    }

    /**
     * Sets up the host channel on the engine the activity runs: Dart's calls on it reach the
     * bridges, and the channels count as initialised, so the waiting messages go out, then the
     * cached ones (see [sendDataToFlutterModule]) for the new Dart side.
     */
    @JvmStatic
    fun setActivity(activity: Activity?, flutterEngine: FlutterEngine?) {
        if (flutterEngine == null) return
        channel?.setMethodCallHandler(null)
        val hostChannel = MethodChannel(flutterEngine.dartExecutor, CHANNEL)
        hostChannel.setMethodCallHandler { call, result -> onDartCall(call, result) }
        val resend = synchronized(this) {
            channel = hostChannel
            cached.values.filter { cachedMessage -> pending.none { it.data == cachedMessage.data } }
        }
        setChannelsInitialized(true)
        resend.forEach { deliver(it) }
    }

    @JvmStatic
    @Synchronized
    fun isChannelsInitialized(): Boolean = channelsInitialized && channel != null

    /** Marks the channels (un)initialised; once initialised, the waiting messages go out in order. */
    @JvmStatic
    fun setChannelsInitialized(initialized: Boolean) {
        val ready = synchronized(this) {
            channelsInitialized = initialized
            if (!isChannelsInitialized()) return
            val all = ArrayList(pending)
            pending.clear()
            all
        }
        ready.forEach { deliver(it) }
    }

    @JvmStatic
    fun sendDataToFlutterModule(data: String, cachedInfo: Boolean) =
        sendDataToFlutterModule(data, cachedInfo, false, true)

    @JvmStatic
    fun sendDataToFlutterModule(data: String, cachedInfo: Boolean, removeRequest: Boolean) =
        sendDataToFlutterModule(data, cachedInfo, removeRequest, true)

    /**
     * Sends one message to Dart, or keeps it until the channels are initialised.
     * - cachedInfo: the message is also kept as its route and action's latest, and sent again to
     *   each new Dart side (setActivity).
     * - removeRequest: the message answers a request of Dart's, so a waiting message of the same
     *   route and action is dropped for it.
     * - queueWhenNotReady: false drops the message (but not its cached copy) while the channels
     *   are not initialised.
     */
    @JvmStatic
    fun sendDataToFlutterModule(data: String, cachedInfo: Boolean, removeRequest: Boolean, queueWhenNotReady: Boolean) {
        val json = try { JSONObject(data) } catch (e: Exception) { null }
        val message = Message(data, json?.optString("route") ?: "", json?.optString("action") ?: "")
        val sendNow = synchronized(this) {
            val key = message.route + "/" + message.action
            if (cachedInfo) cached[key] = message
            if (isChannelsInitialized()) {
                true
            } else {
                if (removeRequest) pending.removeAll { it.route == message.route && it.action == message.action }
                if (queueWhenNotReady) pending.add(message)
                false
            }
        }
        if (sendNow) deliver(message)
    }

    /** Tells Dart of a state of the app, e.g. ("psUtil", "onPause"): the message {route, action: state}. */
    @JvmStatic
    fun sendStateToFlutterModule(route: String, state: String) {
        val json = JSONObject()
        json.put("route", route)
        json.put("action", state)
        sendDataToFlutterModule(json.toString(), false)
    }

    /** Tells Dart where the banner goes while a mini game runs (kept for a new Dart side, too). */
    @JvmStatic
    fun setFlutterBannerPositionTop(top: Boolean) {
        val json = JSONObject()
        json.put("route", "mediation")
        json.put("action", "bannerPosition")
        json.put("isBannerOnTop", top)
        sendDataToFlutterModule(json.toString(), true)
    }

    private fun deliver(message: Message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { deliver(message) }
            return
        }
        val target = synchronized(this) { channel }
        if (target == null) {
            synchronized(this) { pending.add(message) }
            return
        }
        target.invokeMethod(SEND_METHOD, message.data)
    }

    private fun onDartCall(call: MethodCall, result: MethodChannel.Result) {
        val bridge = BRIDGES[call.method]
        if (bridge == null) {
            result.notImplemented()
            return
        }
        try {
            result.success(bridge(call))
        } catch (e: Exception) {
            Log.e(TAG, "Dart call ${call.method} ${call.arguments} failed", e)
            result.error("native_error", e.toString(), null)
        }
    }
}
