/*
 * Bridges a Flutter method channel named "crux_sdk_flutter_bridge" to native code.
 * onAttachedToEngine creates the channel, registers this instance as its handler and stores the
 * application context, while the activity callbacks keep the current Activity. Incoming calls are
 * dispatched by name: the platform version, the native SDK version, or any name beginning with
 * "ComplianceBridge." that is forwarded to ComplianceRouter. The companion keeps channel, context
 * and activity in static fields so native code can push strings back to Dart, which requires
 * onAttachedToEngine to have run first.
 */
package app.crux.bridge

import android.app.Activity
import android.content.Context
import androidx.annotation.NonNull
import co.mellavo.crux_sdk_android.utils.UtilLogger
import co.mellavo.crux_sdk_android.utils.Version
import compliance.ComplianceRouter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class CruxSdkFlutterPlugin :FlutterPlugin,MethodCallHandler, ActivityAware {

    /**
     * Receives every "ComplianceBridge." call together with the stored context and activity.
     */
    var bridgeRouter: ComplianceRouter = ComplianceRouter()
    var version: Version = Version()

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        log.info(message = "inside onAttachedToActivity");
        activity = binding.activity

    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "crux_sdk_flutter_bridge")
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.applicationContext
        log.info(message = "onAttachedToEngine called");

    }

    override fun onDetachedFromActivity() {
        log.info(message = "inside onDetachedFromActivity");
        activity = null
         }
    /**
     * Unlike onDetachedFromActivity, this leaves the stored activity in place;
     * onReattachedToActivityForConfigChanges then overwrites it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        log.info(message = "inside onDetachedFromActivityForConfigChanges");

    }
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null);
    }

    companion object{
        /**
         * Static and lateinit: any access before onAttachedToEngine has assigned it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var channel: MethodChannel
        var context: Context? = null
        var activity: Activity? = null
        val log = UtilLogger()
        /**
         * Sends argumentsStr as one string argument to the Dart side, then logs the call.
         */
        fun sendDataToFlutterViaMethodChannel(method: String, argumentsStr: String) {
            channel.invokeMethod(method, argumentsStr)
            log.info(message = "calling method $method with arguments $argumentsStr");
        }
    }
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {

        log.info(message = "onMethodCall called with method : ${call.method}");

        // Replies with "Android " followed by the device's OS release string.
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}");
        } else if (call.method.startsWith("ComplianceBridge.", ignoreCase = true)) {
            // Needs both an engine attachment and an attached activity; either !! throws
            // NullPointerException when its value is null.
            bridgeRouter.handleRoute(context!!, activity!!, call, result);
        }else if (call.method == "getNativeSdkVersion") {
            result.success(version.getNativeSdkVersion())
        } else {
            // Any other method name is reported back to Dart as not implemented.
            result.notImplemented();
        }
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        }
}
