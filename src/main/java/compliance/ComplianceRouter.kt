/*
 * Routes Flutter method-channel calls whose names look like "ComplianceBridge.<action>" to one
 * ComplianceManager held by the router. The name is split on dots, the prefix is checked against
 * tag, and the second part selects the manager call. Malformed names, a wrong prefix or an unknown
 * action are only logged.
 */
package compliance

import android.app.Activity
import android.content.Context
import cmp.ComplianceManager
import co.mellavo.crux_sdk_android.utils.UtilLogger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ComplianceRouter {

    // Prefix expected before the "." in incoming method names
    val tag: String = "ComplianceBridge"


    /**
     * Every routed action goes to this one instance, created together with the router.
     */
    val bridge = ComplianceManager()

    fun logInvalidMethod(method: String) {
        log.debug("called with invalid method : $method")
    }

    fun handleRoute(context: Context, activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        val method = call.method

        log.debug("")
        // "ComplianceBridge.initialise" splits into ["ComplianceBridge", "initialise"]; with extra
        // dots only the second piece is matched, and a null method name throws here.
        var methodSplit = method!!.split(".")
        log.debug("", "Inside ComplianceRouter.handleRoute with method : $methodSplit")

        if(methodSplit.size < 2) {
            logInvalidMethod(method)
            return
        }

        if(methodSplit[0] != tag) {
            logInvalidMethod(method)
            return
        }

        when(methodSplit[1]) {
            "initialise" -> {
                // Missing "sI" or "rI" arguments fall back to empty strings instead of null.
                val settingsId = call.argument<String>("sI") ?: ""
                val ruleSetId = call.argument<String>("rI") ?: ""
                bridge.initialise(settingsId, ruleSetId)
            }
            "showCMPIfNeeded" -> {
                bridge.showCMPIfNeeded()
            }
            "showCMPFirstLayer" -> {
                bridge.showCMPFirstLayer()
            }
            "showCMPSecondLayer" -> {
                bridge.showCMPSecondLayer()
            }

            "getTCStringInCallback" -> {
                bridge.getTCStringInCallback()
            }

            "initialiseCMP" -> {
                bridge.initialiseCMP()
            }
            else -> {
                logInvalidMethod(method)
            }
        }


    }

    companion object {
        /**
         * Lives in the companion object, so all router instances share this logger.
         */
        var log: UtilLogger = UtilLogger()

    }
}
