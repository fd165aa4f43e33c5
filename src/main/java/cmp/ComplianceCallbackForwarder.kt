/*
 * Passes compliance SDK callbacks on to Flutter: each override turns the CruxNativeResponse into a
 * JSON string and sends it over the method channel under a name made of "crux.compliance." plus
 * that callback's name. ComplianceManager.initialise registers a new instance with the plugin, and
 * these overrides are the only path by which the plugin's responses reach Dart.
 */
package cmp

import bridge.FlutterBridge
import co.mellavo.crux_sdk_android.compliance.ComplianceCMPCallbacks
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse

class ComplianceCallbackForwarder: ComplianceCMPCallbacks() {
    override fun onCMPResponseCallback(cruxNativeResponse: CruxNativeResponse) {
        FlutterBridge.sendDataToFlutterViaMethodChannel(
            "crux.compliance.onCMPResponseCallback",
            cruxNativeResponse.toJSONObject().toString()
        )
    }

    /**
     * TC string responses come back here, including those asked for through
     * ComplianceManager.getTCStringInCallback.
     */
    override fun onTCStringResponseCallback(cruxNativeResponse: CruxNativeResponse) {
        FlutterBridge.sendDataToFlutterViaMethodChannel(
            "crux.compliance.onTCStringResponseCallback",
            cruxNativeResponse.toJSONObject().toString()
        )
    }

    override fun onConsentsReceivedCallback(cruxNativeResponse: CruxNativeResponse) {
        FlutterBridge.sendDataToFlutterViaMethodChannel(
            "crux.compliance.onConsentsReceivedCallback",
            cruxNativeResponse.toJSONObject().toString()
        )
    }

    override fun onCMPInitialisedCallback(cruxNativeResponse: CruxNativeResponse) {
        FlutterBridge.sendDataToFlutterViaMethodChannel(
            "crux.compliance.onCMPInitialisedCallback",
            cruxNativeResponse.toJSONObject().toString()
        )
    }
}
