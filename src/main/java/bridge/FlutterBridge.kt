package bridge

import android.app.Activity
import android.content.Context
import app.crux.bridge.CruxSdkFlutterPlugin

/**
 * The app's way to Flutter: the context and activity the Flutter side runs in, and the channel
 * that carries the app's messages to Dart.
 */
object FlutterBridge {

    @JvmStatic
    fun getContext(): Context? = CruxSdkFlutterPlugin.context

    @JvmStatic
    fun getActivity(): Activity? = CruxSdkFlutterPlugin.activity

    @JvmStatic
    fun sendDataToFlutterViaMethodChannel(method: String, argumentsStr: String) {
        CruxSdkFlutterPlugin.sendDataToFlutterViaMethodChannel(method, argumentsStr)
    }
}
