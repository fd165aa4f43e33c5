/*
 * Wraps one CompliancePlugin and gets the context or current activity from FlutterBridge on each
 * call. When that lookup gives null, the call does nothing. Results come back through the
 * forwarder set up in initialise, not as return values.
 */
package cmp

import android.app.Activity
import android.content.Context
import bridge.FlutterBridge
import co.mellavo.crux_sdk_android.compliance.CompliancePlugin

class ComplianceManager {
    private val compliancePlugin = CompliancePlugin()
    /**
     * Set to true by initialiseCMP whether or not a context was found.
     */
    var isCMPInitialised = false

    /**
     * The empty-string defaults go to the plugin as given.
     */
    fun initialise(settingsId: String = "", ruleSetId: String = "") {
        // A new forwarder is registered on every call, even when no context is found.
        compliancePlugin.initialiseCallbacks(ComplianceCallbackForwarder())
        val context: Context? = FlutterBridge.getContext()
        if (context != null) {
            compliancePlugin.init(context, settingsId, ruleSetId)
        }
    }

    fun initialiseCMP() {
        val context: Context? = FlutterBridge.getContext()
        if (context != null) {
            compliancePlugin.initialiseCMP(context)
        }
        isCMPInitialised = true
    }

    fun showCMPFirstLayer() {
        val activity: Activity? = FlutterBridge.getActivity()
        if (activity != null) {
            compliancePlugin.showCMPFirstLayer(activity)
        }
    }

    fun showCMPSecondLayer() {
        val activity: Activity? = FlutterBridge.getActivity()
        if (activity != null) {
            compliancePlugin.showCMPSecondLayer(activity)
        }
    }

    /**
     * Returns nothing; the string reaches Flutter through onTCStringResponseCallback.
     */
    fun getTCStringInCallback() {
        compliancePlugin.getTCStringInCallback()
    }

    /**
     * Only the current activity's runOnUiThread is used to get onto the UI thread.
     */
    fun showCMPIfNeeded() {
        val activity: Activity? = FlutterBridge.getActivity()
        if (activity != null) {
            activity.runOnUiThread {
                // The current activity is looked up again once on the UI thread
                FlutterBridge.getActivity()?.let { compliancePlugin.showCMPIfNeeded(it) }
            }
        }
    }
}
